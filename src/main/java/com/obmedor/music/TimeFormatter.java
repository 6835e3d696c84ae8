package com.obmedor.music;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss"; a negative time reads 0:00. */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		// 125000 ms is 125 s, shown as 2:05; minutes may run past 59.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
