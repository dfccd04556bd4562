/*
 * Serializable because AudioCacheMap writes its items with object streams. Changing the fields can
 * make existing cache files unreadable by read().
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import java.io.Serializable;

/**
 * One cached URL: where its file is, how far its download got, and whether the cache may drop it.
 */
public class CacheItem implements Serializable {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path;
	/**
	 * New items start READY, with progress 0 and not pinned.
	 */
	Status status = Status.READY;
	int progress;
	/**
	 * A pinned item is never dropped to make room in the cache.
	 */
	boolean pinned;

	CacheItem(String path) {
		this.path = path;
	}

	/**
	 * An item with no file, as given when there is no cache to ask.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
