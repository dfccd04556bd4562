/*
 * Handles only the SET_DOWNLOADED action, on the worker thread it inherits, and ignores any other
 * intent without a broadcast. It finds or builds the target index and records the downloaded
 * file's path. It then pins the entry so eviction never drops it, marks it DOWNLOADED and passes
 * the result to save().
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED
 * with AUDIO_CACHE_FILENAME, KEY and PATH), and sends its SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && "com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
			// The cache in memory when there is one, else the one on disk, else a new one
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			File file = getFileStreamPath(filename);
			try {
				if (cache == null) {
					cache = file.exists() ? AudioCacheMap.read(file)
							: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				cache.put(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
				cache.setPinned(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			} catch (IOException e) {
				e.printStackTrace();
				// A null cache makes save() broadcast ERROR instead of writing.
				cache = null;
			}
			save(cache, filename, intent);
		}
	}
}
