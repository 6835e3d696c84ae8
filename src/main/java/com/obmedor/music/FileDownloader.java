/*
 * Downloads URLs to files on a single worker thread, one at a time in the order they arrive.
 * onStartCommand queues a URI unless it is queued already, or marks a queued URI cancelled. On the
 * worker, download sends DOWNLOADING, then fetch streams the body and checks the cancel set
 * between buffer reads. Both sets are guarded by the service's monitor, which the main thread and
 * the worker share.
 */
package com.obmedor.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on its own thread, and takes a CANCEL for a
 * queued or running download at once. Each broadcast carries the extras of the download as given.
 */
public class FileDownloader extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * URIs with a task on the worker, waiting or running; a second start for one of them is
	 * dropped, and its extras go unused.
	 */
	private final Set<String> queued = new HashSet<>();
	/**
	 * Only URIs that are queued get a cancel mark, and it is cleared with them when their task
	 * ends, so a later start for the same URI downloads again.
	 */
	private final Set<String> cancelled = new HashSet<>();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra("com.obmedor.music.extra.FROM_URI");
		synchronized (this) {
			if ("com.obmedor.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// A CANCEL for a URI that is not queued is ignored.
				if (queued.contains(uri)) {
					cancelled.add(uri);
				}
			} else if (uri != null && queued.add(uri)) {
				worker.execute(new Runnable() {
					@Override
					public void run() {
						download(intent, uri);
						synchronized (FileDownloader.this) {
							queued.remove(uri);
							cancelled.remove(uri);
						}
						// stopSelf with this start id stops the service only when no later start
						// has come in, so the tasks still waiting keep it alive.
						stopSelf(startId);
					}
				});
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized boolean isCancelled(String uri) {
		return cancelled.contains(uri);
	}

	private void download(Intent intent, String uri) {
		File file = new File(intent.getStringExtra("com.obmedor.music.extra.TO_PATH"));
		String result;
		String message = null;
		// When it is cancelled while still waiting, there is no DOWNLOADING broadcast and no
		// connection.
		if (isCancelled(uri)) {
			result = "CANCELLED";
		} else {
			send(broadcast(intent, "DOWNLOADING"));
			try {
				result = fetch(intent, uri, file);
			} catch (IOException e) {
				result = "ERROR";
				message = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}
		// The final broadcast is DOWNLOADED, CANCELLED or ERROR; the message is null except on
		// error, and it replaces any ERROR_MESSAGE among the given extras.
		send(broadcast(intent, result).putExtra("com.obmedor.music.extra.ERROR_MESSAGE", message));
	}

	/** DOWNLOADED or CANCELLED; a part-written file is deleted unless the download completes. */
	private String fetch(Intent intent, String uri, File file) throws IOException {
		// Without OVERWRITE, an existing file is an error thrown before the try below, so that
		// file is kept.
		if (file.exists() && !intent.getBooleanExtra("com.obmedor.music.extra.OVERWRITE", false)) {
			throw new IOException(file.getPath() + " exists already");
		}
		URLConnection connection = new URL(uri).openConnection();
		String accept = intent.getStringExtra("com.obmedor.music.extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			if (http.getResponseCode() >= 400) {
				throw new IOException(uri + ": HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
			}
		}
		String type = connection.getContentType();
		List<String> refused = intent.getStringArrayListExtra("com.obmedor.music.extra.UNACCEPTABLE_MIME_TYPES");
		// Only the bare media type is compared, e.g. "Text/HTML; charset=utf-8" becomes
		// "text/html", so the refused entries must be lower case to match.
		if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
			throw new IOException(uri + " is " + type + ", not a file to keep");
		}
		// An unknown length of -1 is sent as a total of 0.
		long total = Math.max(connection.getContentLengthLong(), 0);
		long done = 0;
		long next = 0;
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) >= 0; ) {
				if (isCancelled(uri)) {
					// Returning here leaves complete false, so the finally deletes the partial
					// file.
					return "CANCELLED";
				}
				out.write(buffer, 0, count);
				done += count;
				// Progress at most twice a second
				if (SystemClock.elapsedRealtime() >= next) {
					next = SystemClock.elapsedRealtime() + 500;
					send(broadcast(intent, "PROGRESS").putExtra("com.obmedor.music.extra.PROGRESS_BYTES", done)
							.putExtra("com.obmedor.music.extra.TOTAL_BYTES", total));
				}
			}
			complete = true;
		} finally {
			if (!complete) {
				file.delete();
			}
		}
		return "DOWNLOADED";
	}

	/** A broadcast of the download's state, with the download's extras. */
	private static Intent broadcast(Intent download, String state) {
		return new Intent("com.obmedor.music.FileDownloader.broadcast." + state)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(download);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
