package com.obmedor.music;

import android.app.IntentService;
import android.content.Intent;

/** Copies a track into the system's sounds and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// TODO(Set as ringtone, notification sound or alarm sound)
	}
}
