/*
 * Plays the screen's list through AudioService and checks what the screen shows and what the
 * service reports, by clicking views, picking menu items and letting the shadow clock run. Host
 * makes each media source last six seconds, so times, track ends and seeks are checked against
 * that length. The test's service is the one instance Host hands to the screen's bindings, so the
 * screen's clicks and the test's queries act on the same object.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Host host = new Host();
	private ActivityController<Audio545596> controller;
	private Audio545596 screen;
	private AudioService service;

	@Before
	public void launch() throws Exception {
		Station.start();
		controller = host.launch();
		screen = controller.get();
		service = host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * Runs 100 ms after the click so the service has started the track before the test looks.
	 */
	private void tap(int row) {
		Host.row(screen, row).performClick();
		host.runFor(100);
	}

	@Test
	public void aTappedRowPlaysWithItsTitleTimesAndPauseButton() {
		tap(1);
		host.runFor(2000);
		assertEquals("Evening Tone", text(R.id.track_title));
		// tap's 100 ms plus 2000 more is just over two seconds into the track. The total is Host's
		// six-second length.
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:06", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		tap(0);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		Set<Boolean> seen = new HashSet<>();
		// Four samples 250 ms apart span one second, and while paused the current time must be
		// seen both shown and hidden.
		for (int n = 0; n < 4; n++) {
			host.runFor(250);
			seen.add(shown(R.id.time_current));
		}
		assertEquals(2, seen.size());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThroughTheListAndFollowTheShuffleOrder() {
		tap(0);
		click(R.id.next);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);

		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		// With shuffle on, next lands on the shuffle order's second entry instead of the list's
		// next row, and prev still goes back to Morning Tone.
		click(R.id.next);
		assertEquals(playlist.itemAt(playlist.shuffleOrder.get(1)), service.getCurrentItem());
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
	}

	@Test
	public void withRepeatOffTheLastTrackEndsInStopped() {
		tap(service.getPlaylist().size() - 1);
		// The last row has no next track, and tap's 100 ms plus 6200 carries play past the
		// six-second end.
		host.runFor(6200);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shareSendsTheTrackOrElseTheScreensLabel() {
		// Before any track is chosen, share sends the screen's label.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Music", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Sunrise http://localhost:8000/tracks/sunrise.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theOptionsMenuStopsAndSetsTheModes() {
		tap(0);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		// After stop there is no current track, so going to it only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlayOrder.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void theModeButtonsToastAndAreKeptForTheNextLaunch() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Each click moves repeat to its next mode: the current song first, then all songs.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

		// Relaunching with the same Host reuses its one AudioService, so the modes are read after
		// a new screen has been set up.
		controller.pause().stop().destroy();
		host.launch();
		assertEquals(Playlist.PlayOrder.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void theSeekBarMovesThePlayer() {
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag by the user, and 3000 ms shows as 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals(3000, service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void aTrackThatCantBePlayedGivesAnError() {
		// Setting the live URL as a data source now throws, and the title shows the track's title
		// followed by the exception's message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/live"), new IOException("refused"));
		tap(service.getPlaylist().size() - 1);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Station Live: refused", text(R.id.track_title));
	}

	@Test
	public void aPlayForAListThatIsNotHereWaitsForTheManagerToLoadIt() throws Exception {
		controller.pause().stop().destroy();
		host.pump();
		// The screen is gone and the service holds no list. The play intent carries a playlist id
		// and a pending intent that loads the list through the manager, and the service must use
		// it and then play track 1, Evening Tone.
		service.setPlaylist(null);
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra("com.obmedor.music.extra.TRACK_INDEX", 1);
		play.putExtra("com.obmedor.music.extra.PLAYLIST_ID", "Audio545596/playlist_987343_850642_545596");
		// FLAG_IMMUTABLE is the mutability flag that newer Android versions require on each
		// PendingIntent.
		play.putExtra("com.obmedor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
				Audio545596_PlaylistManager.createLoadIntent(host.app, "Audio545596_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.runFor(100);

		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Evening Tone", service.getCurrentItem().title);
	}
}
