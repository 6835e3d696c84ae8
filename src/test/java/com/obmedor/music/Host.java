package com.obmedor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric, as Android would do it: one instance of each service, created
 * when it is first started or bound; started intents handed to it; background work waited for.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private final AtomicInteger running = new AtomicInteger();
	private int startId;

	Host() {
		// Each run is a new process: the app's static state starts empty.
		clear(android.support.v4.content.LocalBroadcastManager.class, "instance");
		Audio545596_PlaylistManager.setCurrentPlaylist(null);
		clear(AudioCacheService.class, "cacheMaps");
		// Shared storage is mounted, as on a phone (Robolectric has it removed)
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		final ExecutorService pool = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// Each data source plays for two seconds, as long as the sample assets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
		bindable(AudioService.class, "com.obmedor.music.audio.action.START", "com.obmedor.music.audio.action.PLAY");
		bindable(AudioCacheService.class, (String) null);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Hands the service's binder to each binding by the intents with these actions. */
	private void bindable(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
	}

	/** Starts the app from the manifest's launcher intent and lets it settle. */
	ActivityController<Audio545596> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio545596> controller = Robolectric.buildActivity(Audio545596.class, intent).setup();
		pump();
		return controller;
	}

	/** Runs the main thread, started services and background work until all are quiet. */
	void pump() {
		for (int quiet = 0; quiet < 2; ) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || running.get() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// Robolectric lists bindings as starts too; the audio cache's binding (no action) starts nothing
				if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
					continue;
				}
				try {
					Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					service.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					shadowOf(workerLooper((IntentService) service)).idle();
				}
			}
			while (running.get() > 0) {
				Thread.yield();
			}
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Lets the app's clock run on, with everything else settling as it goes. */
	void runFor(int millis) {
		for (int step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
			pump();
		}
	}

	static void clear(Class<?> type, String staticField) {
		try {
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
