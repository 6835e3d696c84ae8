package com.obmedor.music;

/** A live stream's status. */
final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	static TrackInfo empty() {
		return EMPTY;
	}

	String description() {
		// TODO(Track info dialog)
		return "";
	}
}
