/*
 * Downloads images by URL into a 30 MB disk LRU cache under the app's cache folder, and decodes
 * them into an in-memory LRU bitmap cache sized to an eighth of the heap. Lookups go to memory,
 * then disk, then optionally the network via fetch, keyed by a hex hash of the URL plus a
 * timestamp string. getIcon builds on get: it draws a numbered coloured circle and/or a text
 * bullet onto a copy of the icon, and keeps that variant only in memory under its own key. One
 * instance exists, made when the class loads, and it reads BabyApp.gInstance to find the cache
 * folder.
 */
package it.vallelia.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import it.vallelia.BabyApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class DiskLruImageCache {

	/**
	 * Each disk entry holds one value, which is why streams are opened at index 0.
	 */
	private static final int VALUE_COUNT = 1;
	
	private static final int APP_VERSION = 1;
	
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 30; // 30MB
	
	private static final int BUFFER_SIZE = 8192;

    private static final String TAG = "DiskLruImageCache";

    private static final String DISK_CACHE_SUBDIR = "icons";
    
    /**
     * Prefix put in front of icon names that are not already full URLs; it must be set before
     * img_url is used for such names.
     */
    public static String mIconBase;

    private DiskLruCache mDiskCache;
    
    private LruCache<String, Bitmap> mMemoryCache;
    
    private static DiskLruImageCache gInstance = new DiskLruImageCache();
    
    public static DiskLruImageCache getIstance() {
    	return gInstance;
    }

    /**
     * Size in bytes; for example, a 100 by 100 ARGB_8888 bitmap has 400 row bytes, giving 40000.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private static int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    
    private DiskLruImageCache() {
    	initCache();
    }
	
    private void initCache() {
        // maxMemory is in bytes, so the memory cache budget is in kilobytes: a 64 MB heap gives
        // 65536 KB and a cache of 8192 KB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize =  memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Matches the kilobyte budget; integer division means a bitmap of under 1 KB
                // counts as 0.
                return getBitmapSize(bitmap) / 1024;
            }
        };
        openCache(); 
    }
    
    /**
     * Rebuilds the memory cache from scratch and reopens the disk cache, emptied: closing and
     * deleting the open cache removes every file in its folder.
     */
    public void clearCache() {
    	File cacheDir = getCacheDir(BabyApp.gInstance, DISK_CACHE_SUBDIR);
    	try {
    		if (mDiskCache != null)
    			mDiskCache.delete();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	if (cacheDir.exists())
    		cacheDir.delete();
    	initCache();
    }

    private void openCache() {
    	File cacheDir = getCacheDir(BabyApp.gInstance, DISK_CACHE_SUBDIR);
        // A plain file with the cache folder's name is removed so the folder can be created; mkdir
        // needs the app cache folder to exist already.
        if (!cacheDir.isDirectory()) {
        	cacheDir.delete();
            if (!cacheDir.mkdir()) {
                Log.e(TAG, "Unable to create cache directory");
                return;
            }
        }
        try {
        	// An empty .nomedia file tells Android's media scanner to skip the cached images.
        	new File(cacheDir, ".nomedia").createNewFile();
        } catch (IOException e1) {
        	e1.printStackTrace();
        }
        try {
        	// If opening fails, mDiskCache keeps its earlier value, which is null on the first
        	// open.
        	mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
        } catch (IOException e) {
        	Log.e(TAG, "Unable to open the cache");
        	e.printStackTrace();
        }
    }
    
    public boolean fetch(String url) {
    	return fetch(url,"");
    }
    
    /**
     * Returns true when the entry is already on disk or was just written. A failed download or a
     * failed edit returns false and leaves the cache as it was.
     */
    public boolean fetch(String url, String ts) {
        String key = computeHash(url,ts);
        DiskLruCache.Editor editor;
        try {
        	DiskLruCache.Snapshot cached = mDiskCache.get(key);
        	if (cached != null) {
        		cached.close();
        		return true;
        	}
        } catch (IOException e1) {
        	e1.printStackTrace();
        }
		byte[] data = HttpManager.getBinary(url);
		if (data == null) return false;
        try {
        	editor = mDiskCache.edit(key);
        } catch (IOException e) {
        	return false;
        }
        // edit gives null while another edit of the same key is open, and the downloaded data is
        // then dropped.
        if (editor == null) return false;
        try {
        	OutputStream out = editor.newOutputStream(0);
        	try {
        		IOUtils.write(data, out);
        	} finally {
        		out.close();
        	}
        	mDiskCache.flush();
        	editor.commit();
        } catch (IOException e) {
        	e.printStackTrace();
        	try {
        		editor.abort();
        	} catch (IOException e1) {
        	}
        	Log.d("cache_test_DISK_", "ERROR on: image put on disk cache "+key);
        	try {
				mDiskCache.close();
				mDiskCache.delete();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            openCache();
			return false;
        }
        return true;
    }
    
    public void fetchIcon(String name, String ts) {
    	String url = img_url(name);
    	fetch(url,ts);
    }
    
    /**
     * A null ts hashes the URL alone, which gives the same key as an empty ts, since appending ""
     * leaves the string unchanged.
     */
    public String computeHash(String url, String ts) {
    	if (ts == null) return Integer.toHexString((url).hashCode());
    	return Integer.toHexString((url+ts).hashCode());
    }
    
    /**
     * Decorated variants mix their options into the hash with separators: "_" after ts for a
     * balloon and "__" for a bullet alone. This keeps a balloon key and a bullet-only key of one
     * icon apart.
     */
    public String computeHash(String url, String ts, int baloon, String color) {
    	return Integer.toHexString((url+ts+"_"+baloon+color).hashCode());
    }
    
    public String computeHash(String url, String ts, int baloon, String color, String bul_txt, String bul_color, String bul_txt_color) {
    	return Integer.toHexString((url+ts+"_"+baloon+color+"_"+bul_txt+bul_color+bul_txt_color).hashCode());
    }
    
    public String computeHash(String url, String ts, String bul_txt, String bul_color, String bul_txt_color) {
    	return Integer.toHexString((url+ts+"__"+bul_txt+bul_color+bul_txt_color).hashCode());
    }
    
    public Bitmap get(String url, String ts) {
    	return get(url,ts,true);
    }
    
    /**
     * Checks memory, then disk. If the disk has no entry and doFetch is true, it downloads through
     * fetch and reads the disk again. A null result means no image could be found or decoded.
     */
    public Bitmap get(String url, String ts, boolean doFetch) {
    	String key = computeHash(url,ts);
    	Bitmap bm = null;
    	// from memory cache
    	bm = mMemoryCache.get(key);
    	if (bm != null) return bm;
        // from disk cache
        DiskLruCache.Snapshot snapshot;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot == null && doFetch) {
				if (fetch(url,ts))
					snapshot = mDiskCache.get(key);
			}
			if (snapshot == null) {
	            Utils.DebugLog(String.format(Locale.US,"snapshot null %s - %s\n", url, ts));
	            return null;
            }
			InputStream in = snapshot.getInputStream(0);
			BufferedInputStream buffIn = new BufferedInputStream(in, BUFFER_SIZE);
			BitmapFactory.Options options = new BitmapFactory.Options();
	        try {
	        	bm = BitmapFactory.decodeStream(buffIn, null, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} finally {
				snapshot.close();
			}
	        // Data that does not decode is removed from disk, so the next call with doFetch
	        // downloads it again; a good bitmap is kept in memory for later calls.
	        if (bm == null)
				try {
					mDiskCache.remove(key);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        else mMemoryCache.put(key, bm);
	    } catch (IOException e) {
	        		e.printStackTrace();
	    }
	    return bm;
    }
    
    public static String img_url(String name) {
    	// Names starting with "http" in any letter case are kept as they are, while a name like
    	// "a.png" becomes mIconBase followed by "a.png".
    	if (!name.toLowerCase().startsWith("http"))
    		return mIconBase+name;
    	else return name;
    }
    
    public Bitmap getIcon(String name, String ts, int baloon, String color, boolean doFetch) {
    	return getIcon(name,ts,baloon,color,null,null,null,doFetch);
    }
    
    /**
     * The balloon is drawn only for a count above zero and the bullet only for non-null text. The
     * chosen key covers each option used, so the memory cache holds one bitmap per combination.
     */
    public Bitmap getIcon(String name, String ts, int baloon, String baloon_color, String bul_txt, String bul_color, String bul_txt_color, boolean doFetch) {
    	String key;
    	boolean use_ballon = (baloon > 0);
    	boolean use_bullet = (bul_txt != null);
    	String url = img_url(name);
    	if (use_ballon && use_bullet)
    		key = computeHash(url, ts, baloon, baloon_color, bul_txt, bul_color, bul_txt_color);
    	else if (use_ballon)
    		key = computeHash(url, ts, baloon, baloon_color);
    	else if (use_bullet)
    		key = computeHash(url,ts, bul_txt, bul_color, bul_txt_color);
    	else key = computeHash(url, ts);
    	Bitmap mutableBitmap = mMemoryCache.get(key);
        if (mutableBitmap == null) {
        	Bitmap bitmap = get(url, ts, doFetch);
        	if (bitmap == null) return null;
            // The bitmap must be mutable to do that
        	Bitmap.Config bitmapConfig = bitmap.getConfig();
        	// Some bitmaps report no config; ARGB_8888 is used then so that copy gets a valid
        	// format.
        	if (bitmapConfig == null)
        		bitmapConfig = Bitmap.Config.ARGB_8888;
        	mutableBitmap = bitmap.copy(bitmapConfig, true);
        	Canvas canvas = new Canvas(mutableBitmap);
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	float w = canvas.getWidth();
        	float h = canvas.getHeight();
        	// Both circles share one diameter just under half the width, and labels must fit in
        	// 60% of it. For w 48 this gives a diameter of 22 and a label box of 13, with the
        	// balloon centred at x 37, the bullet at x 11, and both at y h - 11.
        	float circle_size = ((int)(w/2))-2;
        	float label_size = (int)(circle_size*0.60f);
        	
        	float centerX_balloon = (w - circle_size/2);
        	float centerX_bul = (circle_size/2);
        	float centerY = (h - circle_size/2);
        	if (use_ballon) {
        		paint.setColor(Color.parseColor(baloon_color));
        		canvas.drawCircle(centerX_balloon, centerY, circle_size/2, paint);
        		// compute the adaptive font size
        		Rect bounds = new Rect();
        		String label = baloon+"";
        		paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        		paint.setTextSize(16);
        		paint.getTextBounds(label, 0, label.length(), bounds);
        		// Text size starts at 16 and drops by one until the label's measured width and
        		// height both fit inside label_size.
        		while(bounds.width()>label_size || bounds.height() > label_size) {
        		   paint.setTextSize(paint.getTextSize()-1);
        		   paint.getTextBounds(label, 0, label.length(), bounds);
        		}
        		// Position of drawText, from the bounds of the fitted text
        		float startx = centerX_balloon - bounds.width()/2;
        		// Text is drawn from its baseline, so adding half the height roughly centres the
        		// label vertically on the circle.
        		float starty = centerY + bounds.height()/2;
        		paint.setColor(Color.WHITE);
        		canvas.drawText(label, startx, starty, paint);
        	}
            if (use_bullet) {
            	paint.setColor(Color.parseColor(bul_color));
            	canvas.drawCircle(centerX_bul, centerY, circle_size/2, paint);
            	// compute the adaptive font size
            	Rect bounds_bul = new Rect();
        		String label_bul = bul_txt;
        		paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        		paint.setTextSize(16);
        		paint.getTextBounds(label_bul, 0, label_bul.length(), bounds_bul);
        		while(bounds_bul.width()>label_size || bounds_bul.height() > label_size) {
        		   paint.setTextSize(paint.getTextSize()-1);
        		   paint.getTextBounds(label_bul, 0, label_bul.length(), bounds_bul);
        		}
        		// Position of drawText, from the bounds of the fitted text
        		float startx_bul = centerX_bul - bounds_bul.width()/2;
        		float starty_bul = centerY + bounds_bul.height()/2;
        		paint.setColor(Color.parseColor(bul_txt_color));
        		canvas.drawText(label_bul, startx_bul, starty_bul, paint);
        	}
            // The cached and returned bitmap is an immutable copy, so a Canvas cannot draw over
            // the shared cached image.
            mutableBitmap = mutableBitmap.copy(bitmapConfig,false);
            mMemoryCache.put(key, mutableBitmap);
            return mutableBitmap;
        }
        return mutableBitmap;
    }
    
    /**
     * A plain icon goes through get with no decoration, under the same key that fetchIcon writes
     * to disk.
     */
    public Bitmap getIcon(String name, String ts, boolean doFetch) {
    	return get(img_url(name), ts, doFetch);
    }
    
    private File getCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir().getPath() + File.separator + uniqueName);  	
    }
}
