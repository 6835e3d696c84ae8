/*
 * Tests the playlist manager's saved list against a local station. The first launch expands the
 * playlist entries into tracks and writes them to a JSON file in private storage. A relaunch
 * within a day reads that file back even with the station stopped, while a file whose loadTime is
 * two days old is expanded again and rewritten. listen records each manager broadcast as its last
 * action segment plus any STATUS extra, so tests compare the exact sequence heard. A subclass
 * whose resources give one unknown playlist entry shows that a failed expansion broadcasts an
 * error and stops the refresh spinner, leaving the shown rows as they were.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The five row titles expected once the list is expanded, in row order.
	 */
	private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Evening Tone", "Sunrise", "Sunset", "Station Live");
	private final Host host = new Host();
	private final List<String> heard = new ArrayList<>();

	private File playlistFile() {
		// The manager's saved list, which tests read and rewrite directly.
		return host.app.getFileStreamPath("Audio545596_playlist.json");
	}

	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(Audio545596_PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		// With CATEGORY_DEFAULT added, intents carrying that category still match; intents with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.obmedor.music.PlaylistManager.extra.STATUS");
				// The greedy pattern strips up to the last dot. For example,
				// broadcast.PLAYLIST_NOT_LOADED with STATUS STALE is recorded as
				// "PLAYLIST_NOT_LOADED STALE".
				heard.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private ActivityController<Audio545596> relaunch(ActivityController<Audio545596> controller) {
		// Tears the old activity down fully and runs queued work before the new launch, so the
		// relaunch sees whatever the teardown left behind.
		controller.pause().stop().destroy();
		host.pump();
		return host.launch();
	}

	@Test
	public void expandsSavesAndLoadsTheListWithinADay() throws Exception {
		Station.start();
		ActivityController<Audio545596> controller = host.launch();
		assertEquals(EXPANDED, Audio545596Test.rowTitles(controller.get()));
		// After the first launch, the file already holds the station's tracks.
		assertTrue(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8).contains("sunrise.wav"));

		// With the station off the air, only the saved file can give the station's tracks.
		Station.stop();
		listen();
		controller = relaunch(controller);
		// Exactly one broadcast is heard: the list came from the file, with no expansion after it.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
		assertEquals(EXPANDED, Audio545596Test.rowTitles(controller.get()));
	}

	@Test
	public void aStaleFileIsExpandedAgain() throws Exception {
		Station.start();
		host.launch().pause().stop().destroy();
		host.pump();
		String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
		// Two days of milliseconds (86400000 per day) back from now, well past the one day a saved
		// list is kept.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// Rewrites only the first loadTime number, with or without a space after the colon.
		Files.write(playlistFile().toPath(), saved.replaceFirst("\"loadTime\": ?\\d+", "\"loadTime\": " + twoDaysAgo)
				.getBytes(StandardCharsets.UTF_8));

		listen();
		host.launch();
		// The stale file is refused with status STALE, and the list is then expanded afresh.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), heard);
		// The rewritten file no longer carries the old loadTime.
		assertFalse(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8).contains(String.valueOf(twoDaysAgo)));
	}

	/** A manager that finds only a playlist entry that the station doesn't have in the track arrays. */
	public static class MissingEntryManager extends Audio545596_PlaylistManager {
		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			return new Resources(getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Every array lookup gives a single element. The type array says PLAYLIST and
					// any other array gives one entry URL, so expansion meets an entry with no
					// tracks behind it.
					return new String[] { id == R.array.Audio545596_track_types ? "PLAYLIST" : "http://localhost:8000/missing.pls" };
				}
			};
		}
	}

	@Test
	public void anExpansionThatGivesNoTrackEndsInErrorAndStopsTheSpinner() throws Exception {
		Station.start();
		Audio545596 screen = host.launch().get();
		// Registers the subclass where the host hands out the manager, so the refresh below
		// reaches it.
		host.services.put(Audio545596_PlaylistManager.class, Robolectric.buildService(MissingEntryManager.class).create().get());
		listen();

		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The spinner runs from the click until the queued expansion is pumped.
		assertTrue(refresh.isActionViewExpanded());
		host.pump();

		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
		assertFalse(refresh.isActionViewExpanded());
		// The rows from the launch stay in place.
		assertEquals(EXPANDED, Audio545596Test.rowTitles(screen));
	}
}
