package com.obmedor.music;

final class UrlInfoTask extends ProgressRunnable<String, Object> {
	private final TrackInfoFetcher.PlaylistListener callback;

	UrlInfoTask(TrackInfoFetcher.PlaylistListener callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		// TODO(Track info dialog)
		return null;
	}
}
