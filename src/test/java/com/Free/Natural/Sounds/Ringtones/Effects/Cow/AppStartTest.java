/*
 * Boots the two services declared in the manifest under Robolectric and prints what each one did.
 * AudioCacheService is started through the application, and the intent that Robolectric recorded
 * is fed to a built service; its create and startCommand must both run before the "audio_cache"
 * notification channel is looked up. The service is then destroyed, so its receivers are
 * unregistered before PlaylistManager runs. PlaylistManager is then given a load intent for a
 * playlist file that has never been written, and its broadcast must carry the status NOT_FOUND.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's services as Android does from the manifest and shows what they did; the
 * README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void servicesStartFromTheManifest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getServiceInfo throws NameNotFoundException when the manifest does not declare the
		// service, so a missing declaration fails here before anything is started.
		app.getPackageManager().getServiceInfo(new ComponentName(app, AudioCacheService.class), 0);
		app.startService(new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cow.AudioCache.action.START", null,
				app, AudioCacheService.class));
		// startService only records the intent under Robolectric, so it is taken back out of the
		// queue to build the service from exactly what was sent.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<AudioCacheService> audioCache = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
		NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
		assertNotNull(channel);
		System.out.println("AudioCacheService is up, notification channel \"" + channel.getId() + "\": " + channel.getName());
		// Its receivers are let go, as when Android stops it
		audioCache.destroy();

		app.getPackageManager().getServiceInfo(new ComponentName(app, PlaylistManager.class), 0);
		// The receiver is registered before the load runs so that the answer is captured; only the
		// not-loaded action is listened to, so last() throws if the load answers with any other
		// action.
		Broadcasts broadcasts = new Broadcasts(app, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.Audioplayer_1600540553_adf34493fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		app.startService(PlaylistManager.createLoadIntent(app, "cow.playlist"));
		Intent load = shadowOf(app).getNextStartedService();
		// onHandleIntent runs on the test thread, so the answer is already queued when last()
		// idles the main looper to deliver it.
		Robolectric.buildService(PlaylistManager.class, load).create().get().onHandleIntent(load);
		Intent answer = broadcasts.last();
		broadcasts.unregister();
		String status = answer.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cow.PlaylistManager.extra.STATUS");
		assertEquals("NOT_FOUND", status);
		System.out.println("PlaylistManager answered LOAD of cow.playlist with " + answer.getAction() + ", status " + status);
	}
}
