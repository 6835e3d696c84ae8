package com.obmedor.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Cached items keyed by URL, with their files in the app's external cache. */
final class AudioCacheMap {
	interface MapListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	MapListener mapListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/** The folder audio in the app's external cache, the place Context.getExternalCacheDir names. */
	String getDirectory() {
		// The path is built from this class's package name, not from a Context.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** The URL's file name in the directory, numbered when a file or another item has it already. */
	synchronized String makeTempPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// "a b.mp3" becomes "a_b.mp3", and on clashes "a_b-1.mp3", then "a_b-2.mp3". Because a
		// leading dot is not taken as an extension, ".x" gives ".x-1".
		name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The URL's own item is no clash, but a file already on disk always is.
		for (int n = 1; file.exists() || isTaken(file.getPath(), uri); n++) {
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getPath();
	}

	private boolean isTaken(String path, String uri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/** The item of a URL, added when the map has none. */
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		// A null key is never stored, so every setter does nothing for it.
		if (item == null && key != null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void setStatus(String key, CacheItem.Status status) {
		StatusListener listener;
		// The listener is read under the lock but called outside it, so it may call back into the
		// map. An unchanged status notifies nobody.
		synchronized (this) {
			CacheItem item = track(key);
			if (item == null || item.status == status) {
				return;
			}
			item.status = status;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/** A path that replaces another takes the place of its file: that file is deleted. */
	void setPath(final String key, String path) {
		final String old;
		synchronized (this) {
			CacheItem item = track(key);
			if (item == null) {
				return;
			}
			old = item.path;
			// A null path is stored as empty, which hasEntry reads as no file.
			item.path = path != null ? path : "";
		}
		// The old file is deleted off this thread, and only when it differs from the new path and
		// still exists. mapListener is read when the result arrives.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					MapListener listener = mapListener;
					if (listener != null) {
						listener.onDeleteResult(key, old, success);
					}
				}
			}).execute(old);
		}
	}

	synchronized void setPinned(String key, boolean pinned) {
		CacheItem item = track(key);
		if (item != null) {
			item.pinned = pinned;
		}
	}

	synchronized void setProgress(String key, int progress) {
		CacheItem item = track(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// For an unknown key this is a fresh item, and changes to it are not kept.
		return item != null ? item : CacheItem.empty();
	}

	/** The file of a URL; a key that is no URL of the map is a path already, and stands for itself. */
	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// For example, getPath("/sdcard/a.mp3") returns the same string when that is no key of the
		// map.
		return item != null ? item.path : key;
	}

	/** Whether the URL has a file in the cache, or is to get one. */
	synchronized boolean hasEntry(String key) {
		return getItem(key).path.length() > 0;
	}

	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem.Status statusOf(String key) {
		return getItem(key).status;
	}

	/** Takes in copies of the other map's items; for a URL in both, the other's item wins. */
	void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// Items are copied under the other map's lock and added under this one, never holding
		// both. The two maps then share no CacheItem.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem copy = new CacheItem();
				copy.status = item.status;
				copy.path = item.path;
				copy.pinned = item.pinned;
				copy.progress = item.progress;
				copies.put(entry.getKey(), copy);
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/** Saves the map to an app-private file: a JSON object of the items by URL. */
	void write(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// The JSON is built under the lock, and the file is written after the lock is released.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("path", item.path)
						.put("pinned", item.pinned).put("progress", item.progress));
			}
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A map as write saved it, or null when the file is missing. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return null;
		}
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// A map read from file has no listeners.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// A missing field throws JSONException, and an unknown status name throws
			// IllegalArgumentException. The services catch both.
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.path = entry.getString("path");
			item.pinned = entry.getBoolean("pinned");
			item.progress = entry.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
