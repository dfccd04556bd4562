/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the worker thread, while CANCEL acts at
 * once in onStartCommand on the main thread. LOAD reads a playlist file, checks its age and
 * publishes the playlist through currentPlaylist and AudioService. EXPAND rebuilds the current
 * playlist from four string-array resources and may save it, and SAVE writes the current playlist
 * to a file. Every step commits a PlaylistStatus to SharedPreferences for getStatus, isLoading and
 * the like, and each outcome goes out as a local broadcast.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * so these fields are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Checked by LOAD after loading and by EXPAND before building, but never by SAVE.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, so broadcasts work only once the service has been created.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with AudioService callers
	 * through the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * SharedPreferences file that holds the single STATUS entry.
	 */
	private static final String PREFS_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.Audioplayer_1600540553_adf34493fc.PlaylistManager";
	private static final String ACTION_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.Audioplayer_1600540553_adf34493fc.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.PlaylistManager.extra.";
	/**
	 * Broadcast actions are ACTION_PREFIX, then broadcast., then the event. Receivers can build
	 * them from getActionPrefix.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Age limit for LOAD in milliseconds. Zero or less accepts a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Mirrored into SharedPreferences by setStatus so other components can read it through
	 * getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Resource ids of four string arrays of one length, read by EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, so starting the intent puts the LOAD on
		// this service's queue.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// A zero max age turns off the staleness check in loadPlaylist. Without this extra,
			// onHandleIntent would apply its 24 hour default.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. The status
	 * is set for stale, missing and IO-error outcomes only.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load gets a fresh PlaylistFile, published in the field so onStartCommand and
		// onDestroy can cancel it while it runs.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long currentTime = System.currentTimeMillis();
					playlistFile.load(this, filename);
				// A cancelled or unparsable file yields null with no status change here, and
				// onHandleIntent deals with the cancel.
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileStatus.FAILED) {
					long age = currentTime - playlistFile.timestamp;
					// A negative age means the file timestamp is in the future, and it is treated
					// as stale. Example: with a max of 86400000 ms, a file 25 hours old has an age
					// of 90000000 and becomes STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fne) {
				// FileNotFoundException is an IOException, so this catch must stay first. That way
				// a missing file becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// The stored text must be an enum constant name, or valueOf throws. Renaming a
				// PlaylistStatus constant breaks values already saved.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		// Lets other components build this service's action and broadcast names, such as
		// getActionPrefix() + broadcast.PLAYLIST_EXPANDED.
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// onDestroy checks for SAVING to leave the file alone while it is written.
		setStatus(PlaylistStatus.SAVING);
		// The constructor turns the playlist into JSON, and save then adds the timestamp.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and the NOT_LOADED broadcast, while the stored preference
		// feeds getStatus.
		status = newStatus;
		// Writes through commit, so the saved status is on disk before this returns.
		putStatus(STATUS, status);

	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The filename extra tells a receiver which save finished.
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus statusValue) {
		// getSharedPreferences returns one instance per name within the process, so this writes
		// the same file that getStatus reads.
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, which getStatus reads back with valueOf.
				editor.putString(key, statusValue.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onHandleIntent only after onCreate, so the manager exists before any
		// broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Load and save errors carry the filename and expand errors the playlist id. Either extra
		// is left out when it is null.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the PlaylistManager expanding.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the stored status rather than the field, so it works without a service instance
		// and sees the last committed value.
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistManager loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is the PlaylistManager saving.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished file or builder work unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Only a file still PENDING or RUNNING is marked, so a FINISHED or FAILED state is
			// kept.
			if ((playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.FileStatus.PENDING) || (playlistFile.state == Playlist.PlaylistFile.FileStatus.RUNNING))) {
				playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
			}
		}
		// Unlike the file, the builder is cancelled even while saving.
		if ((playlistBuilder != null) && ((playlistBuilder.state == Playlist.PlaylistBuilder.BuilderStatus.PENDING) || (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderStatus.RUNNING))) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, the default max age is 24 hours (86400000 ms).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never touches the file system and ends as
				// ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel wins even over a successful load. The playlist is dropped and
					// CANCELLED_LOADING is reported.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Example: a file saved 2 hours ago, loaded under the 24 hour default,
						// leaves the status FRESH. It then sends PLAYLIST_LOADED with the filename
						// and the playlist's id.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// The id is null when the file had none.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status can be STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the file failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever getCurrentPlaylist returns, so a LOAD or setCurrentPlaylist
				// must have set one first. Otherwise ERROR_EXPANDING is broadcast with no id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept for the error broadcasts below.
					String playlistId = playlist.id;
					// All four resource ids must be passed. A missing one stays 0, which is not a
					// valid id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// cancelled is checked once, before building. A cancel during the build
					// reaches the builder instead.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the current playlist's id and title. It is
							// published in the field so a cancel can reach it during build.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								// The four arrays are matched by index: entry i of each makes
								// track i.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.subtitle = playlist.subtitle;
								playlistBuilder.artwork = playlist.artwork;
								playlistBuilder.category = playlist.category;
								playlistBuilder.tags = playlist.tags;
								// Only the tracks from the resources go into the new playlist, and
								// the current playlist's own tracks are not carried over.
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder may have been cancelled from onStartCommand or onDestroy during
					// build. Its result is then discarded.
					if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new playlist, and currentPlaylist is set,
							// before the broadcast is sent, so receivers read the expanded one.
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist nothing is built, and the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is committed here and again inside savePlaylist. An unusable playlist or
				// filename turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent goes straight to IntentService, and onHandleIntent here ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. A cancel can
			// therefore stop the job already running, rather than waiting behind it in the queue.
			// The flag is never reset on this instance.
			if (ACTION_CANCEL.equals(action)) {
				// Set first, so a LOAD or EXPAND that is already past one of its checks still sees
				// the cancel at its next one.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf ends the service, so onDestroy runs and requests still waiting in the
				// queue are not handled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
