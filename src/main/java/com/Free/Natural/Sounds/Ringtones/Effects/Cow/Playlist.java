/*
 * Holds a playlist's details and track list, plus two helpers that produce one. PlaylistFile reads
 * and writes the JSON form in the app's private files. PlaylistBuilder assembles a playlist from
 * parallel arrays. Both keep a volatile state that another thread may set to CANCELLED, and they
 * check it only at fixed points, so cancelling takes effect at the next check. A Playlist is made
 * from a builder or from a PlaylistFile whose json was filled by load.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of sounds: its details and its tracks.
 */
public class Playlist {

	/**
	 * One sound of a playlist.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist as it is stored in a file of the app's files: JSON, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileStatus {
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		volatile FileStatus state = FileStatus.PENDING;
		long timestamp;
		private JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			try {
				// Null values are left out of the JSON, since put with a null value removes the
				// key. Loading reads them back as null through optString's fallback.
				json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("subtitle", playlist.subtitle).put("artwork", playlist.artwork)
						.put("category", playlist.category).put("tags", playlist.tags);
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json.put("tracks", tracks);
			} catch (JSONException e) {
				// Only a null name throws, and every name here is given
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Throws FileNotFoundException for a missing file; a file that is not a playlist leaves the
		 * state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileStatus.RUNNING;
			// A missing file has length 0 here, and openFileInput then throws the
			// FileNotFoundException that the caller reports as NOT_FOUND. readFully throws
			// EOFException if the file turns out shorter than the array.
			byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
			DataInputStream in = new DataInputStream(context.openFileInput(filename));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			// Cancellation is checked only here, between reading and parsing, and returns with the
			// state left CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(data, "UTF-8"));
				// A file without a numeric timestamp also ends FAILED, because getLong throws
				// JSONException.
				timestamp = json.getLong("timestamp");
				state = FileStatus.FINISHED;
			} catch (JSONException e) {
				state = FileStatus.FAILED;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = FileStatus.RUNNING;
			// The save time is stored inside the JSON itself, so load can read the file's age back
			// from it.
			timestamp = System.currentTimeMillis();
			try {
				json.put("timestamp", timestamp);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = FileStatus.FINISHED;
		}

		boolean isCancelled() {
			return state == FileStatus.CANCELLED;
		}
	}

	/**
	 * Puts a playlist together track by track; cancel() from another thread stops build().
	 */
	public static class PlaylistBuilder {
		public enum BuilderStatus {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		volatile BuilderStatus state = BuilderStatus.PENDING;
		final String id;
		final String title;
		String subtitle;
		String artwork;
		String category;
		String tags;
		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each index of the four arrays, which have one length.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Runs to the length of files. A shorter titles, descriptions or trackTypes array
			// throws ArrayIndexOutOfBoundsException, and any extra entries in a longer one are
			// ignored.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		Playlist build() {
			// Checked both before and after construction, so a cancel that lands while the
			// Playlist is being made still yields null.
			if (isCancelled()) {
				return null;
			}
			state = BuilderStatus.RUNNING;
			Playlist playlist = new Playlist(this);
			if (isCancelled()) {
				return null;
			}
			state = BuilderStatus.FINISHED;
			return playlist;
		}

		void cancel() {
			state = BuilderStatus.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderStatus.CANCELLED;
		}
	}

	public final String id;
	public final String title;
	public final String subtitle;
	public final String artwork;
	public final String category;
	public final String tags;
	public final List<Track> tracks = new ArrayList<Track>();

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		subtitle = builder.subtitle;
		artwork = builder.artwork;
		category = builder.category;
		tags = builder.tags;
		// The builder's list is copied, so later addTracks calls on that builder leave this
		// playlist unchanged.
		tracks.addAll(builder.tracks);
	}

	/**
	 * The playlist of a loaded file.
	 */
	Playlist(PlaylistFile file, Context context) {
		// Reads the json that load parsed, so load must have finished first.
		JSONObject json = file.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		subtitle = json.optString("subtitle", null);
		artwork = json.optString("artwork", null);
		category = json.optString("category", null);
		tags = json.optString("tags", null);
		JSONArray array = json.optJSONArray("tracks");
		// Missing keys become null fields, and a missing tracks array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file", null), track.optString("title", null),
					track.optString("description", null), track.optString("type", null)));
		}
	}
}
