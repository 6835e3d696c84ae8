package com.obmedor.music;

import android.os.AsyncTask;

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
		// TODO(Audio cache: download, delete, save and load)
		return false;
	}
}
