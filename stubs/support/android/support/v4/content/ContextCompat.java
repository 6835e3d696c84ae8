package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the support library's ContextCompat, over the platform's own calls. */
public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(Context context, Intent intent) {
		// Needs API 26, unlike library.
		context.startForegroundService(intent);
	}
}
