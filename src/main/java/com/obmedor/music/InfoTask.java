package com.obmedor.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The cancellable base of the track info lookups. Each looks up in the background and passes its
 * result on in onPostExecute, on the main thread; once cancel(true) is called, by the progress
 * dialog or when the screen goes, nothing is passed on.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The artist, album and year of the source that the retriever is given; null if none could be read. */
	static TrackMetadata metadata(Consumer<MediaMetadataRetriever> source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.accept(retriever);
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A source with none of the three tags gives null, the same as an unreadable one.
			return metadata.artist != null || metadata.album != null || metadata.year != null ? metadata : null;
		} catch (RuntimeException e) {
			// An unreadable source
			return null;
		} finally {
			try {
				// Runs on every path, including after setDataSource has failed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
