package com.obmedor.music;

/** Cached items keyed by URL, with their files in the app's external cache. */
final class AudioCacheMap {
	interface MapListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	MapListener mapListener;

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	String getDirectory() {
		// TODO(Audio cache: download, delete, save and load)
		return "";
	}

	String makeTempPath(String uri) {
		// TODO(Audio cache: download, delete, save and load)
		return "";
	}

	void setStatus(String key, CacheItem.Status status) {
		// TODO(Audio cache: download, delete, save and load)
	}

	void setPath(String key, String path) {
		// TODO(Audio cache: download, delete, save and load)
	}

	void setPinned(String key, boolean pinned) {
		// TODO(Audio cache: download, delete, save and load)
	}

	void setProgress(String key, int progress) {
		// TODO(Audio cache: download, delete, save and load)
	}

	CacheItem getItem(String key) {
		// TODO(Audio cache: download, delete, save and load)
		return CacheItem.empty();
	}

	String getPath(String key) {
		// TODO(Audio cache: download, delete, save and load)
		return "";
	}

	boolean hasEntry(String key) {
		// TODO(Audio cache: download, delete, save and load)
		return false;
	}

	boolean isTracked(String key) {
		// TODO(Audio cache: download, delete, save and load)
		return false;
	}

	CacheItem.Status statusOf(String key) {
		// TODO(Audio cache: download, delete, save and load)
		return CacheItem.Status.NONE;
	}

	void mergeFrom(AudioCacheMap other) {
		// TODO(Audio cache: download, delete, save and load)
	}
}
