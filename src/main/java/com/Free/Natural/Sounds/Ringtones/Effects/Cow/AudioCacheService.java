/*
 * Runs an Android service that keeps the active audio cache map, delegates download, load and save
 * work to separate services, and reacts to their local broadcasts. Four inner receivers are
 * registered in onCreate and unregistered in onDestroy. They turn loader, saver, updater and
 * downloader results into changes of the shared fields and into AudioCache broadcasts for clients.
 * loadingFilename, savingFilename and queuedFilename record the awaited load, the running save and
 * a load to start once that save ends. Started downloads raise foregroundCount and each finished,
 * cancelled or failed one lowers it; at zero the service saves changed data and leaves the
 * foreground.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the map in the cache field.
 * Each delegating method falls back to a neutral value (false, an empty string or
 * CacheItem.empty()) when cache is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Handles results of the loader service. A LOADED broadcast either folds a side cache into the
	 * current one (merge-and-delete) or, when it names the current file, switches to the loaded
	 * map. CANCELLED, FILE_NOT_FOUND and ERROR act only when they name the file held in
	 * loadingFilename, apart from recording missing merge files.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.MERGE_AND_DELETE", false);
					// For merge-and-delete loads the boolean is reused as a success flag, so the
					// LOADED broadcast below goes out only when a map was actually found and
					// adopted.
					if (merged) {
						// Merge the loaded cache into the current one and delete its file
						merged = false;
						// A merge request for the file that is already current does nothing and
						// sends no LOADED broadcast, because merged stays false.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// The loaded map is looked up in the static cacheMaps under its own
							// name; if no map is stored there, nothing is merged, deleted or
							// recorded.
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								// Rewiring both listeners first means the adopted map reports
								// status changes and file removals through this service from now
								// on.
								cache.deleteListener = deleteListener;
								cache.statusListener = cacheListener;
								// merge is called on the loaded map with the old current map as
								// argument, and the loaded map then replaces it as the live
								// object; a map is never merged into itself.
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									cache.merge(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								// Storing the adopted map under currentFilename makes
								// getCache(currentFilename) return the merged map; with an empty
								// currentFilename putCache does nothing.
								putCache(currentFilename, AudioCacheService.this.cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the deletion runs asynchronously and its result
								// is not used.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(
											new FileDeleteTask.DeleteResultCallback() {
										@Override
										public void onDeleteComplete(boolean success) {
											// Nothing to do once the merged file is gone
										}
									});
									fileDeleteTask.execute(new String[] { path });
								}

								// The merged source is recorded as notfound_<filename> in this
								// service's preferences as soon as its deletion has been started,
								// not after it completes.
								markNotFound(AudioCacheService.this, filename);
								
								// Dropping the source entry leaves only the merged map reachable
								// by name; filename was already checked non-empty above, so only a
								// null cacheMaps stops this step.
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								merged = true;
							}
						}
						
						if (merged) {
							// Setting lastUpdateTime makes needsSave true, so the next saveCurrent
							// or ONLY_IF_CHANGED save writes the merged state.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Load, merge, but don't delete, and proceed
						switchCache(filename, true);
						// A finished load clears a queued request for the same name, so the saver
						// receiver won't load it again after the next save.
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing loadingFilename after the broadcast lets startLoader accept
						// this name again.
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// Another file is only stored in cacheMaps, and can be loaded again later
						loadingFilename = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				// Only the load this service is waiting on is reported; a cancellation for any
				// other name is dropped.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load the missing file is just recorded as not found and
				// clients hear nothing; a plain load that is awaited is reported as a generic
				// error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.MERGE_AND_DELETE", false);
				// Errors of merge-and-delete loads are dropped; only the awaited plain load
				// produces an ERROR broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results of the saver service. SAVED, CANCELLED and ERROR each count only when they
	 * name the file in savingFilename; they then free the save slot and start a load waiting in
	 * queuedFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime takes the time the save started, not when it ended, so changes
					// made while the saver ran keep needsSave true. E.g. save starts at 4000 ms,
					// an update at 4500 ms, SAVED at 5000 ms: 4500 > 4000, so the data still
					// counts as unsaved.
					lastSaveTime = savingStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// startLoader clears queuedFilename itself when it starts that name; the
						// explicit clear afterwards also covers the case where startLoader skipped
						// because the same name was already loading.
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveTime unchanged, so needsSave still reports
					// the data as unsaved and the next saveCurrent tries again.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A failed save also leaves lastSaveTime alone, so the data stays marked as
					// changed.
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the updater service, which the downloader receiver starts for downloads
	 * tagged with another cache file. SAVED fires the autoplay intent if one came along and always
	 * re-broadcasts DOWNLOADED; only keys still in pendingUrls also release one foreground slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY", false);
					if (autoplay) {
						// Run the pending intent to trigger playback
						PendingIntent pendingIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled pending intent is ignored; the download is still
								// reported below.
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					
					// An emptied pendingUrls is reset to null; isPending and addPending both treat
					// null as an empty set.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// foregroundCount is clamped at zero, so extra completions can't drive it
						// negative. Reaching zero saves the current cache if it changed and
						// removes the notification together with the foreground state.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.KEY");
				// A cancelled or failed update matters only for keys still tracked as pending; it
				// frees the foreground slot without any client broadcast.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles progress and results of the downloader service. A broadcast is acted on when its
	 * AUDIO_CACHE_FILENAME equals the current file or when the current map already contains the
	 * key, so downloads begun before a cache switch can still update the map in use.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUDIO_CACHE_FILENAME");
			// forCurrentCache compares with currentFilename at receive time; after switchCache it
			// may differ from the name download() put into the intent.
			boolean forCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

			if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					// DOWNLOADING marks the key as pending even if download() did not, but it does
					// not raise foregroundCount.
					if (forCurrentCache || cache.contains(fromPath)) {
						String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH");
						cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
						addPending(fromPath);
						broadcastDownloading(fromPath, toPath);
					}
				}
			}
			// A separate if rather than else-if, but the action strings differ, so at most one
			// branch does work.
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (forCurrentCache || cache.contains(fromPath)) {
						String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH");

						// A finished download is pinned and set to DOWNLOADED in the current map
						// before clients hear of it.
						cache.setPinned(fromPath, true);
						cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY", false);
						if (autoplay) {
							// Run the pending intent to trigger playback
							PendingIntent pendingIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// pending is read before the key leaves pendingUrls, because the
						// foreground count below depends on whether it was tracked; downloads for
						// the current cache file always count.
						boolean pending = (forCurrentCache || isPending(fromPath));
						if (pendingUrls != null) {
							pendingUrls.remove(fromPath);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						
						broadcastDownloaded(fromPath, toPath);
						if (pending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// Downloads tagged with another cache file are handed to the updater whether
					// or not the current map contains the key and was updated above.
					if (!forCurrentCache) {
						// The download belongs to another cache, let the updater record it
						String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty()
								&& fromPath != null && !fromPath.isEmpty()
								 && path != null && !path.isEmpty()) {
							// The updater gets every extra of the downloader broadcast plus cache
							// name, key and path. ContextCompat uses startForegroundService on API
							// 26 and later and startService before.
							Intent update = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							// Reuse the existing extras
							if (intent != null) {
								update.putExtras(intent.getExtras());
							}

							// Specify the download's cache file and path
							update.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							update.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.KEY", fromPath);
							update.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (forCurrentCache || cache.contains(fromPath)) {
						// Missing byte extras default to 0.
						long progress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH");
						if (path == null) {
							path = "";
						} else {
							// Only the part after the last slash, or after the last backslash when
							// there is no slash, is shown; e.g. "/files/cache/a.mp3" becomes
							// "a.mp3".
							int posSlash = path.lastIndexOf('/');
							if (posSlash < 0) posSlash = path.lastIndexOf('\\');
							if (posSlash >= 0) {
								path = path.substring(posSlash + 1);
							}
						}
						// The shared builder keeps the title and flags from getNotificationBuilder
						// and only swaps text and progress; notifying with the id used by
						// startForeground updates that notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)total, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (forCurrentCache || cache.contains(fromPath)) {
						// The status is set for any matching key, but the foreground count drops
						// only for tracked downloads or ones for the current file.
						cache.setStatus(fromPath, CacheItem.Status.CANCELLED);
						if (forCurrentCache || isPending(fromPath)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (forCurrentCache || cache.contains(fromPath)) {
						cache.setStatus(fromPath, CacheItem.Status.ERROR);
						// A downloader message is forwarded as an AudioCache ERROR with
						// ERROR_MESSAGE and no FILE extra; without a message, broadcastError sends
						// an empty FILE.
						String message = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.ERROR_MESSAGE", message);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (forCurrentCache || isPending(fromPath)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Size argument given to each AudioCacheMap this service creates, through defaultCacheSize().
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Prefix of the preference keys written by markNotFound; a merged file "x" is stored as
	 * notfound_x = true.
	 */
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	/**
	 * File the current map belongs to; empty until switchCache sets it, and an empty name makes
	 * startLoader, startSaver and putCache do nothing.
	 */
	String currentFilename = "";
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so stored maps outlive a single service instance and are shared with any caller of
	 * putCache and getCache; created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Names of the awaited load and the running save; an empty string means none. Both are set to
	 * empty when their receivers register and unregister.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * A non-empty value is started as a load by the saver receiver once the running save reports
	 * back.
	 */
	private String queuedFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra listener that cacheListener calls after broadcasting each status change.
	 */
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Downloads holding the service in the foreground; raised by startForegroundNotification and
	 * lowered by each completion, cancellation or error for a tracked key.
	 */
	private int foregroundCount;
	/**
	 * lastUpdateTime and lastSaveTime are System.currentTimeMillis values compared by needsSave;
	 * savingStartTime holds the start of the running save until SAVED copies it into lastSaveTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * Keys of downloads in flight; set back to null whenever a removal leaves it empty.
	 */
	private Set<String> pendingUrls;

	/**
	 * Given to every map this service creates or adopts, so removals of cached files become
	 * DELETED broadcasts or an ERROR carrying a localized message.
	 */
	private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
		@Override
		public void onFileRemoved(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * deleteListener is declared above, so it is already set when this initializer runs; the
	 * status listener is only attached in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Set as statusListener of the current map; each change marks the data as changed, is
	 * broadcast as STATUS_CHANGE and is passed on to listener when one is set.
	 */
	private StatusListener cacheListener = new StatusListener() {
		@Override
		public void onStatusChange(String key, CacheItem.Status status) {
			// Mark the cache data as changed
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChange(key, status);
			}
		}
	};

	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Creates the set lazily; adding a key that is already present changes nothing.
	 */
	private void addPending(String key) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(key);
	}
	
	/**
	 * Built once and cached, so later callers change text and progress on the same builder; the
	 * channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The preference is written asynchronously with apply; null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Stores or, for a null cache, removes the map under filename; null or empty names are
	 * ignored.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before the map is created, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		return cache;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Creates the low-importance notification channel on API 26 and later, ensures a private
		// map with this service's status listener is current, and registers the four receivers.
		// Each receiver is registered only while its field is null.
		super.onCreate();

		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create notification channel only on API level 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", 
					getString(R.string.audio_manager_notification_channel), importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(mChannel);
		}

		// Create a new cache if needed
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
			// A null field or the shared DEFAULT_CACHE instance is replaced by a fresh map, so
			// this service's listener is never attached to the shared default.
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheListener;

		if (downloaderReceiver == null) {
			// Registered with LocalBroadcastManager, so only broadcasts sent inside this app
			// process reach the receiver.
			IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so its result never reaches this instance;
		// savingFilename is reset first so an earlier unfinished save of the same name can't block
		// it.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Before we terminate, save caches
		saveCurrent();
		
		// Remove listeners
		if (cache != null) {
			// Detaching listeners stops a map still held in cacheMaps from calling back into the
			// destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		
		// Release the cache reference
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches the action of each start request; FILENAME defaults to the current file for
		// SAVE_CACHE and LOAD_CACHE.
		String action = intent.getAction();
		if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.START")) {
			// Starting the service is all this action does
		} else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED a save starts only when lastUpdateTime is later than
			// lastSaveTime.
			if (!onlyIfChanged || needsSave()) {
				save(filename);
			}
		} else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.SET_ITEM")) {
			// Setting an item through an intent is not handled
		} else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.DOWNLOAD")) {
			String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY_INTENT");
			// A missing AUTOPLAY_INTENT extra yields null, which download() then leaves out of the
			// downloader intent.
			download(fromPath, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.DELETE")) {
			String fromPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI");
			delete(fromPath);
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// Are we already downloading this item?
		boolean result = isPending(key);
		if (result) {
			return true;
		}

		result = false;

		if (cache != null && key != null && key.length() > 0) {
			// Without overwrite, an entry whose file is still on disk is set READY and reported
			// ALREADY_IN_CACHE; an entry whose file is gone falls through to a new download.
			if (!overwrite && cache.exists(key)) {
				String path = cache.getFilePath(key);
				if ((new File(path)).exists()) {
					// Downloaded and ready
					cache.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}

			// Without a network nothing starts and false is returned, leaving the item's status
			// unchanged.
			if (NetworkChecker.isAvailable()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Each download that is started raises foregroundCount by one.
				startForegroundNotification(notification);
				cache.setStatus(key, CacheItem.Status.QUEUED);
				// Assume our cache is in the designated folder, just make sure it's there
				new File(cache.getCachePath()).mkdirs();
				// Get the output path
				String path = cache.createFileName(key);
				// The reserved name is stored before the intent is built, because TO_PATH is read
				// back through getFilePath.
				cache.put(key, path);
				// Start our file downloader service
				Intent intentDownloadStart = new Intent(this, FileDownloader.class);
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI", key);
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH", cache.getFilePath(key));
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.ACCEPT_HEADER", "audio/*");
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY", autoplay);
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// FileDownloader always gets OVERWRITE false; the caller's flag only decides
				// whether the existing-file check above is skipped.
				intentDownloadStart.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.OVERWRITE", false);
				ArrayList<String> mimeTypesNotAccepted = new ArrayList<String>();
				mimeTypesNotAccepted.add("text/html");
				intentDownloadStart.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesNotAccepted);
				startService(intentDownloadStart);
				// Marking the key pending makes repeat calls return true at the top until a result
				// broadcast removes it.
				addPending(key);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Same as download without overwrite, autoplay or pending intent, so a file already on disk is
	 * reused.
	 */
	@Override
	public final boolean queueDownload(String key) {
		// Is this item is already downloading or downloaded?
		return download(key, false, false, null);
	}

	@Override
	public final boolean delete(String key) {
		boolean result = false;
		if (cache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cache.exists(key)) {
			String path = cache.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file != null) {
					if (file.exists()) {
						FileDeleteTask fileDeleteTask = new FileDeleteTask(
								new FileDeleteTask.DeleteResultCallback() {
							@Override
							public void onDeleteComplete(boolean success) {
								if (success) {
									// The callback reads the cache field when it runs, so it
									// updates whichever map is current by then.
									cache.setPinned(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fileDeleteTask.execute(new String[] { path });
					} else {
						// The file is already gone, just reset the item
						cache.setPinned(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String key) {
		CacheItem item = null;
		if (cache != null) {
			item = cache.getItem(key);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public final boolean hasItem(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(key);
		}
		return result;
	}

	@Override
	public final boolean exists(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.exists(key);
		}
		return result;
	}

	@Override
	public final String getFilePath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(key);
		}
		return path;
	}

	@Override
	public final String getFileName(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getFileName(key);
		}
		return path;
	}

	public final String getCachePath() {
		String path = "";
		if (cache != null) {
			path = cache.getCachePath();
		}
		return path;
	}
	
	/**
	 * Saves the current map under any given name; startSaver first stores the map in cacheMaps
	 * under that name.
	 */
	final void save(String filename) {
		startSaver(filename, cache);
	}
	
	/**
	 * True when data changed after the last completed save began, e.g. updated at 5000 ms and
	 * saved from 4000 ms. lastSaveTime is only set when a SAVED broadcast arrives.
	 */
	private boolean needsSave() {
		return lastUpdateTime > lastSaveTime;
	}
	
	/**
	 * Runs when the last download finishes and on destroy; nothing starts if data is unchanged or
	 * a save of the same name is already running.
	 */
	private void saveCurrent() {
		if (needsSave()) {
			startSaver(currentFilename, cache);
		}
	}
	
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressStatus(key, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setPinned(String key, boolean pinned) {
		if (cache != null) {
			cache.setPinned(key, pinned);
		}
	}

	/**
	 * Makes the map for newFilename current. A stored map is adopted, with the old map merged into
	 * it when mergeCaches is true. Otherwise an empty map becomes current at once and a load
	 * starts; its LOADED broadcast brings the loader receiver back here with merging.
	 */
	final void switchCache(String newFilename, boolean mergeCaches) {
		// Get the cache
		AudioCacheMap cacheNew = getCache(newFilename);
		if (cacheNew == null) {
			// Cache doesn't exist, start to load it
			cacheNew = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache = cacheNew;
			cacheNew.statusListener = cacheListener;
			putCache(newFilename, cacheNew);
			startLoader(newFilename);
		} else {
			// We got the cache back from the map, but we may still have to do some cleaning
			cacheNew.deleteListener = deleteListener;
			cacheNew.statusListener = cacheListener;
			if (mergeCaches) {
				// We want a cache from the map, but keep any active download tasks
				if (cache != null && cacheNew != cache) {
					cacheNew.merge(cache);
				}
			}
			cache = cacheNew;
		}

		// Have to remember which cache we're switching to
		currentFilename = newFilename;
	}
	
	final void startLoader(String filename) {
		// Skips empty names and the load already awaited. A different name replaces
		// loadingFilename, so CANCELLED, FILE_NOT_FOUND and ERROR results for the earlier name are
		// then ignored.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME", filename);
			// Set before startService, so a second request for the same name is caught by the
			// guard above until the loader reports.
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheToSave) {
	    // Skips empty names, a null map and a save of the name already running; the map is put
	    // into cacheMaps under the name just before the saver is started with only the name as
	    // extra.
	    if (filename != null && filename.length() > 0 
	    		&& cacheToSave != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The current cache must be saved
	    	putCache(filename, cacheToSave);
			intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME", filename);
		    savingFilename = filename;
		    // Taken when the save is requested; the saver receiver later copies it into
		    // lastSaveTime.
		    savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Generic ERROR with an empty FILE extra, used when no key or message is known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI", key);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI", key);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI", key);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string, next to the key in FILE.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.STATUS", status.name());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FROM_URI", key);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String key) {
		// False for a null key or when no download is tracked.
		return pendingUrls != null && key != null && pendingUrls.contains(key);
	}

	private void startForegroundNotification(Notification notification) {
		// Each call counts one more download; startForeground with the same id replaces the shown
		// notification rather than adding another.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
}
