package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// TODO(Audio cache: download, delete, save and load)
	}
}
