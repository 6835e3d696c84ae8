package com.obmedor.music;

/** Receives a track's metadata, or null when none could be read. */
interface TrackInfoCallback {
	/**
	 * Callers check for null before reading artist, album or year.
	 */
	void onTrackInfo(TrackMetadata metadata);
}
