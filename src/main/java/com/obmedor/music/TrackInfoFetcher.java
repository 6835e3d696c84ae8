package com.obmedor.music;

final class TrackInfoFetcher {
	private TrackInfoFetcher() {
	}

	/** Receives a live stream's status, or the stream's URL and an error code. */
	interface PlaylistListener {
		void onSuccess(TrackInfo trackinfo);

		void onError(String s, int i);
	}
}
