/*
 * Reads track metadata from an asset's file descriptor on a background thread through the
 * inherited metadata helper, then hands the result, or null when an IOException ends the read, to
 * the callback.
 */
package com.obmedor.music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

final class AssetInfoTask extends InfoTask<AssetFileDescriptor, Object> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is used, and it is closed once metadata returns.
		try (AssetFileDescriptor afd = params[0]) {
			return metadata(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackMetadata) result);
	}
}
