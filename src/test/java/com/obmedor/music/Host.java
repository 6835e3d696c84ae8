package com.obmedor.music;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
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
	/**
	 * Counts AsyncTask commands queued or running on the pool; pump waits until this is zero.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private int startId;

	Host() {
		// Each run is a new process: the app's static state starts empty.
		clear(android.support.v4.content.LocalBroadcastManager.class, "instance");
		Audio545596_PlaylistManager.setCurrentPlaylist(null);
		clear(AudioCacheService.class, "cacheMaps");
		// A cached pool adds a thread whenever none is free, so a long task such as a download
		// never holds up the others.
		final ExecutorService pool = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			// Counted before it is handed to the pool, so pump never sees zero between submit and
			// start.
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// Each data source plays for six seconds, as long as the sample tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 50));
		bindable(AudioService.class, "com.obmedor.music.audio.action.START", "com.obmedor.music.audio.action.PLAY");
		// The cast passes one null action, a binding intent with no action, rather than a null
		// array.
		bindable(AudioCacheService.class, (String) null);
		// As on a phone: storage mounted and granted, system settings writable, a media provider
		// (Robolectric has storage removed and no media provider).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		sampleMetadata();
	}

	/**
	 * The sample assets' tags, as MediaMetadataRetriever would read them. A descriptor is known by
	 * its offset in the package, where each asset has its own.
	 */
	private void sampleMetadata() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		tags("morning_tone.wav", "Obmedor Tones", "Daybreak", "2021");
		tags("evening_tone.wav", "Obmedor Tones", "Nightfall", "2022");
	}

	private void tags(String asset, String artist, String album, String year) {
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio545596/playlist_987343_850642_545596/" + asset)) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// One instance per class, created on first use; later starts and bindings reach the same
		// object.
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
			// onBind runs here once per action, before any test binds.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
	}

	/** Starts the app from the manifest's launcher intent and lets it settle. */
	ActivityController<Audio545596> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<Audio545596> controller = Robolectric.buildActivity(Audio545596.class, intent).setup();
		pump();
		return controller;
	}

	/** Runs the main thread, started services and background work until all are quiet. */
	void pump() {
		// Two quiet rounds in a row are needed, because work done in one round may post more that
		// only shows in the next.
		for (int quiet = 0; quiet < 2; ) {
			// Taken before idling, so work that this round's idle runs still counts as busy.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || running.get() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			// Every start handed over may post more work, so it marks the round busy.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// Robolectric lists bindings as starts too; the audio cache's binding (no action) starts nothing
				if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
					continue;
				}
				try {
					Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					// Start ids rise by one per start, as Android gives them.
					service.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					// An IntentService handles its intents on its own worker looper, which must be
					// idled apart from the main one.
					shadowOf(workerLooper((IntentService) service)).idle();
				}
			}
			// pump returns only after every pooled task has finished; a task that never ends keeps
			// it here.
			while (running.get() > 0) {
				Thread.yield();
			}
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Lets the app's clock run on, with everything else settling as it goes. */
	void runFor(int millis) {
		// Steps of 100 ms, pumping before each: runFor(250) idles the clock 100, 100, then 50 ms.
		for (int step = 0; step < millis; step += 100) {
			pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
		}
		// Settles what the clock's last step set going.
		pump();
	}

	/** A row of the screen's list. */
	static View row(Audio545596 screen, int position) {
		// The position is a child index, so only rows laid out on screen count.
		return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(position);
	}

	/**
	 * The device and the system's screens, for setting sounds; allow-write-settings: the user allows it
	 * on the settings screen and goes back; no-storage-permission: refused once, so the app explains first.
	 */
	void device(String state, Activity activity) {
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		switch (state) {
			case "no-storage": ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); break;
			case "no-phone": shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE); break;
			case "no-write-settings": writeSettings(AppOpsManager.MODE_ERRORED); break;
			case "no-storage-permission":
				shadowOf(app).denyPermissions(storage);
				shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
				break;
			case "allow-write-settings":
				writeSettings(AppOpsManager.MODE_ALLOWED);
				// The settings screen, started for a result, comes back as cancelled, as it does
				// when the user returns from it.
				shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
				break;
			case "allow-storage":
				shadowOf(app).grantPermissions(storage);
				// Answers the last permission request with its own request code.
				activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
						new String[] { storage }, new int[] { PackageManager.PERMISSION_GRANTED });
				break;
			default: throw new IllegalArgumentException(state);
		}
		pump();
	}

	/** A sound setting: its URI, and the MediaStore row that it names with the size of that row's file. */
	String sound(String setting) {
		String uri = Settings.System.getString(app.getContentResolver(), setting);
		if (uri == null) {
			return null;
		}
		try (Cursor row = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
			row.moveToFirst();
			File file = new File(row.getString(row.getColumnIndex("_data")));
			// For example, "<uri> Ringtones/bell.wav (1200 bytes) Bell, ringtone, alarm" for a row
			// flagged as ringtone and alarm.
			String sound = uri + " " + file.getParentFile().getName() + "/" + file.getName() + " (" + file.length() + " bytes) " + row.getString(row.getColumnIndex("title"));
			for (String type : new String[] { "ringtone", "notification", "alarm" }) {
				sound += row.getInt(row.getColumnIndex("is_" + type)) > 0 ? ", " + type : "";
			}
			return sound;
		}
	}

	/** The settings screen's switch that lets the app write system settings. */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	static void clear(Class<?> type, String staticField) {
		try {
			// A missing field throws IllegalStateException, so a renamed field fails the run
			// instead of leaving state behind.
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			// IntentService keeps its worker looper in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Managed dialogs as Android keeps them, where Robolectric keeps its own: prepared each time they
	 * are shown, dismissed when removed, saved and restored with the activity. robolectric.properties
	 * names it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Goes to Activity's own showDialog, past this shadow, so the real managed-dialog code
			// runs.
			return reflector(Direct.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Direct.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Direct.class, activity).removeDialog(id);
		}

		/**
		 * direct = true makes calls reach Activity's real methods instead of coming back into this
		 * shadow.
		 */
		@ForType(value = Activity.class, direct = true)
		interface Direct {
			boolean showDialog(int id, Bundle args);

			void dismissDialog(int id);

			void removeDialog(int id);
		}
	}
}
