package com.obmedor.music;

import android.text.Html;

/** A live stream's status. */
final class TrackInfo {
	/**
	 * Every empty() call returns this one instance: all counts zero and the song empty.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String song = "";

	static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * The status that a Shoutcast status page (7.html) gives: its body holds current listeners,
	 * stream up, peak listeners, max listeners, unique listeners, bitrate and the song title, which
	 * may hold commas. Null for any other page.
	 */
	static TrackInfo of(String page) {
		// Html.fromHtml drops the page's tags. The limit of 7 keeps the song's commas in the last
		// value, so "5,1,9,100,4,128,A, B" gives the song "A, B".
		String[] values = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.online = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.song = values[6].trim();
		return info;
	}

	String description() {
		return song;
	}
}
