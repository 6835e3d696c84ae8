package com.obmedor.music;

final class FileInfoTask extends ProgressRunnable<String, Object> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		// TODO(Track info dialog)
		return null;
	}
}
