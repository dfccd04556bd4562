/*
 * Enumerates the statuses the playlist manager records while loading, expanding and saving a
 * playlist, from running through done, failed or cancelled.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

/**
 * Where the playlist manager is with its work. The names are stored, so renaming one breaks
 * statuses already saved.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
