/*
 * Single-method callback that is handed a string key together with a CacheItem status.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

public interface StatusListener {
	void onStatusChange(String key, CacheItem.Status status);
}
