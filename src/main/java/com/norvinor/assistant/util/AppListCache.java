/*
 * Keeps one process-wide app list and a lookup map keyed by package name, which setApps replaces
 * together under the class lock.
 */
package com.norvinor.assistant.util;

import android.content.Context;

import com.norvinor.assistant.Entity.AppEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListCache {
	private List<AppEntity> apps = new ArrayList<AppEntity>();
	private final Map<String, AppEntity> appMap = new HashMap<String, AppEntity>();

	private static AppListCache instance;

	private List<AppEntity> filteredApps = new ArrayList<AppEntity>();
	private List<AppEntity> cachedApps = new ArrayList<AppEntity>();

	private AppListCache() {
	}

	public static synchronized AppListCache getInstance() {
		if (instance == null) {
			instance = new AppListCache();
		}
		return instance;
	}

	private static synchronized void clearCache(Context context) {
		AppListCache cache = getInstance();

		// A fresh list is made rather than clearing the old one, because the old one may be a
		// caller's list stored by an earlier setApps.
		cache.apps = new ArrayList<AppEntity>();
		cache.appMap.clear();
	}

	public static synchronized List<AppEntity> getApps() {
		AppListCache cache = getInstance();
		return cache.apps;
	}

	public static synchronized void setApps(Context context, List<AppEntity> apps) {
		AppListCache.clearCache(context);
		AppListCache cache = getInstance();
		if (apps != null) {
			// The caller's list is kept as is, and getApps hands out this same object.
			cache.apps = apps;
			for (AppEntity appEntity : cache.apps) {
				// Appending "" stores a null package name under the key "null"; for a duplicate
				// name the later entry wins.
				cache.appMap.put(appEntity.getPackageName()+"", appEntity);
			}
		}
	}
}
