/*
 * Represents one news item read from JSON (unknown keys ignored) and tells the list how to draw
 * it. Colors come from strings with black or white as fallback, the icon resolves through
 * DiskLruImageCache, and the style string "base_detail_fit" is split on underscores to choose line
 * count, centering, image display and image fit.
 */
package it.vallelia.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.field.DatabaseField;

import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.StringUtil;
import it.vallelia.util.Utils;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class News {

	public String news_id;
	public String news_title;
	public String news_subtitle;
	public String news_color;
	public String news_subtitle_color;
	public String news_background_color;
	public String news_icona;
	public String news_icona_date;
	public String news_dates;
	public String news_dates_color;
	public String news_place;
	public String news_place_color;
	public String news_action;
	public String news_icon_url;
    public boolean news_read;


	public int getColor() {
		return StringUtil.colorFromColorstring(news_color, Color.BLACK);
	}

	public int getSubtitleColor() {
		return StringUtil.colorFromColorstring(news_subtitle_color, Color.BLACK);
	}

	public int getPlacesColor() {
		return StringUtil.colorFromColorstring(news_place_color, Color.BLACK);
	}

	public int getDatesColor() {
		return StringUtil.colorFromColorstring(news_dates_color, Color.BLACK);
	}

	public int getBackgroundColor() {
		return StringUtil.colorFromColorstring(news_background_color, Color.WHITE);
	}

	/**
	 * Parsed with the custom DateDeserializer instead of Jackson's default date handling.
	 */
	@JsonDeserialize(using = Utils.DateDeserializer.class)
	public Date news_date;

	public static final String CATEGS_FIELD_NAME = "cat_id";
    public Bitmap getIcon(boolean doFetch) {
        Bitmap bmp = null;
        DiskLruImageCache cache = DiskLruImageCache.getIstance();
        if (news_icona != null) {
            bmp = cache.getIcon(news_icona, news_icona_date, doFetch);
        }
        return bmp;
    }

	@Nullable
    public String getIcon() {
		return news_icona != null ? DiskLruImageCache.img_url(news_icona) : null;
    }

    public String getTitle() {
        return news_title;
    }

    /**
     * Persisted as a foreign key in the cat_id column and refreshed automatically when loaded.
     */
    @DatabaseField(columnName = CATEGS_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Categoria categoria;

    @JsonProperty("news_cat_id")
    @DatabaseField
    private int cat_id;

    public Categoria getCategoria() {
        return categoria;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }

    /**
     * News without a category is always enabled; otherwise it follows the category's check state.
     */
    public boolean is_enabled() {
        return (categoria==null || categoria.isChecked());
    }

    /**
     * Stores the id and attaches the Categoria looked up with it, so both stay in step.
     */
    public void setCat_id(int id) {
    	cat_id = id;
    	setCategoria(Categoria.byId(id));
    }

	private String news_style = null;
	/**
	 * Falls back to "news_1i" when no style was set, storing it so later calls see the same value.
	 */
	public String getNews_style() {
		if (news_style == null) {
			news_style = "news_1i";
		}
		return news_style;
	}

	public void setNews_style(String news_style) {
		this.news_style = news_style;
	}
	/**
	 * For example "news_2i" gives base "news" and detail "2i", hence 2 lines; "title" alone gives
	 * 4 and "events_2" gives 1. Unknown details fall back to 1.
	 */
	public int getMaxLines() {
		int res = 1;
		String base = getBaseStyle();
		if (base.equals("title") || base.equals("title_i")) return 4;
		String detail = getDetailStyle();
		if (base.equals("events")) {
			return 1;
		}
		if (detail.equals("") || detail.equals("1i") || detail.equals("1")) return 1;
		if (detail.equals("2i") || detail.equals("2")) return 2;
		return res;
	}
	/**
	 * The image takes priority: "title_2" is centered, "title_2i" is not.
	 */
	public boolean centerText() {
		if (showImage()) return false;
		String base = getBaseStyle();
		return base.equals("title");
	}

	public boolean showImage() {
		String detail = getDetailStyle();
		if (detail.equals("1i") || detail.equals("2i") || detail.equals("3i") || detail.equals("i")) return true;
		return false;
	}

	/**
	 * A style without an underscore is its own base, so "title" gives base "title" and an empty
	 * detail.
	 */
	public String getBaseStyle() {
		String[] elem = getNews_style().split("_");
		if (elem.length < 2) return getNews_style();
		return elem[0];
	}
	/**
	 * True only when a third part exists and equals "afit", as in "news_i_afit".
	 */
	public boolean fitImage() {
		String[] elem = getNews_style().split("_");
		return (elem.length > 2 && elem[2].equals("afit"));
	}

	public String getDetailStyle() {
		String[] elem = getNews_style().split("_");
		if (elem.length < 2) return "";
		return elem[1];
	}

}
