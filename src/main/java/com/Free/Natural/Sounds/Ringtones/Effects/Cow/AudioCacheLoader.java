/*
 * Loads a serialized cache index from the app's private files, one request at a time on the
 * IntentService worker thread. It hands the index to AudioCacheService and reports the outcome by
 * local broadcast. onDestroy sets the cancelled flag on the main thread, and the flag is checked
 * after the read, so a load that ends after destruction is not stored.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, stores it with AudioCacheService.putCache
 * under that name and sends LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was
 * started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap cache = AudioCacheMap.read(file);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.putCache(filename, cache);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The action ends in the result word, such as
		// ...AudioCacheLoader.broadcast.FILE_NOT_FOUND. It carries the request's own extras so the
		// receiver can match the reply to its request.
		FileDownloader.broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
