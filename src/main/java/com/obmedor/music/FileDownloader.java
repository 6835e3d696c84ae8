package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// TODO(Audio cache: download, delete, save and load)
	}
}
