/*
 * Keeps the URL-to-item index as an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the end and iteration starts at the least recently used one. Setters create an empty
 * item on first use through item(). Each put runs removeEldestEntry, which evicts at most one
 * unpinned entry and deletes its file. Listeners are transient, so a map returned by read() has
 * none until the caller sets them.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: each cached URL with its item, least recently used first. Past its capacity
 * the least recently used item that is not pinned is dropped and its file deleted. It is written
 * to and read from the cache files as it is, without its listeners.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
	public interface FileRemovalListener {
		void onFileRemoved(String key, String path, boolean success);
	}

	/**
	 * Shared fallback index sized by AudioCacheService.defaultCacheSize(). It has no delete
	 * listener, so its evictions delete files without telling anyone.
	 */
	static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

	transient FileRemovalListener deleteListener;
	transient StatusListener statusListener;
	private final int capacity;

	public AudioCacheMap(int capacity, FileRemovalListener deleteListener) {
		// The third argument true selects access order rather than insertion order, and the
		// eviction below depends on it.
		super(16, 0.75f, true);
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
		// Evicts only while size exceeds capacity, and at most one entry per put: the first
		// unpinned one in access order. If every entry is pinned, nothing goes and the map grows
		// past capacity. Example: capacity 2, with A (pinned), B and C inserted in that order.
		// Putting C makes the size 3, A is skipped and B is removed.
		if (size() > capacity) {
			Iterator<Map.Entry<String, CacheItem>> iterator = entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, CacheItem> entry = iterator.next();
				if (!entry.getValue().pinned) {
					// Removing through the iterator is the only way to drop an entry during
					// iteration without a ConcurrentModificationException.
					iterator.remove();
					File file = new File(entry.getValue().path);
					// The listener hears only of files that existed, along with the result of the
					// delete itself.
					if (file.exists()) {
						boolean success = file.delete();
						if (deleteListener != null) {
							deleteListener.onFileRemoved(entry.getKey(), file.getPath(), success);
						}
					}
					break;
				}
			}
		}
		// The map removed what it had to itself
		return false;
	}

	/**
	 * Takes in every item of the other cache; where both have a key, the other's item wins.
	 */
	void merge(AudioCacheMap other) {
		putAll(other);
	}

	boolean contains(String key) {
		return containsKey(key);
	}

	/**
	 * True when the key has an item with a file path.
	 */
	boolean exists(String key) {
		// An unknown key gives the empty path, so the answer is false rather than a
		// NullPointerException.
		return getFilePath(key).length() > 0;
	}

	CacheItem getItem(String key) {
		return get(key);
	}

	void put(String key, String path) {
		item(key).path = path;
	}

	/**
	 * The same URL always gets the same file, named after the URL's last path segment.
	 */
	String createFileName(String key) {
		// The hex hash keeps apart the files of different URLs whose last segments match, such as
		// two URLs ending in sound.mp3. Two URLs with equal hashCode and equal segment would share
		// a file.
		String name = Integer.toHexString(key.hashCode());
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null) {
			name += "_" + segment;
		}
		return new File(getCachePath(), name).getAbsolutePath();
	}

	String getFilePath(String key) {
		CacheItem item = get(key);
		return (item == null) ? "" : item.path;
	}

	String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The folder "audio" in java.io.tmpdir, which Android sets to the app's own cache folder.
	 */
	String getCachePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChange(key, status);
		}
	}

	void setPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Gets the key's item, adding an empty one when the cache has none yet.
	 */
	private CacheItem item(String key) {
		CacheItem item = get(key);
		if (item == null) {
			item = CacheItem.empty();
			// This put goes through removeEldestEntry, so creating an item can evict another one.
			put(key, item);
		}
		return item;
	}

	/**
	 * Reads a cache file that write made; anything else is an IOException.
	 */
	static AudioCacheMap read(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (AudioCacheMap) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	void write(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
	}
}
