/*
 * Runs the deletions on an AsyncTask background thread. It delivers the combined result to the
 * callback on the main thread in onPostExecute.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onDeleteComplete(boolean success);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already absent counts as done. One failure makes the result false,
			// yet the non-short-circuit &= still tries every path.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteComplete(success);
	}
}
