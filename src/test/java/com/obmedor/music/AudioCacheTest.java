/*
 * Drives AudioCacheService through the screen's context menu and through started intents, then
 * checks the files on disk, the service's items and the saved cache maps. Each test builds its own
 * Host, which clears the app's static state. await polls while pumping, so the downloader's thread
 * and the main-thread status updates both move on. Map files are read back with AudioCacheMap.read
 * to see what was saved, not only what is held in memory.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String SUNRISE = "http://localhost:8000/tracks/sunrise.wav";
	private static final String SUNSET = "http://localhost:8000/tracks/sunset.wav";
	private static final String LIVE = "http://localhost:8000/live";
	/**
	 * The rows run Morning Tone, Evening Tone, Sunrise, Sunset, Station Live, so Sunrise sits at
	 * position 2 and the live stream at 4.
	 */
	private static final int SUNRISE_ROW = 2;
	private static final int LIVE_ROW = 4;

	private final Host host = new Host();

	@Before
	public void onTheAir() throws Exception {
		// Runs before each test, since every download URL here points at the station on
		// localhost:8000.
		Station.start();
	}

	@Test
	public void downloadLeavesThePinnedFileInTheCacheAndSavesTheMap() throws Exception {
		downloadSunrise(host.launch().get());

		AudioCacheService service = host.service(AudioCacheService.class);
		File file = new File(service.getPath(SUNRISE));
		assertEquals(service.cacheMap.getDirectory(), file.getParent());
		assertEquals(48044, file.length());
		assertTrue(service.getItem(SUNRISE).pinned);
		// Reading the map file back shows that the DOWNLOADED status was written to
		// audio_cache.dat, not only set in memory.
		assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(host.app, "audio_cache.dat").statusOf(SUNRISE));
	}

	@Test
	public void aRequestThatStartsNoDownloadLeavesTheForeground() throws Exception {
		downloadSunrise(host.launch().get());
		AudioCacheService service = host.service(AudioCacheService.class);

		// Already in the cache, then no URI at all
		for (String uri : new String[] { SUNRISE, "" }) {
			service.download(uri);
			host.pump();
			assertTrue("'" + uri + "'", shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void deleteRemovesTheFileAndLeavesTheItemReady() throws Exception {
		Audio545596 screen = host.launch().get();
		downloadSunrise(screen);
		AudioCacheService service = host.service(AudioCacheService.class);
		String path = service.getPath(SUNRISE);

		// RoboMenu.add takes a group id, an item id, an order and a title. So the row position
		// goes in as the item id and the number before it as the group id; the other tests pick
		// rows the same way.
		screen.onContextItemSelected(new RoboMenu().add(19, SUNRISE_ROW, 0, ""));
		host.pump();

		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.READY, service.getItem(SUNRISE).status);
		assertFalse(service.getItem(SUNRISE).pinned);
	}

	@Test
	public void savedMapIsLoadedBackOnTheNextStart() throws Exception {
		downloadSunrise(host.launch().get());

		// The new Host clears static state and starts with an empty service table, so a fresh
		// AudioCacheService must rebuild its map from the saved file.
		Host next = new Host(); // a new process over the same files
		next.launch();

		CacheItem item = next.service(AudioCacheService.class).getItem(SUNRISE);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertTrue(new File(item.path).exists());
	}

	@Test
	public void aMapFileOtherThanTheCurrentOneLoadsEachTimeItIsAskedFor() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(SUNSET, CacheItem.Status.READY);
		other.write(host.app, "other_cache.dat");

		// Registering null before each LOAD_CACHE drops any map left from the pass before, so a
		// non-null map on the second pass shows the file was loaded again.
		for (int load = 0; load < 2; load++) {
			AudioCacheService.registerMap("other_cache.dat", null);
			host.app.startService(new Intent("com.obmedor.music.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
					.putExtra("com.obmedor.music.extra.FILENAME", "other_cache.dat"));
			host.pump();
			assertNotNull("load " + load, AudioCacheService.getMap("other_cache.dat"));
		}
	}

	@Test
	public void perScreenMapIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		AudioCacheMap perScreen = new AudioCacheMap(null);
		perScreen.setStatus(SUNRISE, CacheItem.Status.ERROR);
		perScreen.setStatus(SUNSET, CacheItem.Status.READY);
		// The per-screen file is named after the screen class. SUNRISE is in both maps and SUNSET
		// is only in this one.
		perScreen.write(host.app, "Audio545596_cache.dat");
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setStatus(SUNRISE, CacheItem.Status.CANCELLED);
		shared.write(host.app, "audio_cache.dat");

		host.launch();
		host.app.startService(new Intent("com.obmedor.music.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.obmedor.music.extra.ONLY_IF_CHANGED", true));
		host.pump();

		// The shared map's own item wins over the per-screen one
		AudioCacheMap merged = AudioCacheMap.read(host.app, "audio_cache.dat");
		assertEquals(CacheItem.Status.CANCELLED, merged.statusOf(SUNRISE));
		assertEquals(CacheItem.Status.READY, merged.statusOf(SUNSET));
		assertFalse(host.app.getFileStreamPath("Audio545596_cache.dat").exists());
		assertNull(AudioCacheService.getMap("Audio545596_cache.dat"));
	}

	@Test
	public void screenStartUnpinsATrackOnlyWhenItsFileIsGone() throws Exception {
		ActivityController<Audio545596> controller = host.launch();
		downloadSunrise(controller.get());
		AudioCacheService service = host.service(AudioCacheService.class);

		// A full pause, stop, restart and resume takes the screen through its start again, which
		// is when the pinned flag is checked against the file.
		controller.pause().stop().restart().resume();
		host.pump();
		assertTrue(service.getItem(SUNRISE).pinned);

		new File(service.getPath(SUNRISE)).delete();
		controller.pause().stop().restart().resume();
		host.pump();
		assertFalse(service.getItem(SUNRISE).pinned);
	}

	@Test
	public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
		host.launch();
		AudioCacheService service = host.service(AudioCacheService.class);
		// A text/html page, then a file the station lacks (HTTP 404)
		for (String url : new String[] { "http://localhost:8000/", "http://localhost:8000/tracks/noon.wav" }) {
			host.app.startService(new Intent("com.obmedor.music.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
					.putExtra("com.obmedor.music.extra.FROM_URI", url));
			// Each download must reach ERROR and leave nothing at the path the service would have
			// written to.
			await(url, CacheItem.Status.ERROR);
			assertFalse(new File(service.getPath(url)).exists());
		}
	}

	@Test
	public void cancelInMidDownloadEndsCancelledWithNoFile() throws Exception {
		Audio545596 screen = host.launch().get();
		host.app.startService(new Intent("com.obmedor.music.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra("com.obmedor.music.extra.FROM_URI", LIVE));
		await(LIVE, CacheItem.Status.DOWNLOADING);
		AudioCacheService service = host.service(AudioCacheService.class);
		File file = new File(service.getPath(LIVE));
		// Waits up to 500 polls of 20 ms, ten seconds in all, for bytes to reach the file, so the
		// cancel lands in mid-download and not before the stream opens.
		for (int n = 0; n < 500 && file.length() == 0; n++) {
			Thread.sleep(20);
		}

		screen.onContextItemSelected(new RoboMenu().add(13, LIVE_ROW, 0, ""));
		await(LIVE, CacheItem.Status.CANCELLED);

		assertFalse(file.exists());
	}

	@Test
	public void updaterMarksTheTrackDownloadedInItsOwnMapFile() throws Exception {
		// AudioCacheUpdater writes straight into the map file named by the extra, so the result is
		// read from other_cache.dat and not from the service.
		host.app.startService(new Intent("com.obmedor.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
				.putExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
				.putExtra("com.obmedor.music.extra.KEY", SUNRISE)
				.putExtra("com.obmedor.music.extra.PATH", "/cache/sunrise.wav"));
		host.pump();

		CacheItem item = AudioCacheMap.read(host.app, "other_cache.dat").getItem(SUNRISE);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertEquals("/cache/sunrise.wav", item.path);
	}

	/** Downloads Sunrise through the context menu's download case, and waits for it. */
	private void downloadSunrise(Audio545596 screen) throws Exception {
		screen.onContextItemSelected(new RoboMenu().add(12, SUNRISE_ROW, 0, ""));
		await(SUNRISE, CacheItem.Status.DOWNLOADED);
	}

	/** Lets the downloader's own thread run until the URL's item has the status. */
	private void await(String url, CacheItem.Status status) throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		// Up to 500 polls of 20 ms, ten seconds in all. Pumping each time runs the main-thread
		// work that sets the status. On a time-out, the final assertEquals reports the last status
		// seen.
		for (int n = 0; n < 500 && service.getItem(url).status != status; n++) {
			Thread.sleep(20);
			host.pump();
		}
		assertEquals(status, service.getItem(url).status);
	}
}
