/*
 * Serializes an in-memory cache index to a private file on the worker thread. It reports SAVED,
 * ERROR or CANCELLED by local broadcast. The constructor's name both names the worker thread and
 * forms the broadcast action, so a subclass such as AudioCacheUpdater reuses save() under its own
 * action prefix. onDestroy sets the cancelled flag, which save checks once, before writing.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService stored under FILENAME to that file in the app's files,
 * and sends SAVED, ERROR or CANCELLED with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.";
	private static final int NOTIFICATION_ID = 1;

	private final String name;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it has to show itself at once; the channel is
		// the one AudioCacheService made.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			save(AudioCacheService.getCache(filename), filename, intent);
		}
	}

	/**
	 * Writes the cache to the file and broadcasts the outcome under this service's name.
	 */
	final void save(AudioCacheMap cache, String filename, Intent intent) {
		String result = "SAVED";
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				// A missing cache becomes an IOException, so it ends as ERROR through the same
				// catch as a failed write.
				if (cache == null) {
					throw new IOException("No cache stored under " + filename);
				}
				cache.write(getFileStreamPath(filename));
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// With the default name the action reads ...Cow.AudioCacheSaver.broadcast.SAVED.
		FileDownloader.broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow." + name + ".broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
