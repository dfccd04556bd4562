/*
 * Hands each PlaylistManager intent straight to onHandleIntent on the test thread, as Android runs
 * an IntentService, and checks the playlist manager's results through its broadcasts, the status
 * it stores, the static current playlist and the files it writes. expandAndSave builds a "cow"
 * playlist, makes it current and expands it from the track resource arrays, saving it in the same
 * intent, and most tests start from that saved file. Because the current playlist and
 * AudioService.playlist are static, setUp clears both before each test. A CANCEL is delivered
 * through onStartCommand and makes the next load or expand end as cancelled.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Load, expand, save and cancel, each intent handled by the playlist manager as Android runs an
 * IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and extras use different prefixes, and both must match the manager's names exactly.
	 */
	static final String ACTION = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.Audioplayer_1600540553_adf34493fc.PlaylistManager.";
	static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.PlaylistManager.extra.";

	Application app;
	PlaylistManager manager;
	Broadcasts broadcasts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both playlists are static and shared by every test in the JVM, so they are cleared
		// before each one.
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		// Listens to all five broadcasts the manager sends, so the order of every answer can be
		// checked.
		String[] names = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };
		for (int i = 0; i < names.length; i++) {
			names[i] = ACTION + "broadcast." + names[i];
		}
		broadcasts = new Broadcasts(app, names);
	}

	@After
	public void tearDown() {
		broadcasts.unregister();
	}

	Intent intent(String action) {
		return new Intent(ACTION + "action." + action, null, app, PlaylistManager.class);
	}

	/**
	 * Track i is made from entry i of each of the four resource arrays: file, title, description
	 * and type.
	 */
	Intent expand() {
		Intent expand = intent("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
		return expand;
	}

	/**
	 * Makes a playlist "cow" current, expands it with the shipped tracks and saves it.
	 */
	Playlist expandAndSave(String filename) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("cow", "Cow Sounds");
		builder.subtitle = "Moos and bells";
		builder.artwork = "cow.png";
		builder.category = "animals";
		builder.tags = "farm,cow";
		PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = expand();
		expand.putExtra(EXTRA + "FILENAME", filename);
		// With SAVE_AFTER_EXPANDING one intent both expands and saves, broadcasting
		// PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);
		return PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Reads the status the manager stored through the application context, not the status of the
	 * last broadcast.
	 */
	PlaylistStatus status() {
		return PlaylistManager.getStatus(app);
	}

	@Test
	public void expandFillsTheCurrentPlaylistWithTheShippedTracksAndSavesIt() {
		Playlist expanded = expandAndSave("cow.playlist");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		assertEquals("cow", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The expanded playlist is the very object handed to AudioService.
		assertSame(expanded, AudioService.playlist);
		String[] files = app.getResources().getStringArray(R.array.track_files);
		String[] types = app.getResources().getStringArray(R.array.track_types);
		assertEquals(files.length, expanded.tracks.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], expanded.tracks.get(i).file);
			assertEquals(app.getResources().getStringArray(R.array.track_titles)[i], expanded.tracks.get(i).title);
			assertEquals(app.getResources().getStringArray(R.array.track_descriptions)[i], expanded.tracks.get(i).description);
			assertEquals(types[i], expanded.tracks.get(i).type);
		}
		assertTrue(app.getFileStreamPath("cow.playlist").exists());
		assertEquals(PlaylistStatus.SAVED, status());
		// Once saved, the status is SAVED and the manager no longer reports that it is saving.
		assertFalse(PlaylistManager.isSaving(app));

		// Expanding without a current playlist ends in ERROR_EXPANDING.
		PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(expand());
		assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aSavedPlaylistLoadsBackFresh() {
		Playlist saved = expandAndSave("cow.playlist");
		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "cow.playlist"));
		Intent loaded = broadcasts.last();
		assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("cow", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A file loaded back with no age limit is FRESH, and the loaded playlist becomes current
		// and is handed to AudioService.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertSame(playlist, AudioService.playlist);
		assertArrayEquals(new String[] { saved.id, saved.title, saved.subtitle, saved.artwork, saved.category, saved.tags },
				new String[] { playlist.id, playlist.title, playlist.subtitle, playlist.artwork, playlist.category, playlist.tags });
		for (int i = 0; i < saved.tracks.size(); i++) {
			Playlist.Track track = playlist.tracks.get(i);
			assertArrayEquals(new String[] { saved.tracks.get(i).file, saved.tracks.get(i).title, saved.tracks.get(i).description, saved.tracks.get(i).type },
					new String[] { track.file, track.title, track.description, track.type });
		}
		assertEquals(saved.tracks.size(), playlist.tracks.size());
	}

	@Test
	public void loadsThatFindNoUsablePlaylistSayWhy() throws Exception {
		expandAndSave("cow.playlist");
		// The pause makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so that load
		// answers STALE.
		Thread.sleep(5);
		Intent stale = PlaylistManager.createLoadIntent(app, "cow.playlist");
		stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(stale);
		assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "missing.playlist"));
		assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		// A file that exists but is not a playlist gets PLAYLIST_NOT_LOADED with status LOADING,
		// and the stored status stays LOADING.
		FileOutputStream out = app.openFileOutput("moo.txt", 0);
		out.write("moo".getBytes());
		out.close();
		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "moo.txt"));
		assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
		assertEquals("LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertTrue(PlaylistManager.isLoading(app));

		// An empty filename ends in an ERROR broadcast with ERROR_LOADING.
		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, ""));
		assertEquals(ACTION + "broadcast.ERROR", broadcasts.last().getAction());
		assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOnlyUnderAName() {
		expandAndSave("cow.playlist");
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", "copy.playlist");
		manager.onHandleIntent(save);
		assertEquals("copy.playlist", broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("copy.playlist").exists());

		// Saving under an empty name fails with ERROR_SAVING, and that status is also stored.
		save.putExtra(EXTRA + "FILENAME", "");
		manager.onHandleIntent(save);
		assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelStopsALoadAndAnExpand() {
		expandAndSave("cow.playlist");
		// names() delivers the broadcasts still pending from expandAndSave; clearing first would
		// let them arrive after the clear and be counted.
		broadcasts.names();
		broadcasts.received.clear();
		// CANCEL comes through onStartCommand, and the next load handled ends as CANCELLED_LOADING
		// on an ERROR broadcast.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "cow.playlist"));
		assertEquals(Arrays.asList("ERROR"), broadcasts.names());
		assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		// A manager that has not built anything yet
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(expand());
		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.names());
		assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertFalse(PlaylistManager.isExpanding(app));
	}
}
