/*
 * Holds the playlist that PlaylistManager last reported, in a volatile static so any thread reads
 * the latest one. An expansion simply replaces it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

/**
 * Playback's hold on the playlist that it plays from; the playlist manager hands it each playlist
 * that it loads or expands.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
