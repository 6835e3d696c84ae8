package com.obmedor.music;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every interval while running is set. */
final class BlinkTimer {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	volatile boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				// Clearing running ends the loop at the next tick. Restarting it needs the
				// runnable posted again.
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
