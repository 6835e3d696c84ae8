package com.obmedor.music;

/** The cache's record of one URL. */
final class CacheItem {
	enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	Status status = Status.NONE;
	String path = "";
	boolean pinned;
	int progress;

	static CacheItem empty() {
		// TODO(Audio cache: download, delete, save and load)
		return new CacheItem();
	}
}
