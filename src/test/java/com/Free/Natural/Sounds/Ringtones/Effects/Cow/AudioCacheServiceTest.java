/*
 * Drives AudioCacheService the way Android would: commands reach onStartCommand directly, and
 * every IntentService the cache starts (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) is taken from Robolectric's queue of started services and handled on the test
 * thread by runNext. A local HTTP server answers fixed paths, so each download ends in a known
 * file, MIME type or error. Results are checked through the local broadcasts recorded by
 * Broadcasts, through the files on disk and through the service's item API. Each test starts from
 * cleared static cache maps and a freshly created service.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, deletes, the bound item API and the cache's capacity, through AudioCacheService with
 * each service it starts run as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Common start of the action, broadcast and extra names that the service reads and sends.
	 */
	static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.";
	/**
	 * The two bodies begin as MP3 and Ogg files do, and downloaded files are compared with them
	 * byte for byte.
	 */
	static final byte[] MOO = "ID3 moo moo moo".getBytes();
	static final byte[] HERD = "OggS herd herd".getBytes();

	Application app;
	HttpServer server;
	String base;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// putCache is static, so a map left under one of these file names by an earlier test would
		// otherwise carry over into this one.
		for (String filename : new String[] { "sounds.cache", "copy.cache", "old.cache", "a.cache", "b.cache" }) {
			AudioCacheService.putCache(filename, null);
		}
		// Port 0 lets the system choose a free port; base is built from the port that was actually
		// bound, after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/moo.mp3", 200, "audio/mpeg", MOO);
		serve("/herd.ogg", 200, "audio/ogg", HERD);
		// An HTML page and a 404 reply are the two downloads that must end in ERROR.
		serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		serve("/missing.mp3", 404, "text/plain", "not found".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run inline on the calling thread, so any work the service hands to an
		// AsyncTask is finished by the time the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Registered before any test acts, so every result the service broadcasts is recorded in
		// order.
		broadcasts = new Broadcasts(app, PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
				PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.ERROR",
				PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.STATUS_CHANGE",
				PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");
	}

	@After
	public void tearDown() {
		broadcasts.unregister();
		controller.destroy();
		server.stop(0);
	}

	/**
	 * Answers every request to the path with the given status, type and body; passing the exact
	 * body length gives a fixed-length response that the client can read to its end.
	 */
	void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Sends an intent to the service as Android delivers a startService call.
	 */
	void command(String action, String uri) {
		// The FROM_URI extra carries the URL, and calling onStartCommand directly handles the
		// command synchronously instead of queueing it.
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		service.onStartCommand(intent, 0, 1);
	}

	/**
	 * Runs the next service that was started, as Android runs an IntentService, and delivers
	 * what it broadcast.
	 */
	static void runNext(Application app, Class<? extends IntentService> type) throws Exception {
		// Takes the oldest recorded start, so services must be run in the order they were started;
		// the class check fails fast when the next start belongs to another service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), start.getComponent().getClassName());
		// onHandleIntent is protected in IntentService and the type is only known as a Class, so
		// the method is reached by reflection.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(Robolectric.buildService(type, start).create().get(), start);
		// Broadcasts sent from onHandleIntent are delivered through the main looper, and idling it
		// hands them to the receivers before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadFetchesTheSoundIntoTheCacheAndPlaysIt() throws Exception {
		// A one-element array lets the anonymous receiver store a value the test can read
		// afterwards.
		String[] shown = new String[1];
		BroadcastReceiver progress = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The text is read on every progress broadcast, so shown ends up holding what the
				// download notification showed at the last progress step.
				Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
						.getNotification(R.id.audio_download_notification);
				shown[0] = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		};
		IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
		// The pending broadcast is handed over as the autoplay intent; it is expected to be the
		// first broadcast the app records once the download is done.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("cow.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", base + "/moo.mp3");
		intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
		intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
		service.onStartCommand(intent, 0, 1);
		runNext(app, FileDownloader.class);

		// containsAll is used because other broadcasts, such as status changes, arrive between
		// these two.
		assertTrue(broadcasts.names().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		Intent downloaded = broadcasts.last();
		assertEquals(base + "/moo.mp3", downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
		assertArrayEquals(MOO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(new File(service.getCachePath()), new File(path).getParentFile());
		CacheItem item = service.getItem(base + "/moo.mp3");
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertEquals(new File(path).getName(), shown[0]);
		assertEquals("cow.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The same request is then sent through command, which sets no autoplay extras.
		assertFalse(service.isPending(base + "/moo.mp3"));

		// The same URL again is answered from the disk
		command("DOWNLOAD", base + "/moo.mp3");
		// names() is evaluated before received.size(), so its idle delivers pending broadcasts
		// before the index is taken.
		assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(broadcasts.received.size() - 1));
		// A request served from disk leaves the item READY rather than DOWNLOADED, and neither a
		// notification nor a downloader is left behind.
		assertEquals(CacheItem.Status.READY, service.getItem(base + "/moo.mp3").status);
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
		assertNull(shadowOf(app).getNextStartedService());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
	}

	@Test
	public void refusedTypesAndFailedFetchesEndInError() throws Exception {
		for (String url : new String[] { base + "/page", base + "/missing.mp3" }) {
			command("DOWNLOAD", url);
			runNext(app, FileDownloader.class);
			Intent error = broadcasts.last();
			assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
			assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(service.isPending(url));
			// A failed fetch must leave no partial file at the item's path.
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		// An empty URL is refused at once with false, and no downloader is started.
		assertFalse(service.download("", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		command("DOWNLOAD", base + "/herd.ogg");
		runNext(app, FileDownloader.class);
		String path = service.getFilePath(base + "/herd.ogg");
		assertTrue(new File(path).exists());

		command("DELETE", base + "/herd.ogg");
		assertEquals("DELETED", broadcasts.names().get(broadcasts.received.size() - 1));
		assertFalse(new File(path).exists());
		CacheItem item = service.getItem(base + "/herd.ogg");
		assertFalse(item.pinned);
		assertEquals(CacheItem.Status.READY, item.status);
		// Deleting a URL the cache has never seen returns false.
		assertFalse(service.delete(base + "/never.mp3"));
	}

	@Test
	public void aFileThatCannotBeDeletedIsReported() throws Exception {
		command("DOWNLOAD", base + "/herd.ogg");
		runNext(app, FileDownloader.class);
		// A folder with a file in it takes the sound's place, and a folder that is not empty stays
		File path = new File(service.getFilePath(base + "/herd.ogg"));
		// Replacing the sound with a folder that holds a file makes File.delete fail on that path.
		assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());

		// delete still returns true because the request was accepted; the failure is reported only
		// through an ERROR broadcast carrying the unable_to_delete_file message.
		assertTrue(service.delete(base + "/herd.ogg"));
		Intent error = broadcasts.last();
		assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()),
				error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		// The item stays pinned because its file is still there.
		assertTrue(service.getItem(base + "/herd.ogg").pinned);
		// The folder is emptied before it is deleted, since File.delete does not remove a folder
		// that still holds a file.
		new File(path, "inside").delete();
		path.delete();
	}

	@Test
	public void boundClientsReadAndSetItems() throws Exception {
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		AudioCacheApi api = bound;
		String url = base + "/moo.mp3";
		assertFalse(api.hasItem(url));
		// queueDownload starts a FileDownloader just as the DOWNLOAD command does, so runNext can
		// run it.
		api.queueDownload(url);
		runNext(app, FileDownloader.class);
		assertTrue(api.hasItem(url));
		assertTrue(api.exists(url));
		assertEquals(new File(bound.getCachePath(), api.getFileName(url)).getPath(), api.getFilePath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);

		// Earlier broadcasts are cleared so that only the two status setters below are counted.
		broadcasts.received.clear();
		api.setStatus(url, CacheItem.Status.QUEUED);
		api.setProgressStatus(url, 40, CacheItem.Status.DOWNLOADING);
		// Each setter sends exactly one STATUS_CHANGE; the last one carries the status name and
		// the URL as the FILE extra.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.names());
		assertEquals("DOWNLOADING", broadcasts.last().getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(url, broadcasts.last().getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(40, api.getItem(url).progress);
	}

	@Test
	public void pastItsSizeTheCacheDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
		File pinnedFile = File.createTempFile("pinned", ".mp3");
		File oldFile = File.createTempFile("old", ".mp3");
		// An empty path gives the entry no file, so dropping it deletes nothing.
		service.cache.put("used", "");
		service.cache.put("pinned", pinnedFile.getPath());
		service.setPinned("pinned", true);
		service.cache.put("old", oldFile.getPath());
		// Three entries plus defaultCacheSize() - 3 fill the cache exactly, so for a size of N
		// there are N entries after the loop.
		for (int i = 0; i < AudioCacheService.defaultCacheSize() - 3; i++) {
			service.cache.put("sound" + i, "");
		}
		assertTrue(service.hasItem("old"));
		// Reading "used" makes it the most recently used entry, so the order from the oldest
		// becomes pinned, old, sound0 and so on, then used.
		service.getItem("used");
		broadcasts.received.clear();

		// Entry N + 1 forces one eviction: pinned is skipped, so old is dropped and its file is
		// deleted, and exactly one DELETED is broadcast.
		service.cache.put("one too many", "");
		assertFalse(service.hasItem("old"));
		assertFalse(oldFile.exists());
		assertTrue(service.hasItem("used"));
		assertTrue(service.hasItem("pinned"));
		assertTrue(pinnedFile.exists());
		assertEquals(Arrays.asList("DELETED"), broadcasts.names());
		pinnedFile.delete();
	}

	@Test
	public void theCacheIsSavedAndLoadsBackInAFreshProcess() throws Exception {
		// Switching caches starts an AudioCacheLoader; its intent is taken off the queue here
		// without being run.
		service.switchCache("sounds.cache", false);
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		command("DOWNLOAD", base + "/moo.mp3");
		runNext(app, FileDownloader.class);
		// The last pending download ended with the data changed, so the service saves by itself
		runNext(app, AudioCacheSaver.class);
		// The saved cache lives in the app's private files directory under the given name.
		assertTrue(app.getFileStreamPath("sounds.cache").exists());
		assertEquals("SAVED", broadcasts.names().get(broadcasts.received.size() - 1));

		Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED set and nothing changed since the save, no saver is started.
		service.onStartCommand(save, 0, 1);
		assertNull(shadowOf(app).getNextStartedService());
		// A forced save under another name is started even though nothing has changed.
		save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", false);
		save.putExtra(PREFIX + "extra.FILENAME", "copy.cache");
		service.onStartCommand(save, 0, 1);
		// A change made while a save runs is still to be saved once that save is done
		Thread.sleep(5);
		service.setStatus(base + "/moo.mp3", CacheItem.Status.DOWNLOADED);
		runNext(app, AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath("copy.cache").exists());
		save.removeExtra(PREFIX + "extra.FILENAME");
		save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		// This save only if changed does start a saver, because of the status set during the
		// previous save; runNext fails if none was started.
		service.onStartCommand(save, 0, 1);
		runNext(app, AudioCacheSaver.class);

		// A file loaded beside the current one can be loaded again
		Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		load.putExtra(PREFIX + "extra.FILENAME", "copy.cache");
		// Each LOAD_CACHE of copy.cache starts its own loader, and both are run in turn.
		service.onStartCommand(load, 0, 1);
		runNext(app, AudioCacheLoader.class);
		service.onStartCommand(load, 0, 1);
		runNext(app, AudioCacheLoader.class);

		String path = service.getFilePath(base + "/moo.mp3");
		// Destroying the service and clearing the static map for sounds.cache leaves the file on
		// disk as the only source, as in a new process.
		controller.destroy();
		AudioCacheService.putCache("sounds.cache", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchCache("sounds.cache", true);
		runNext(app, AudioCacheLoader.class);
		assertEquals(PREFIX + "AudioCache.broadcast.LOADED", broadcasts.last().getAction());
		CacheItem item = service.getItem(base + "/moo.mp3");
		// The path, the status and the pin all survive the save and the reload.
		assertEquals(path, item.path);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);

		// Loading a file that does not exist broadcasts ERROR and leaves the cache empty.
		service.switchCache("none.cache", true);
		runNext(app, AudioCacheLoader.class);
		assertEquals(PREFIX + "AudioCache.broadcast.ERROR", broadcasts.last().getAction());
		assertTrue(service.cache.isEmpty());
	}

	@Test
	public void mergeAndDeleteTakesAnOldFileIntoTheCurrentCache() throws Exception {
		// A second map is built and written straight to old.cache, apart from the service.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		old.put("old sound", "/old.mp3");
		old.write(app.getFileStreamPath("old.cache"));
		service.switchCache("sounds.cache", false);
		// Discards the loader started by switchCache so that the next start runnable is the merge.
		shadowOf(app).getNextStartedService();
		// An item the current cache already holds, used to check that the merge keeps it.
		service.setStatus("new sound", CacheItem.Status.QUEUED);

		// The loader is started directly with MERGE_AND_DELETE, without going through the service.
		Intent load = new Intent(app, AudioCacheLoader.class);
		load.putExtra(PREFIX + "extra.FILENAME", "old.cache");
		load.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
		app.startService(load);
		runNext(app, AudioCacheLoader.class);
		// The merge adds the old entry, keeps the QUEUED one, deletes old.cache, records
		// notfound_old.cache as true in the service's preferences and clears any static map under
		// that name.
		assertEquals("old.cache", broadcasts.last().getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals("/old.mp3", service.getFilePath("old sound"));
		assertEquals(CacheItem.Status.QUEUED, service.getItem("new sound").status);
		assertFalse(app.getFileStreamPath("old.cache").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
		assertNull(AudioCacheService.getCache("old.cache"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		service.switchCache("a.cache", false);
		shadowOf(app).getNextStartedService();
		command("DOWNLOAD", base + "/herd.ogg");
		// The download intent is held back, so the download finishes only after the service has
		// moved to b.cache.
		Intent download = shadowOf(app).getNextStartedService();
		service.switchCache("b.cache", false);
		shadowOf(app).getNextStartedService();
		// Clearing the static map for a.cache means the result can only reach a.cache through its
		// file.
		AudioCacheService.putCache("a.cache", null);
		app.startService(download);
		runNext(app, FileDownloader.class);

		// A result for a cache other than the current one is written to that cache's file by an
		// AudioCacheUpdater, which is read back from disk here.
		runNext(app, AudioCacheUpdater.class);
		CacheItem item = AudioCacheMap.read(app.getFileStreamPath("a.cache")).getItem(base + "/herd.ogg");
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertArrayEquals(HERD, Files.readAllBytes(new File(item.path).toPath()));
		Intent downloaded = broadcasts.last();
		assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
		assertEquals(base + "/herd.ogg", downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		// The current service still broadcasts DOWNLOADED and clears the URL's pending mark.
		assertFalse(service.isPending(base + "/herd.ogg"));
	}
}
