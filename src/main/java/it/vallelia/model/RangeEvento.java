/*
 * A date window used to filter events, which comes either from server JSON or is built locally as
 * a custom range. Server ranges either use fixed start and end dates or, when interval is
 * non-zero, a rolling window of that many hours starting now. realStart and realEnd are the
 * effective bounds: resetBounds derives them, the JSON setters call it, and matchDates calls it
 * when bounds are missing. Titles, icons and equality support showing and selecting ranges in
 * lists.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import it.vallelia.util.DiskLruImageCache;
import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RangeEvento {
    /**
     * Identifies non-custom ranges in equals.
     */
    public String evp_id;
    /**
     * Length of a rolling window, in hours; zero means the JSON start and end dates are used as
     * they are.
     */
    public int interval;
    @JsonDeserialize(using = Utils.DateDeserializer.class)
    @JsonProperty("start")
    private Date _jsonstart;
    @JsonDeserialize(using = Utils.DateDeserializer.class)
    @JsonProperty("end")
    private Date _jsonend;
    @JsonProperty("default")
    public boolean _default;
    public Date realStart;
    public Date realEnd;
    public String label_s;
    public String label_b;
    public HashMap<String, String> icona;
    /**
     * resetBounds never touches the bounds of a custom range.
     */
    public boolean isCustom = false;

    public String getTrackId() {
        return getTitle();
    }

    /**
     * Returns midnight at the start of the following day, in the default time zone; for example,
     * 14:30 becomes 00:00 the next day.
     */
    public static Date nextDay(Date orig) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(orig);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    public static Date clearHours(Date orig) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(orig);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The default custom range runs from today's midnight to tomorrow's midnight.
     */
    public static RangeEvento createCustom() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date start = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date end = cal.getTime();

        return createCustom(start, end);
    }

    public static RangeEvento createCustom(Date start, Date end) {
        RangeEvento customRange = new RangeEvento();
        customRange.isCustom = true;
        customRange.realStart = start;
        customRange.realEnd = end;
        return customRange;
    }

    /**
     * resetBounds runs with whatever interval has been set by that point.
     */
    public void set_jsonstart(Date _jsonstart) {
        this._jsonstart = _jsonstart;
        resetBounds();
    }

    public void set_jsonend(Date _jsonend) {
        this._jsonend = _jsonend;
        resetBounds();
    }

    public void resetBounds() {
        if (isCustom) return;
        if (interval == 0) {
            realStart = _jsonstart;
            realEnd = _jsonend;

        } else {
            // For example, interval 24 at 10:00 gives a window from now until 10:00 the next day.
            realStart = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(realStart);

            cal.add(Calendar.HOUR_OF_DAY, interval);
            realEnd = cal.getTime();
        }
    }


    /**
     * Falls back to the two real bounds, formatted with the locale's default date style and joined
     * by " - ".
     */
    public String getTitle() {
        String result;
        if (label_b != null) {
            result = label_b;
        } else {
            DateFormat dateformat = DateFormat.getDateInstance();
            result = dateformat.format(realStart) + " - " + dateformat.format(realEnd);
        }
        return result;
    }

    public Bitmap getIcon() {
        return getIcon(true);
    }

    /**
     * Uses the app's default list icon when there is no icon map or the cache returns nothing, so
     * the result comes from the config default rather than from this range.
     */
    public Bitmap getIcon(boolean doFetch) {
        Bitmap res = null;
        if (icona != null) {
            String ico_nome = icona.get("ico_nome");
            String ico_date = icona.get("ico_date");
            DiskLruImageCache cache = DiskLruImageCache.getIstance();
            res = cache.getIcon(ico_nome, ico_date, doFetch);
        }

        if (res == null)
            res = RuntimeData.getConfig().getDefaultListIcon();

        return res;
    }

    /**
     * Tests for overlap: the event must start before the range ends and end after it starts, and a
     * null event date counts as open. Both comparisons are strict, so an event that ends exactly
     * at realStart does not match.
     */
    public boolean matchDates(Date startEvent, Date endEvent) {
        if (realStart == null)
            resetBounds();
        boolean condstart = startEvent != null ? startEvent.before(realEnd) : true;
        boolean condend = endEvent != null ? endEvent.after(realStart) : true;
        return condstart && condend;
    }

    /**
     * A custom range equals another custom range with identical bounds; a server range equals
     * another server range with the same evp_id; a custom range never equals a server range.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = o != null && o instanceof RangeEvento;
        if (result) {
            RangeEvento other = (RangeEvento) o;
            if (isCustom) {
                result = other.isCustom && realStart.equals(other.realStart) && realEnd.equals(other.realEnd);
            } else {
                result = !other.isCustom && evp_id.equals(other.evp_id);
            }
        }
        return result;
    }
}
