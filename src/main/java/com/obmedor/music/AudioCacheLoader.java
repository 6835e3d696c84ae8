/*
 * Loads a saved cache map on the service's worker thread and registers it with the audio cache
 * service under its file name. It then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as the
 * suffix of a local broadcast action, passing on FILENAME and MERGE_AND_DELETE.
 */
package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Reads the map file FILENAME from app-private storage and registers the map under that name. */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
		// Stays ERROR when reading throws.
		String result = "ERROR";
		try {
			// A missing FILENAME extra is reported the same way as a missing file.
			AudioCacheMap map = filename != null ? AudioCacheMap.read(this, filename) : null;
			if (map == null) {
				result = "FILE_NOT_FOUND";
			} else if (stopped) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(filename, map);
				result = "LOADED";
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// An unreadable file loads nothing
		}
		Intent broadcast = new Intent("com.obmedor.music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obmedor.music.extra.FILENAME", filename);
		broadcast.putExtra("com.obmedor.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.obmedor.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Stopped while loading: the map read is dropped. */
	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
