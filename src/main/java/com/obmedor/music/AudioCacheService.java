package com.obmedor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusNotifier {
	/**
	 * Shared by every instance of the service and keyed by cache file name, so a map registered
	 * here outlives the service that registered it. It is created lazily on the first registerMap
	 * call and stays null until then.
	 */
	private static Map <String, AudioCacheMap> cacheMaps = null;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	private Set<String> pendingDownloads;
	private long lastSavedTime; // when was the cache map last saved
	private long lastUsedTime; // when was any change made to the cache map
	String currentFilename = "";
	private String savingFilename = ""; // which file is being saved
	private String queuedFilename = ""; // which file to load when done saving
	private String loadingFilename = "";
	private StatusListener statusListener;
	/**
	 * Each download that enters the foreground, or that a receiver first hears of as it starts,
	 * adds one to this count. The receivers take one off when a download finishes, is cancelled
	 * or fails, clamp it at 0, and leave the foreground only when it reaches 0.
	 */
	private int activeDownloads; // for managing foreground notification
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Turns the map's delete results into local broadcasts: DELETED on success, ERROR with a
	 * message on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onDeleteResult(String fromUri, String toPath, boolean success) {
			if(success) {
				broadcastDeleted(fromUri, toPath);

			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * AudioCacheMap.EMPTY is treated like null in onCreate and is swapped for a fresh map there.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // should always reference something (even an empty map) but could be null just in case
	/**
	 * Every status change counts as a change to the map, so it advances lastUsedTime and makes
	 * hasUnsavedChanges() true until the next SAVED broadcast. The change is broadcast locally
	 * first, then passed to statusListener if one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastUsedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.obmedor.music.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.obmedor.music.extra.STATUS", status.name());
			intent.putExtra("com.obmedor.music.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			// if we are using a local/external listener, pass it on
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	public AudioCacheService() {
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels are new in API 26 (and not in the support library).
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the EMPTY sentinel, so the listener assignment below always has a
		// real map to attach to.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheStatusListener;
		// Register receivers
		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.obmedor.music.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.obmedor.music.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.obmedor.music.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.obmedor.music.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.obmedor.music.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.obmedor.music.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.obmedor.music.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.obmedor.music.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A new registration starts with no save in progress, so SAVED, CANCELLED and
				// ERROR broadcasts from an earlier run are ignored until the next save.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.obmedor.music.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.obmedor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.obmedor.music.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.obmedor.music.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.obmedor.music.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.obmedor.music.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.obmedor.music.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Callers must send an action. A null intent or action would throw here.
		String action = intent.getAction();
		if(action.equals("com.obmedor.music.AudioCache.action.START")) {
			// no op
		} else if(action.equals("com.obmedor.music.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			// With ONLY_IF_CHANGED the save is skipped unless a change came after the last
			// completed save. Without it the map is saved every time.
			if(!intent.getBooleanExtra("com.obmedor.music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				save(filename);
			}
		} else if(action.equals("com.obmedor.music.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				if(currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			startLoader(filename);
		} else if(action.equals("com.obmedor.music.AudioCache.action.SET_ITEM")) {
			// no op
		} else if(action.equals("com.obmedor.music.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.obmedor.music.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.obmedor.music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmedor.music.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.obmedor.music.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
			deleteCached(uri);
		}
		// The system will not restart this service after killing it; work only resumes when a new
		// command arrives.
		return Service.START_NOT_STICKY;
	}
	/**
	 * Saves under currentFilename only when lastUsedTime is later than lastSavedTime.
	 */
	private void saveCurrent() {
		if(hasUnsavedChanges()){
			startSaver(currentFilename, cacheMap);
		} // else no changes to save
	}

	final void save(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Nothing happens without a non-empty filename and a map. The map is registered under the
	 * filename before the saver starts, so the saver can find it with getMap.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0 && map != null) {
			// Don't restart the same saving process
			if(filename.equals(savingFilename))
				return;
			// Set up the save
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, map);
			saverIntent.putExtra("com.obmedor.music.extra.FILENAME", filename);
			// Start the save
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		} // else we can't do anything without a filename or map to save
	}

	final void startLoader(String filename) {
		if(filename != null && filename.length() > 0) {
			// do not restart the same loading process
			if(filename.equals(loadingFilename))
				return;
			// set up the load
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.obmedor.music.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			// if we were queuing up this file, it is now being loaded
			if(filename.equals(queuedFilename))
				queuedFilename = "";
		} // else we can't do anything without a filename to load from
	}
	/**
	 * A null or empty key is ignored. A null map unregisters the key, and a non-null map replaces
	 * any existing entry.
	 */
	public static void registerMap(String key, AudioCacheMap map) {
		if(key != null && key.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(key, map); // replace if present
				} else {
					cacheMaps.remove(key);
				}
			}
		}
		// else bad filename, we can't do anything
	}
	public static AudioCacheMap getMap(String key) {
		if(key != null && key.length() > 0) {
			if(cacheMaps != null) {
				return cacheMaps.get(key);
			}
		}
		return null;
	}
	/**
	 * When no map is registered for filename, an empty one is registered and loaded in the
	 * background, and cacheMap points at it right away. When a map exists, it takes over this
	 * service's listeners. With fromCache set, the current map's items are merged into it, so
	 * items tracked before the switch are kept.
	 */
	final void selectFile(String filename, boolean fromCache) {
		AudioCacheMap selected = getMap(filename);
		// No cached entry (hash map), so start loading it
		if(selected == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheStatusListener;
			registerMap(filename, cacheMap);
			startLoader(filename);
		} else {
			selected.mapListener = mapListener;
			selected.statusListener = cacheStatusListener;
			if(fromCache && cacheMap != null && selected != cacheMap) {
				// merge the items of the current map into the selected one so they are kept
				selected.mergeFrom(cacheMap);
			}
			cacheMap = selected;
		}
		// Set on both paths, so LOADED broadcasts for this file are accepted by
		// AudioCacheLoaderReceiver.
		currentFilename = filename;
	}
	private boolean hasUnsavedChanges() {
		// Both times come from System.currentTimeMillis. With both at 0 (a fresh instance) this is
		// false until the first status change.
		return lastUsedTime > lastSavedTime;
	}
	/**
	 * Created on first use. The receivers set the field back to null once the set empties, so
	 * isPending has to allow null.
	 */
	private void addPending(String uri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Returns true when the URI is already pending, already cached, or has just been queued.
	 * Returns false for a null or empty URI, a null map, or no connectivity.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Don't redownload what we're already downloading
		if(isPending(uri)) {
			// This is already being processed
			return true;
		}
		// Set up the foreground service (even if we only download from the cache, JIC we don't check properly)
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The count is raised and the service enters the foreground before any check below; the
		// returns that start no download lower it again.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if(cacheMap != null && uri != null && uri.length() > 0) {
			// If we have no reason to redownload a copy already in the cache, just mark it as ready and move on
			if(!overwrite && cacheMap.hasEntry(uri)) {
				// If the entry is present but the file is missing, we'll redownload anyway
				String existingPath = cacheMap.getPath(uri);
				File cachedFile = new File(existingPath);
				if(cachedFile.exists()) {
					cacheMap.setStatus(uri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.obmedor.music.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obmedor.music.extra.FROM_URI", uri);
					intent.putExtra("com.obmedor.music.extra.TO_PATH", existingPath);
					localBroadcastManager.sendBroadcast(intent);
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						stopForeground(true);
					}
					return true;
				}
			}
			// Otherwise, if we can feasibly download it, let's do it
			if(ConnectivityChecker.isAvailable()) {
				// Add placeholder for file path so we can save the map even before downloads complete
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs(); // add the directory if it's missing
				// Make sure to add the temp path and extension
				String temp = cacheMap.makeTempPath(uri);
				cacheMap.setPath(uri, temp);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.obmedor.music.extra.FROM_URI", uri);
				downloaderIntent.putExtra("com.obmedor.music.extra.TO_PATH", cacheMap.getPath(uri));
				downloaderIntent.putExtra("com.obmedor.music.extra.ACCEPT_HEADER", "audio/*"); // be sure it's an audio format
				downloaderIntent.putExtra("com.obmedor.music.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that was current when it started.
				// FileDownloaderReceiver compares this tag to the currentFilename of that moment
				// to decide whose map the download belongs to.
				downloaderIntent.putExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloaderIntent.putExtra("com.obmedor.music.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloaderIntent.putExtra("com.obmedor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// Always false here, since the target is a fresh temp path from makeTempPath. The
				// caller's overwrite flag only decides whether the cached copy is bypassed.
				downloaderIntent.putExtra("com.obmedor.music.extra.OVERWRITE", false);
				// reject text/html responses
				ArrayList<String> warnMimeTypes = new ArrayList<>();
				warnMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.obmedor.music.extra.UNACCEPTABLE_MIME_TYPES", warnMimeTypes);
				startService(downloaderIntent);
				// Also, keep a reference of pending downloads, so we don't try it again
				addPending(uri);
				return true;
			}
		}
		activeDownloads--;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
		return false;
	}
	/** Delete a file from disk only; If it's not on disk, just set status to READY
	pre: uri must be an entry or ignore (avoid deleting files not in the cache) */
	public final boolean deleteCached(final String uri) {
		if(cacheMap != null && uri != null && uri.length() > 0) {
			if(cacheMap.hasEntry(uri)) { // avoid deleting files not in the cache
				final String path = cacheMap.getPath(uri);
				if(path != null && path.length() > 0) {
					File file = new File(path);
					if(file.exists()) {
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if(success) {
									// Unpinned and set to READY, as in the missing-file
									// branch, so status never reports a deleted file as
									// downloaded.
									cacheMap.setPinned(uri, false);
									cacheMap.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						cacheMap.setPinned(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY); // in case it was CORRUPT or something
					}
				}
				return true;
			}
		}
		return false;
	}
	public final CacheItem getItem(String key) {
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// Callers can always dereference the result, even after onDestroy has cleared cacheMap.
		return CacheItem.empty(); // so we don't have to check for null constantly, after the first time
	}
	public final boolean isTracked(String key) {
		if(cacheMap != null) {
			return cacheMap.isTracked(key);
		}
		return false;
	}
	public final boolean hasEntry(String key) {
		if(cacheMap != null) {
			return cacheMap.hasEntry(key);
		}
		return false;
	}
	public final void setPinned(String key, boolean pinned) {
		if(cacheMap != null) {
			cacheMap.setPinned(key, pinned);
		}
	}
	public final void setProgress(String key, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	public final void setStatus(String key, CacheItem.Status status) {
		if(cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	public final String getPath(String key) {
		if(cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}
	@Override
	public void onDestroy() {
		// Unregister broadcast receivers
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save active cache map if it has unsaved changes
		saveCurrent(); // before clearing the map
		// Set active cache map members to null
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
	/** Called when the client unbinds from us (but not necessarily when we die) */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	}
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.FROM_URI", uri);
		intent.putExtra("com.obmedor.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.FROM_URI", uri);
		intent.putExtra("com.obmedor.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.obmedor.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmedor.music.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.obmedor.music.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String intentFilename = intent.getStringExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME");
			// Is it my file? Some downloads belong to a different cache map
			boolean fromThisCacheMap = intentFilename != null && intentFilename.equals(currentFilename);
			if("com.obmedor.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (fromThisCacheMap || cacheMap.isTracked(uri))) {
					String path = intent.getStringExtra("com.obmedor.music.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Marks the URI as pending even when the download was started elsewhere, and
					// counts it then, so the completion handlers below lower the count it raised.
					if(!isPending(uri)) {
						activeDownloads++;
					}
					addPending(uri);
					Intent rebroadcast = new Intent();
					rebroadcast.setAction("com.obmedor.music.AudioCache.broadcast.DOWNLOADING");
					rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					rebroadcast.putExtra("com.obmedor.music.extra.FROM_URI", uri);
					rebroadcast.putExtra("com.obmedor.music.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(rebroadcast);
				}
			}
			if("com.obmedor.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(fromThisCacheMap || cacheMap.isTracked(uri)) {
						String path = intent.getStringExtra("com.obmedor.music.extra.TO_PATH");
						cacheMap.setPinned(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// Perform optional autoplay function
						if(intent.getBooleanExtra("com.obmedor.music.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmedor.music.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) { }
							}
						}
						// Must be read before the URI is removed from pendingDownloads below.
						// Removing it first would make isPending false and leave the foreground
						// count too high.
						boolean keepForeground = (fromThisCacheMap || isPending(uri));
						if(pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						if(keepForeground) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true); // leave the foreground
							} // else other downloads still in the foreground
						}
					}
					// Downloads for another cache map are recorded in that map by the updater
					if(!fromThisCacheMap) {
						String path = intent.getStringExtra("com.obmedor.music.extra.TO_PATH");
						if(intentFilename != null && !intentFilename.isEmpty()) {
							if(uri != null && !uri.isEmpty()) {
								if(path != null && !path.isEmpty()) {
									Intent updaterIntent = new Intent("com.obmedor.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if(intent != null) {
										// Pass along the downloader's extras
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME", intentFilename);
									updaterIntent.putExtra("com.obmedor.music.extra.KEY", uri); // must match the key (URI)
									updaterIntent.putExtra("com.obmedor.music.extra.PATH", path); // downloaded file
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			} else if("com.obmedor.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(fromThisCacheMap || cacheMap.isTracked(uri)) {
						final long downloaded = intent.getLongExtra("com.obmedor.music.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.obmedor.music.extra.TOTAL_BYTES", 0);
						String displayPath = intent.getStringExtra("com.obmedor.music.extra.TO_PATH");
						String fileName = "";
						if(displayPath != null) {
							// Keeps only the last path segment for the notification. For example,
							// "/data/cache/song.mp3" shows as "song.mp3". Backslashes are tried
							// only when no forward slash exists.
							int divider = displayPath.lastIndexOf('/');
							if(divider < 0) {
								divider = displayPath.lastIndexOf('\\');
							}
							if(divider >= 0) {
								fileName = displayPath.substring(divider + 1);
							} else { // just use the whole path, no separators
								fileName = displayPath;
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)downloaded, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if("com.obmedor.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(fromThisCacheMap || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
						// Only downloads this service counted are taken off the foreground count.
						// A tracked URI that never became pending leaves the count alone.
						boolean keepForeground = (fromThisCacheMap || isPending(uri)); // in case it was cancelled without actually starting (tracked, but not pending)
						if(keepForeground) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							} // else other downloads are still showing progress in the foreground
						} // else ignore the untracked download in the background
					}
				}
			} else if("com.obmedor.music.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(fromThisCacheMap || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.obmedor.music.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent rebroadcast = new Intent();
							rebroadcast.setAction("com.obmedor.music.AudioCache.broadcast.ERROR");
							rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As broadcastErrorMessage: the message in ERROR_MESSAGE, the URI in FILE.
							rebroadcast.putExtra("com.obmedor.music.extra.ERROR_MESSAGE", errorMessage);
							rebroadcast.putExtra("com.obmedor.music.extra.FILE", uri);
							localBroadcastManager.sendBroadcast(rebroadcast);
						} else {
							broadcastError();
						}
						boolean keepForeground = (fromThisCacheMap || isPending(uri)); // in case it failed without actually starting (tracked, but not pending)
						if(keepForeground) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							} // else other downloads are still showing progress in the foreground
						} // else ignore the untracked download in the background
					}
				}
			}
		}
	}
	/** removes pending download from queue and broadcasts an update after updater has finished updating the cache map */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obmedor.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.obmedor.music.extra.KEY"); // URI
				if(key != null && key.length() > 0) {
					String displayPath = intent.getStringExtra("com.obmedor.music.extra.PATH");
					if(intent.getBooleanExtra("com.obmedor.music.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmedor.music.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) { } // can't autoplay, just drop it
						}
					}
					// Only a URI this service still has pending lowers the foreground count.
					// DOWNLOADED is broadcast in both branches, so listeners hear about
					// updater-completed downloads too.
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, displayPath);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						} // else other downloads exist
					} else {
						broadcastDownloaded(key, displayPath);
					}
				}
			} else if("com.obmedor.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obmedor.music.extra.KEY"); // URI
				if(key != null && key.length() > 0 && isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					} // else other downloads are still showing!
				}
			} else if("com.obmedor.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obmedor.music.extra.KEY"); // URI
				if(key != null && key.length() > 0 && isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					} // else other downloads are still showing!
				}
			}
		}
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obmedor.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				// Only the save this service started is acknowledged. Stamping lastSavedTime makes
				// hasUnsavedChanges false until the next status change, so saveCurrent does not
				// repeat the save.
				if(filename != null && filename.equals(savingFilename)) {
					// update this to prevent repeating the save
					lastSavedTime = System.currentTimeMillis();
					// rebroadcast
					Intent saved = new Intent();
					saved.setAction("com.obmedor.music.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.obmedor.music.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);
					savingFilename = "";
					// are we waiting for another file to load?
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				// else not the file this service is saving
			} else if("com.obmedor.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// are we waiting for another file to load?
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if("com.obmedor.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// are we waiting for another file to load?
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obmedor.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				// With MERGE_AND_DELETE the loaded file is a separate map to fold into the current
				// one. It is only acted on when it differs from currentFilename and is registered
				// under its own name.
				if(intent.getBooleanExtra("com.obmedor.music.extra.MERGE_AND_DELETE", false)) {
					boolean merged = false;
					if(filename != null && filename.length() > 0) {
						if(!filename.equals(currentFilename)) {
							AudioCacheMap tempMap = AudioCacheService.getMap(filename);
							if(tempMap != null) {
								tempMap.mapListener = mapListener;
								tempMap.statusListener = cacheStatusListener;
								if(tempMap != cacheMap && cacheMap != null) {
									// The current map's items are merged into the loaded map,
									// and the loaded map then becomes current. This keeps
									// items added since the last save.
									tempMap.mergeFrom(cacheMap);
								}
								cacheMap = tempMap;
								// The merged map is registered under currentFilename, so later
								// saves and getMap calls for the current file find it.
								registerMap(currentFilename, cacheMap);
								File tempMapFile = getFileStreamPath(filename);
								String tempPath = tempMapFile.getAbsolutePath();
								// If the temporary map file exists, delete it
								if(tempMapFile.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// not much to do if it doesn't delete
										}
									}).execute(tempPath);
								} // else it's already been deleted
								// Recorded in preferences, so isMarkedNotFound reports the merged
								// file as gone even before the async delete finishes or if it
								// fails.
								markNotFound(AudioCacheService.this, filename); // use master filename, not temp file path
								if(filename != null && filename.length() > 0 && cacheMaps != null) {
									// Unregistered so that getMap no longer returns the merged map
									// under the merged file's name.
									cacheMaps.remove(filename); // unregister the merged map
								}
								merged = true;
							}
						}
					}
					if(merged) { // the temporary map was merged
						// The merge changed the current map, so it is flagged for saving.
						lastUsedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else { // else we just called startLoader on this file
					// A plain load is applied only when it is for the current file. selectFile
					// with fromCache keeps items already tracked before the load finished.
					if(filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
						// keep any cached status objects
						selectFile(filename, true);
						if(filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastUsedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if(filename != null && filename.equals(loadingFilename)) {
						// Loaded and registered for a later selectFile; the next load may run
						loadingFilename = "";
					}
				}
			} else if("com.obmedor.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.obmedor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				if(intent.getBooleanExtra("com.obmedor.music.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if("com.obmedor.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obmedor.music.extra.FILENAME");
				if(!intent.getBooleanExtra("com.obmedor.music.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Stores a boolean under "notfound_" plus the key in private preferences. apply() writes to
	 * disk in the background. A null or empty key is ignored.
	 */
	private static void markNotFound(Context context, String key) {
		if(key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Key must not be null, since length() is called on it. An empty key reads as not marked.
	 */
	static boolean isMarkedNotFound(Context context, String key) {
		if(key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				return prefs.getBoolean("notfound_" + key, false);
			}
		}
		return false;
	}
}
