package com.obmedor.music;

/** The cache's record of one URL. */
final class CacheItem {
	enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	Status status = Status.NONE;
	String path = "";
	boolean pinned;
	int progress;

	/** A fresh item of no URL, for callers that must not get null. */
	static CacheItem empty() {
		// Each call gives a new item, so changes never reach a shared one.
		return new CacheItem();
	}
}
