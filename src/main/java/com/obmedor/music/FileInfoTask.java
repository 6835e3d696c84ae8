/*
 * Reads the artist, album and year of a local path or URL in the background, then hands the
 * result, null when nothing was readable, to the callback on the main thread.
 */
package com.obmedor.music;

import java.util.HashMap;

final class FileInfoTask extends InfoTask<String, Object> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		String source = params[0];
		return metadata(retriever -> {
			// A source containing "://" is set with an empty header map; a plain path uses the
			// one-argument form.
			if (source.contains("://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
		});
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackMetadata) result);
	}
}
