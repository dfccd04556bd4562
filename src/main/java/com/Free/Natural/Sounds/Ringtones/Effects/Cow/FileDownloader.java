/*
 * Handles each start intent in turn on the IntentService worker thread. It announces DOWNLOADING,
 * opens an HTTP connection and rejects a non-200 status or a refused content type. It then streams
 * the body to the file and ends with one of DOWNLOADED, CANCELLED or ERROR. broadcast() is shared
 * with the cache loader and savers, and copies the request's extras onto every reply. onDestroy
 * sets the cancelled flag on the main thread, and it is checked between buffer reads.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH, one download at a time. Every broadcast
 * carries the extras it was started with, so the audio cache gets its AUTOPLAY, AUTOPLAY_INTENT
 * and AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cow.extra.";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * PROGRESS is sent at most this often, so the notification is not flooded with updates.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500L;

	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Sends a local broadcast of the action with the given intent's extras.
	 */
	static void broadcast(Context context, String action, Intent extras) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the extras are copied, so the reply carries the request's own keys under the new
		// action.
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request, so the Accept header must already be set at this
			// point.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// The type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
			String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting at 0 lets the first chunk pass the interval check, so a PROGRESS goes out
			// at once.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					// Example: after a send at time T, a read at T+200 ms sends nothing. A read at
					// T+600 ms sends PROGRESS with every byte received so far.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						// The copy keeps the request's extras and adds the counts without changing
						// the original intent.
						Intent progressIntent = new Intent(intent);
						progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
						progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.PROGRESS", progressIntent);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// A cancelled download leaves a partial file, so the file is deleted before CANCELLED
			// goes out.
			if (cancelled) {
				file.delete();
				broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.CANCELLED", intent);
			} else {
				broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// No partial file is left behind
			file.delete();
			// ERROR_MESSAGE carries text such as HTTP 404 Not Found built above. When the
			// exception has no message, it carries the exception's toString.
			Intent errorIntent = new Intent(intent);
			errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
			broadcast(this, "com.Free.Natural.Sounds.Ringtones.Effects.Cow.FileDownloader.broadcast.ERROR", errorIntent);
		} finally {
			if (connection != null) {
				// Runs on every path (success, cancel or error) and releases the connection.
				connection.disconnect();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A download still running stops at its next read
		cancelled = true;
		super.onDestroy();
	}
}
