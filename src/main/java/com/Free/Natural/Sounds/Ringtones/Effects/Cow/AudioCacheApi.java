/*
 * Defines the cache operations a bound client can call. Downloads are started, queued and deleted
 * by URL key. Lookups give an item, its file path or its file name. Setters change an item's
 * progress, status and pin.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	boolean queueDownload(String key);

	boolean delete(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean exists(String key);

	String getFilePath(String key);

	String getFileName(String key);

	void setProgress(String key, int progress);

	void setProgressStatus(String key, int progress, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void setPinned(String key, boolean pinned);
}
