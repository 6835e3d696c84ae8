package com.obmedor.music;

final class TrackInfoFetcher {
	/**
	 * Never instantiated; the class only carries the listener type.
	 */
	private TrackInfoFetcher() {
	}

	/** Receives a live stream's status, or the stream's URL and an error code. */
	interface TrackInfoListener {
		void onSuccess(TrackInfo trackInfo);

		void onError(String url, int errorCode);
	}
}
