/*
 * Builds the two-level checkable menu of map filters. It has one group holding every feature, one
 * group per top-level category with its subcategories as children, and a filter entry inside event
 * categories. resetEntries fills a SparseArray keyed by id, and its ascending key order gives the
 * group positions that the list callbacks read by index. Tapping a child row or a group checkbox
 * changes the check state, stores it through the item's DAO, sends a tracking event and asks the
 * main activity to redraw the map markers. The filter entry instead opens the event filter screen.
 */
package it.vallelia.controller;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.model.Categoria;
import it.vallelia.model.CheckableObject;
import it.vallelia.model.CheckableObject.CheckableGroup;
import it.vallelia.model.ConfigR;
import it.vallelia.model.Feature;
import it.vallelia.util.RuntimeData;
import it.vallelia.view.BabyMainActivity;
import it.vallelia.view.EventsFilterFragment;
import it.vallelia.view.ExpandableCheckableRow;

import java.sql.SQLException;

public class ExpCatsAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Read from the application instance when the class loads, so BabyApp.gInstance must already
	 * be set before this class is first touched.
	 */
	private static final int PADDING_RIGHT = BabyApp.gInstance.getResources().getDimensionPixelSize(R.dimen.expandablelistview_right_padding);
	private static final int[] ATTRS = new int[] {android.R.attr.expandableListPreferredItemPaddingLeft};
	private static final int PADDING_LEFT;
	private static final int PADDING_LEFT_CHILD;
	
	private final LayoutInflater mInflater;
	/**
	 * Group entries keyed by feature or category id. SparseArray keeps keys in ascending order, so
	 * the feature group (key -1) comes before any category whose id is not negative, and
	 * valueAt(position) maps a list position to its entry.
	 */
	private final SparseArray<CheckableObject> mBaseEntries = new SparseArray<CheckableObject>();
	private BabyMainActivity mainactivity;
	
	/**
	 * Pseudo child placed in event categories. It reports itself as always checked, ignores
	 * setCheck, and has no children or tracking id. A tap on it opens the event filter screen
	 * instead of toggling anything.
	 */
	public static class FilterObject extends CheckableObject {

		@Override
		public boolean isChecked() {
			return true;
		}

		@Override
		public void setCheck(boolean check) {
		}

		@Override
		public String getTrackId() {
			return null;
		}

		@Override
		public String getTitle() {
			return "filtra eventi";
		}

		@Override
		public Bitmap getIcon(boolean doFetch) {
			ConfigR c = RuntimeData.getConfig();
			return c.getIcona(c.features_filter_icona,false);
		}

		@Override
		public String getIcon() {
			ConfigR c = RuntimeData.getConfig();
			return c.getIcona(c.features_filter_icona);
		}

		@Override
		public CheckableObject.CheckableGroup getChildren() {
			return null;
		}
		
	}
	
	/**
	 * When RuntimeData has no app yet, the adapter starts with no groups until resetEntries is
	 * called again.
	 */
	public ExpCatsAdapter(LayoutInflater inflater,BabyMainActivity mapActivity) {
		mInflater = inflater;
		mainactivity = mapActivity;
		resetEntries();
	}
	
	/*
	 * aggiorna le categorie: aggiunge quelle nuove e rimuove le vecchie
	 */
	public void resetEntries() {
		// Rebuilds from scratch on each call. The children groups of the synthetic feature entry
		// and of each top-level category are recreated, so earlier children do not carry over.
		mBaseEntries.clear();
		if(RuntimeData.getApp() != null) {
			final Feature[] features = RuntimeData.getApp().getFeatures();
			final Categoria[] categorie = RuntimeData.getApp().getCategorie();
			// Synthetic group for features, with id -1, the configured title and the filter icon;
			// every feature from the app becomes one of its children.
			Feature baseFeature = new Feature();
			baseFeature.feat_id = -1;
			baseFeature.feat_nome = RuntimeData.getApp().config.feat_title;
			baseFeature.children = new CheckableObject.CheckableGroup(baseFeature);
			baseFeature.setFeat_icona(RuntimeData.getConfig().features_filter_icona);
			mBaseEntries.append(baseFeature.feat_id, baseFeature);
			for(Feature feat : features) {
				baseFeature.getChildren().add(feat);
			}
			for(Categoria categoria : categorie) {
				if(categoria != null && categoria.cat_id_parent == 0) {
					categoria.children = new CheckableObject.CheckableGroup(categoria);
					mBaseEntries.append(categoria.cat_id, categoria);
					// Event categories get the filter entry as their first child, ahead of any
					// subcategory the next pass adds.
					if(categoria.isEventCat()) {
						mBaseEntries.get(categoria.cat_id).getChildren().add(new FilterObject());
					}
				}
			}
			// This second pass must run after the first, so that every parent group already
			// exists. A subcategory's cat_id_parent must be the key of a top-level category, or
			// get() returns null here. A null entry is skipped, as in the first pass.
			for(Categoria categoria : categorie) {
				if(categoria != null && categoria.cat_id_parent != 0) {
					mBaseEntries.get(categoria.cat_id_parent).getChildren().add(categoria);
				}
			}
			// Invalidated rather than changed because the set and order of groups may differ
			// entirely from the previous build.
			notifyDataSetInvalidated();
		}
	}
	
	public String screenName() {
		return "Find screen";
	}
	
	/******************************************************************
	 * Implementazioni dei vari metodi della classe BaseExpandListAdapter  
	 ******************************************************************/
	
	@Override
	public int getGroupCount() {
		return mBaseEntries.size(); 
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mBaseEntries.valueAt(groupPosition).getChildren().size();
	}

	@Override
	public CheckableGroup getGroup(int groupPosition) {
		// A group is the entry's children container; its parent field points back to the entry,
		// which is what the expand and collapse tracking and the group icon read.
		return  mBaseEntries.valueAt(groupPosition).getChildren();
	}

	@Override
	public CheckableObject getChild(int groupPosition, int childPosition) {
		return mBaseEntries.valueAt(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Called for a child row click; the row's tag, set in getChildView, is the bound item. Returns
	 * false only when the row has no tag, so the click is reported as not handled.
	 */
	public boolean onClickChild(ExpandableListView parent,View v,int groupPosition, int childPosition,long id) {
		boolean handled = true;
		CheckableObject item = (CheckableObject) v.getTag();
		if(item == null) {
			handled = false;
		} else if(item instanceof FilterObject) {
			mainactivity.pushFragment("filter",new EventsFilterFragment(),true,true);
		} else {
			// Toggles the item and persists it, then redraws both the markers and the list so the
			// group checkbox reflects the new state.
			setCheckedItem(item, !item.isChecked());
			mainactivity.updateMarkersOnMap(true);
			notifyDataSetChanged();
		}
		return handled;
	}
	
	/**
	 * The in-memory state changes first. If the DAO update throws, the exception is printed and
	 * the tracking event is skipped, but the new check state stays. The action becomes e.g.
	 * select_category or deselect_feature; for other item types it is just select_ or deselect_.
	 */
	private void setCheckedItem(CheckableObject item, boolean status) {
        item.setCheck(status);
        try {
        	String action = (status?"select_":"deselect_");
	        if(item instanceof Categoria) {
	        	Categoria.mDao.update((Categoria) item);
	        	action += "category";
	        } else if(item instanceof Feature) {
	        	Feature.mDao.update((Feature) item);
	        	action += "feature";
	        }
	        BabyApp.trackEvent(screenName(),"menu_find", action,item.getTrackId());
        } catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onGroupExpanded (int groupPosition) {
		// Any group whose parent is not a Categoria, such as the feature group, is tracked as a
		// feature with an empty label; category groups send their tracking id.
		CheckableGroup g = getGroup(groupPosition);
		CheckableObject o = g.parent;
		String action = "expand_";
		String label = "";
		if(o instanceof Categoria) {
			action += "category";
			label = o.getTrackId();
		} else {
			action += "feature";
		}
		BabyApp.trackEvent(screenName(),"menu_find", action,label);
	}

	@Override
	public void onGroupCollapsed (int groupPosition) {
		CheckableGroup g = getGroup(groupPosition);
		CheckableObject o = g.parent;
		String action = "collapse_";
		String label = "";
		if(o instanceof Categoria) {
			action += "category";
			label = o.getTrackId();
		} else {
			action += "feature";
		}
		BabyApp.trackEvent(screenName(),"menu_find", action,label);	
	}

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Padding is applied only to newly inflated rows; recycled rows keep what they already
		// have.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.exp_checkable_row, parent, false);
			convertView.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
		}	
		final ExpandableCheckableRow expcheck = (ExpandableCheckableRow) convertView;
		final CheckableGroup c = getGroup(groupPosition);
		final CheckableObject checkable_parent = mBaseEntries.valueAt(groupPosition);
		// The box shows the entry's allChildsChecked result. The entry is stored on the box so the
		// listener, which is replaced on every bind, reads the group from the view it was clicked
		// on.
		expcheck.setChecked(checkable_parent.allChildsChecked());
		expcheck.checkbox.setTag(checkable_parent);
		expcheck.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				boolean isChecked = cb.isChecked();
				final CheckableObject checkable_parent = (CheckableObject)v.getTag();
				// Applies the box's new state to each child, storing and tracking each one
				// separately; checking a group with three children performs three updates and
				// sends three tracking events.
				for(CheckableObject c : checkable_parent.getChildren()) {
					setCheckedItem(c, isChecked);
				}
				notifyDataSetChanged(); // restore di consistenza delle check interne
				mainactivity.updateMarkersOnMap(true); // update della mappa
			}
		});
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder(convertView);
		}
		expcheck.setText(c.getTitle());
		// The icon comes from the group's own entry, not from its children.
		String icon = c.parent.getIcon();
		if(icon != null) {
			expcheck.setImageURL(icon);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.exp_checkable_row, parent, false);
			convertView.setPadding(PADDING_LEFT_CHILD, 0, PADDING_RIGHT, 0);
		}
		CheckableObject c = getChild(groupPosition, childPosition);
		ExpandableCheckableRow view = (ExpandableCheckableRow) convertView;
		// The filter entry is an action, not a toggle, so it shows no checkmark.
		if(c instanceof FilterObject) {
			view.hideCheckmark();
		} else {
			view.showCheckmark();
		}
		String icon = c.getIcon();
		if(icon != null) {
			view.setImageURL(icon);
		}
		view.setText(c.getTitle());
		view.setChecked(c.isChecked());
		view.setTag(c);
		// The child's checkbox does not take clicks, so a tap reaches the row and onClickChild,
		// which reads the item from the tag set just above.
		view.checkbox.setClickable(false); // cliccabile solamente il checkbox base 
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Stores itself as the row's tag when created, so later binds of the same row find it instead
	 * of making another.
	 */
	private static class ViewHolder {
		public final TextView text;
		
		public ViewHolder(View v) {
			text = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(this);
		}	
	}
	
	static {
		TypedArray a = BabyApp.gInstance.obtainStyledAttributes(ATTRS);
		// Group rows get the right padding on the left as well, child rows twice it; a right
		// padding of 12 px gives groups 12 px and children 24 px on the left.
		PADDING_LEFT = PADDING_RIGHT;
		PADDING_LEFT_CHILD = 2*PADDING_RIGHT;
		a.recycle();
	}

}
