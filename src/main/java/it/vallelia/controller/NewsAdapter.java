/*
 * Feeds a list that shows enabled news items followed by points of interest, picking one of seven
 * row layouts per item. setmNews stores the news and doFilter copies the enabled ones into
 * mFilteredNews, which together with mPois defines the positions. getItemViewType picks the layout
 * from the news style, and getView inflates it and then binds by the cell class it got. News rows
 * take colours, texts and images from the item, falling back to the configured default list icon,
 * while poi rows go through setViewForPoi.
 */
package it.vallelia.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.ConfigR;
import it.vallelia.model.News;
import it.vallelia.model.Poi;
import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;
import it.vallelia.view.CellEvent;
import it.vallelia.view.CellImg;
import it.vallelia.view.CellTwoLines;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter  {
	
	protected final Context mContext;
	/**
	 * Held by reference, not copied, when set through setmNews or setPois; rows show only
	 * mFilteredNews and mPois.
	 */
	protected List<News> mNews = new ArrayList<News>();
	protected List<Poi> mPois = new ArrayList<Poi>();
	protected List<News> mFilteredNews = new ArrayList<News>();
	public final DateFormat dateformat = DateFormat.getDateInstance();
	protected final LayoutInflater mInflater;
	
	private static final int STYLE_NEWS = 0;
	private static final int STYLE_NEWS_BIG = 1;
	private static final int STYLE_IMG = 2;
	private static final int STYLE_EVENT1 = 3;
	private static final int STYLE_EVENT2 = 4;
	private static final int STYLE_EVENT3 = 5;
	private static final int STYLE_POI = 6;
	
	
	public NewsAdapter(Context context, LayoutInflater inflater) {
		mContext = context;
		mInflater = inflater;
	}
	
	/**
	 * Notifies only when there was something to remove.
	 */
	public void clearPois() {
		if(mPois.size() > 0) {
			mPois.clear();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mFilteredNews.size() + mPois.size();
	}

	@Override
	public Object getItem(int position) {
		// News first, then pois: with 3 filtered news and 2 pois, position 4 returns mPois.get(1).
		return position < mFilteredNews.size() ? mFilteredNews.get(position) : mPois.get(position-mFilteredNews.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Rows come only from mFilteredNews, so this must run after any change to the news list or to
	 * the items' enabled flags.
	 */
	public void doFilter() {
		mFilteredNews.clear();
		if(mNews != null)
		for(News n : mNews) {
			if(n.is_enabled()) {
				mFilteredNews.add(n);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setmNews(List<News> mNews) {
		// Null empties the list the adapter currently holds, which after an earlier non-null call
		// is the caller's own list.
		if(mNews == null) {
			this.mNews.clear();
		} else {
			this.mNews = mNews;
		}
		doFilter();
	}
	
	public void setPois(List<Poi> pois) {
		if(pois == null) {
			mPois.clear();
		} else {
			mPois = pois;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		// One type per style constant, 0 to 6.
		return 7;
	}

	@Override
	public int getItemViewType(int index) {
		Object o = getItem(index);
		// Anything that is not News is treated as a poi.
		int type = STYLE_POI;
		if(o instanceof News) {
			News n = (News) o;
			String style = n.getNews_style();
			// Checked in order: base style img wins over any news style, then the three event
			// styles, then more than one line picks the big layout.
			if(n.getBaseStyle().equals("img"))
				type = STYLE_IMG;
			else if(style.equals("events_1i"))
				type = STYLE_EVENT1;
			else if(style.equals("events_2i"))
				type = STYLE_EVENT2;
			else if(style.equals("events_3i"))
				type = STYLE_EVENT3;
			else if(n.getMaxLines() > 1) {
				type = STYLE_NEWS_BIG;
			} else {
				type = STYLE_NEWS;
			}
		}
		return type;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final int type = getItemViewType(index);
		// Only fresh rows are inflated; a recycled row came from the same view type, so it already
		// has this type's layout.
		if(convertView == null) 	{
			switch(type) {
				case STYLE_IMG:
					convertView = mInflater.inflate(R.layout.list_item_img, parent, false);
					break;
				case STYLE_EVENT1:
					convertView = mInflater.inflate(R.layout.list_item_event, parent, false);
					break;
				case STYLE_EVENT2:
					convertView = mInflater.inflate(R.layout.list_item_event_2, parent, false);
					break;
				case STYLE_EVENT3:
					convertView = mInflater.inflate(R.layout.list_item_event_3, parent, false);
					break;
				case STYLE_NEWS:
				case STYLE_POI:
					convertView = mInflater.inflate(R.layout.list_item_2_icon, parent, false);
					break;
				case STYLE_NEWS_BIG:
					convertView = mInflater.inflate(R.layout.list_item_2_icon_big, parent, false);
					break;
				default:
					break;
			}
		}
		// Binding is chosen by the cell class the layout produced, not by the type number.
		if(convertView instanceof CellEvent) {
			CellEvent item = (CellEvent) convertView;
			Object o = getItem(index);
			if(o instanceof News) {
				News n = (News) o;
				item.setTextColor(n.getColor());
				item.setText2Color(n.getSubtitleColor());
				item.setText3Color(n.getPlacesColor());
				item.setText4Color(n.getDatesColor());
				item.setBackgroundColor(n.getBackgroundColor());
				item.setText1(n.getTitle());
				item.setText2(n.news_subtitle);
				item.setText3(n.news_place);
				item.setText4(n.news_dates);
				// A missing icon falls back to the configured default. With images off, the row is
				// told to hide the empty image slot and is given no URI.
				if(n.showImage()) {
					String icon = n.getIcon();
					if(icon != null) {
						item.setImageURI(icon);
					} else {
						ConfigR c = RuntimeData.getConfig();
						item.setImageURI(c.getIcona(c.default_list_icona));
					}
					item.hideEmptyImage=false;
				} else {
					item.hideEmptyImage=true;
					item.setImageURI(null);
				}
				item.setTag(n);
			}
		}
		if(convertView instanceof CellImg) {
			Object o = getItem(index);
			if(o instanceof News) {
				News n = (News) o;
				CellImg item = (CellImg) convertView;
				final String detail = n.getDetailStyle();
				// Height comes from the detail style prefix: h118 gives 118, h84 gives 84,
				// anything else 64; e.g. h84_wide becomes 84.
				if(detail.startsWith("h118")) {
					item.setHeight(mContext,118);
				} else if(detail.startsWith("h84")) {
					item.setHeight(mContext,84);				
				} else {
					item.setHeight(mContext,64);				
				}
				item.setFit(n.fitImage());
				ConfigR c = RuntimeData.getConfig();
				String icon = n.getIcon();
				if(icon == null) {
					icon = c.getIcona(c.default_list_icona);
				}
				// With a remote icon URL, the cache's img_url result is used when not null, else
				// the item or default icon. Without one, the item or default icon is used
				// directly.
				if(n.news_icon_url != null) {
					String url = DiskLruImageCache.img_url(n.news_icon_url);
					if(url != null) {
						item.setImageURL(url);
					} else if(icon != null) {
						item.setImageURL(icon);
					}
				} else {
					item.setImageURL(icon);
				}
				item.setTag(n);
			}
		} else if(convertView instanceof CellTwoLines) {
			CellTwoLines item = (CellTwoLines) convertView;
			Object o = getItem(index);
			if(o instanceof News) {
				final News n = (News) o;
				item.setMaxlines(n.getMaxLines());
				item.setTextColor(n.getColor());
				item.setText2Color(n.getSubtitleColor());
				item.setBackgroundColor(n.getBackgroundColor());
				item.setText1(n.getTitle());
				// The title base style shows no subtitle.
				if(n.getBaseStyle().equals("title")) {
					item.setText2(null);
				} else {
					item.setText2(n.news_subtitle);
				}
				item.centerText(n.centerText());
				if(n.showImage()) {
					String icon = n.getIcon();
					if(icon != null) {
						item.setImageURL(icon);
					} else {
						ConfigR c = RuntimeData.getConfig();
						item.setImageURL(c.getIcona(c.default_list_icona));
					}
					item.hideEmptyImage=false;
				} else {
					item.hideEmptyImage=true;
					item.setImageURL(null);
				}
				item.setTag(n);
			} else {
				// Non-news rows in this layout are pois.
				final Poi p = (Poi) o;
				setViewForPoi(p, item);
			}
		}
		return convertView;
	}
	
	/**
	 * Protected so subclasses can change how poi rows are bound; it sets title, category subtitle,
	 * icon and tag.
	 */
	protected void setViewForPoi(Poi p,CellTwoLines item) {
		item.setText1(p.getTitle());
		Categoria c = p.getCategoria();
		// The subtitle is the category's title; without a category a recycled row drops its old one.
		item.setText2(c != null ? c.getTitle() : null);
		item.setImageURL(p.getIcon());
		item.setTag(p);
	}
}
