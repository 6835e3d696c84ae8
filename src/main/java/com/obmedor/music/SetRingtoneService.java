/*
 * Takes an item, its asset folder and a sound type from the intent, then copies the audio into the
 * public folder for that type, registers the copy in MediaStore and sets it as the system default.
 * The steps must run in this order: register reads the copied file's length, and setting the
 * default needs the URI of the inserted row. The outcome is sent as a local broadcast whose action
 * is the class prefix followed by RINGTONE_SET or ERROR; any IOException or RuntimeException along
 * the way yields ERROR.
 */
package com.obmedor.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Copies a track into the system's sounds and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
	/**
	 * The extra keys and the result actions share this prefix, so a receiver listens for PREFIX +
	 * "RINGTONE_SET" or PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.obmedor.music.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent without a type is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step succeeds and the system reads the new URI back as the
		// default.
		String result = "ERROR";
		try {
			File file = copy(item, folder, type);
			Uri uri = register(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// The setting is skipped, not refused, when the system can't read the row's type.
			if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// Reported below as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
	}

	/** Copies the item's audio (an asset of the folder, a file or a download) into the type's external folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm types get their own folders; every other type goes to the
		// ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy is named after the last segment of the item's URL, so an earlier copy with the
		// same name is overwritten.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				Uri.parse(item.url).getLastPathSegment());
		// If the folder cannot be made, the failure surfaces when the FileOutputStream below
		// opens.
		target.getParentFile().mkdirs();
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isUrl()) {
			connection = (HttpURLConnection) new URL(item.url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Disconnects here because this path throws before the try whose finally would
				// disconnect.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.url);
			}
			in = connection.getInputStream();
		} else if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else {
			in = new FileInputStream(item.url);
		}
		// Taking the already opened stream into the try-with-resources closes it even when
		// creating the target or writing fails.
		try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = source.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return target;
	}

	/** Adds the copy to MediaStore as a sound of the type, in place of any row for the same path. */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		// The MIME type is guessed from the file extension alone.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For ringtone, notification and alarm, exactly one of these three flags is true, and the
		// row is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// Deleting rows with the same path first keeps repeated runs for one file from leaving
		// several rows.
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A refused insert becomes an IOException, so the caller reports ERROR.
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}
		return uri;
	}
}
