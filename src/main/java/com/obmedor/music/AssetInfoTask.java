package com.obmedor.music;

final class AssetInfoTask extends ProgressRunnable<android.content.res.AssetFileDescriptor, Object> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
		// TODO(Track info dialog)
		return null;
	}
}
