package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// TODO(Audio cache: download, delete, save and load)
	}
}
