package com.obmedor.music;

/** A track's artist, album and year, as read from its file. */
final class TrackMetadata {
	/**
	 * All three start null and hold whatever was last set.
	 */
	String artist;
	String album;
	String year;
}
