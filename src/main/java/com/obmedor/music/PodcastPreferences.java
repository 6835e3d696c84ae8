/*
 * Reads how podcasts stream from the app's private preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.obmedor.music;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static StreamType streamType(Context context) {
		return StreamType.valueOf(context.getSharedPreferences("com.obmedor.music.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("STREAM_TYPE", StreamType.STREAM.name()));
	}
}
