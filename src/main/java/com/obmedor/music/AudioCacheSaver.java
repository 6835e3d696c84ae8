package com.obmedor.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Writes the map registered under FILENAME to that app-private file, as the loader reads it. */
public class AudioCacheSaver extends IntentService {
	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The notification is shown before any work, for the whole time the write runs.
		startForeground(R.id.audio_cache_save_notification, notification(this));
		String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		// A stop before this point skips the write. When no map is registered under the name, the
		// result stays ERROR.
		if (stopped) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// The file is left as it was
			}
		}
		// The notification is removed before the result is broadcast.
		stopForeground(true);
		Intent broadcast = new Intent("com.obmedor.music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obmedor.music.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Stopped before writing: the file is left as it was. */
	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/** What a service that writes the cache map shows while it is in the foreground. */
	static Notification notification(Context context) {
		// The "audio_cache" channel must already exist for the notification to show on platforms
		// that use channels.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build();
	}
}
