package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded and pinned at PATH in the map file AUDIO_CACHE_FILENAME,
 * which need not be the service's current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean stopped;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.obmedor.music.extra.KEY");
		String result = "ERROR";
		// Any other action, or an empty or missing filename or key, writes nothing and broadcasts
		// ERROR.
		if ("com.obmedor.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			try {
				// The registered map if there is one, so that a later save of it keeps the change
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					map = AudioCacheMap.read(this, filename);
				}
				if (map == null) {
					// With neither a registered map nor a file, a new map is saved that holds only
					// this item.
					map = new AudioCacheMap(null);
				}
				// setPath also deletes the item's earlier file when its path differs.
				map.setPath(key, intent.getStringExtra("com.obmedor.music.extra.PATH"));
				map.setPinned(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				// When cancelled, the in-memory change stays and only the write is skipped.
				if (stopped) {
					result = "CANCELLED";
				} else {
					map.write(this, filename);
					result = "SAVED";
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// The file is left as it was
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.obmedor.music.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, including FILENAME.
		broadcast.putExtras(intent); // KEY, PATH and the autoplay extras as given
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Stopped before writing: the file is left as it was. */
	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
