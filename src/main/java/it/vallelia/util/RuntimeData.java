/*
 * Holds process-wide state in static fields, above all the RemoteConfig last passed to setApp,
 * which getApp, getConfig and the URL getters read. On a first load setApp sets analytics ids, the
 * icon base URL and special category ids. On every call it saves categories and features through
 * their DAOs, indexes them by id and fetches their icons, with each icon name fetched at most once
 * per call in those loops. It ends with a local broadcast so that listeners can reread the config.
 */
package it.vallelia.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import it.vallelia.BabyApp;
import it.vallelia.model.Categoria;
import it.vallelia.model.ConfigL;
import it.vallelia.model.ConfigR;
import it.vallelia.model.Feature;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.RemoteConfig;
import it.vallelia.model.TargetEvento;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RuntimeData {

	public static String fbIdentifier;
	
	public static boolean isForeground;

	public static RemoteConfig gRemoteConfig;
	
	/**
	 * With an unbounded LinkedBlockingQueue the pool runs at most CORE_POOL_SIZE threads and
	 * queues the other tasks.
	 */
	private final static int KEEP_ALIVE = 1;
	private final static int CORE_POOL_SIZE = 5;
	private final static int MAXIMUM_POOL_SIZE = 128;
	private static ThreadPoolExecutor gPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	
	public static ConfigL config = new ConfigL();
	public static boolean isDebug = false;
	public static Date start_time;
	
	public static void init(Context context) {
		
		
		start_time = new Date();
		
		}

	/**
	 * refresh is false on a first load and true on a reload. Only a first load sets analytics, may
	 * clear icons, sets ids and global targets, and reports the conversion.
	 */
	public static void setApp(RemoteConfig app, boolean refresh) {
		HashSet<String> dlist = new HashSet<String>();
		gRemoteConfig = app;
		
		isDebug = app.is_debug;
		
		if (!refresh) { 
			if (app.config.ga_id != null) {
				BabyApp.gInstance.setGAI_UID(app.config.ga_id, app.config.ga_disp);
				BabyApp.trackEvent("app_config", "load", "");
			}
			if (app.clean_icons)
				DiskLruImageCache.getIstance().clearCache();
		
			DiskLruImageCache.mIconBase = app.urls.get("icons_url");
			
			Categoria.cat_id_app = app.config.app_cat_id;
			Categoria.cat_id_events = app.config.event_cat_id;
			Categoria.cat_id_myplaces = app.config.myplaces_cat_id;
		} else {
			BabyApp.trackEvent("app_config", "reload", "");
		}
		
		
		gRemoteConfig.fetchIcons();
		
		gRemoteConfig.mCatMap = new SparseArray<Categoria>(gRemoteConfig.getCategorie().length);
		for (final Categoria categoria : gRemoteConfig.getCategorie()) {
			if (categoria == null) // an empty entry of the list, as the filter tab skips it
				continue;
			try {
				Categoria.mDao.createOrUpdate(categoria);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// app and gRemoteConfig are the same object here. A later category with the same
			// cat_id replaces the earlier one.
			app.mCatMap.put(categoria.cat_id,categoria);
			
			if (categoria.ico_nome != null && !dlist.contains(categoria.ico_nome)) {
					dlist.add(categoria.ico_nome);
					// The download runs later on the pool and may still be running after setApp
					// returns.
					gPool.execute(new Runnable() {
						public void run() {
							DiskLruImageCache.getIstance().fetchIcon(categoria.ico_nome, categoria.ico_date);
						}
					});
				
			}
		}
		
		app.mFeatMap = new SparseArray<Feature>(app.features.length);
		for (final Feature feat : app.features) {
			// A failed DAO save is only logged, and the feature stays indexed.
			app.mFeatMap.put(feat.feat_id, feat);
			try {
				Feature.mDao.createOrUpdate(feat);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (feat.ico_nome != null && !dlist.contains(feat.ico_nome)) {
				dlist.add(feat.ico_nome);
				gPool.execute(new Runnable() {
					public void run() {
						DiskLruImageCache.getIstance().fetchIcon(feat.ico_nome, feat.ico_date);
					}
				});
			}
		}
			
		if (gRemoteConfig.config.rangeEventi != null) {	
			for (RangeEvento range : gRemoteConfig.config.rangeEventi) {
					// Range and target icons are fetched on the calling thread, not on the pool. A
					// name already fetched for a category or feature is skipped.
					if (range.icona != null && !dlist.contains(range.icona.get("ico_nome"))) {
					String nico_nome = range.icona.get("ico_nome");
					String nico_date = range.icona.get("ico_date");
					dlist.add(nico_nome);
					DiskLruImageCache.getIstance().fetchIcon(nico_nome, nico_date);
				}
			}
		}
		
		if (gRemoteConfig.config.targetEventi != null) {
			if (!refresh) {
				// Global targets are set only on a first load, while their icons are fetched on
				// every call.
				TargetEvento.setGlobalTargets(gRemoteConfig.config.targetEventi);				
			}
			
			for (TargetEvento tevent : gRemoteConfig.config.targetEventi) {
				if (tevent.icona != null && !dlist.contains(tevent.icona.get("ico_nome"))) {
					String nico_nome = tevent.icona.get("ico_nome");
					String nico_date = tevent.icona.get("ico_date");
					dlist.add(nico_nome);
					DiskLruImageCache.getIstance().fetchIcon(nico_nome, nico_date);
					
				}
			}
		
		}

		dlist.clear();
		
		// Reported only on a first load and only when the config enables it.
		if (!refresh && gRemoteConfig.config.gconv_enabled) {
			// snd gconv
			AdWordsConversionReporter.reportWithConversionId(BabyApp.gInstance, gRemoteConfig.config.gconv_id,
					gRemoteConfig.config.gconv_label, gRemoteConfig.config.gconv_value, gRemoteConfig.config.gconv_isrepetable);
			}
		
		// Sent after maps and targets are in place, while pool downloads may still be running.
		LocalBroadcastManager.getInstance(BabyApp.gInstance).sendBroadcast(new Intent("it.vallelia.updatedconfig"));
		
	}
	
	public static RemoteConfig getApp() {
		return gRemoteConfig;
	}
	
	
	/**
	 * Null until setApp has run. getUrl and getPostUrl need setApp to have run first.
	 */
	public static ConfigR getConfig() {
		return gRemoteConfig == null ? null : gRemoteConfig.config;
	}

	public static String getUrl(String key) {
		return Utils.addParametersToUrl(gRemoteConfig.urls.get(key),null);
	}
	
	/**
	 * Returns the stored URL as it is, without the parameter step that getUrl applies.
	 */
	public static String getPostUrl(String key) {
		return gRemoteConfig.urls.get(key);
	}
	
	public static String getUrl(String key, Map<String,String> params) {
		return Utils.addParametersToUrl(gRemoteConfig.urls.get(key), params);
	}
	
}
