/*
 * Keeps an in-memory SQLite table of audio rows and answers provider calls from it. Insert adds a
 * row and returns the given URI with the new id appended. Query reads either one row by that id or
 * rows by a selection. getType and openFile read the row's mime_type and _data columns through
 * that same query. Update is refused, and delete applies the selection whatever the URI.
 */
package com.obmedor.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks: a table
 * of the audio files that apps register, each row's type and file by its URI.
 */
public class MediaStandIn extends ContentProvider {
	/**
	 * A null path gives an in-memory database, so its rows last only as long as this provider
	 * object.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	@Override
	public boolean onCreate() {
		// Only _id is typed, so rows may leave any other column unset.
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, title, mime_type, _size, artist, is_ringtone, is_notification, is_alarm, is_music)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A URI of four path segments, such as external/audio/media/1 from insert, names one row.
		// Its last segment becomes the id, and the caller's selection and args are dropped.
		boolean row = uri.getPathSegments().size() == 4;
		return db.query("audio", projection, row ? "_id = ?" : selection,
				row ? new String[] { String.valueOf(ContentUris.parseId(uri)) } : args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new _id from db.insert becomes the last segment, so the first row in an empty table
		// is .../media/1.
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("audio", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return column(uri, "mime_type");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.parseMode(mode));
	}

	private String column(Uri uri, String name) {
		// Going through query lets a row URI select by its id, and try-with-resources closes the
		// cursor.
		try (Cursor row = query(uri, new String[] { name }, null, null, null)) {
			// Null when no row matches.
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}
}
