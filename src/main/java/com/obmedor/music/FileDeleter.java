/*
 * Deletes one path off the main thread and passes the result of File.delete to an optional
 * callback on the main thread.
 */
package com.obmedor.music;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it went. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false covers a missing file as well as a failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
