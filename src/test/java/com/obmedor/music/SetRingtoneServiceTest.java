/*
 * Drives the ringtone service through the screen's long-press context menu with the local station
 * running. Results are checked in the host's sound settings and in the service's RINGTONE_SET and
 * ERROR broadcasts. Each sound reads as a media row URI, folder/file, byte size, title and kind.
 * host.device switches the simulated device's capabilities and permissions, so the tests cover
 * refusals, toasts and the order of permission requests. choose and ok pump queued work after each
 * click so results are in place before the asserts.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Host host = new Host();
	/**
	 * The last action segment of each broadcast, in arrival order.
	 */
	private final List<String> results = new ArrayList<>();
	private Audio545596 screen;

	@Before
	public void launch() throws Exception {
		Station.start();
		screen = host.launch().get();
		IntentFilter filter = new IntentFilter("com.obmedor.music.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.obmedor.music.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, RINGTONE_SET or ERROR.
				results.add(intent.getAction().replaceFirst(".*\\.", ""));
			}
		}, filter);
	}

	@Test
	public void assetBecomesTheRingtone() {
		choose(0, "Set as ringtone");

		// Row 0 is an asset that lands in Ringtones as media row 1.
		assertEquals("content://media/external/audio/media/1 Ringtones/morning_tone.wav (48044 bytes) Morning Tone, ringtone", host.sound("ringtone"));
		assertEquals(Arrays.asList("RINGTONE_SET"), results);
	}

	@Test
	public void downloadTakesThePlaceOfItsOldRow() {
		choose(2, "Set as notification sound");
		// The second choice leaves one row with id 1 again. The old row is deleted before the
		// insert, and in an emptied table SQLite starts ids at 1.
		choose(2, "Set as notification sound");

		// Row 1 again: the first one is gone.
		assertEquals("content://media/external/audio/media/1 Notifications/sunrise.wav (48044 bytes) Sunrise, notification", host.sound("notification_sound"));
	}

	@Test
	public void failedDownloadIsAnErrorAndSetsNothing() {
		// With the station stopped, row 3's download fails.
		Station.stop();
		choose(3, "Set as alarm sound");

		assertNull(host.sound("alarm_alert"));
		assertEquals(Arrays.asList("ERROR"), results);
	}

	@Test
	public void refusalsToastAndStartNothing() {
		choose(4, "Set as alarm sound");
		// Row 4 is a live stream, refused with a toast.
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

		// The ringtone entry shows on a phone; there is none when the settings screen returns.
		host.device("no-write-settings", screen);
		choose(0, "Set as ringtone");
		// The phone goes away while the dialog is up, so the check made on return from settings
		// gives the toast.
		host.device("no-phone", screen);
		ok();
		host.device("allow-write-settings", screen);
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());

		host.device("no-storage", screen);
		choose(0, "Set as notification sound");
		assertEquals("Unable to set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());
		// No refusal sends a broadcast.
		assertEquals(Arrays.asList(), results);
	}

	@Test
	public void permissionsAreAskedForThenTheSoundIsSet() {
		host.device("no-write-settings", screen);
		// With both permissions missing, the write-settings dialog comes first.
		host.device("no-storage-permission", screen);
		choose(1, "Set as alarm sound");
		ok();
		// OK on the first dialog opens the system's write-settings screen for a result.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		host.device("allow-write-settings", screen);
		// Back from the settings screen, the storage rationale shows before the request.
		ok();
		// Granting storage ends the chain, and the sound is set with no further tap.
		host.device("allow-storage", screen);

		assertEquals("content://media/external/audio/media/1 Alarms/evening_tone.wav (48044 bytes) Evening Tone, alarm", host.sound("alarm_alert"));
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	private void choose(int position, String entry) {
		((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(position).performLongClick();
		// Lets the long-press open its context dialog before it is read.
		host.pump();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int n = 0; n < entries.getCount(); n++) {
			// Exact title match; a title absent from the menu clicks nothing.
			if (entries.getItemAtPosition(n).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(n);
			}
		}
		// Runs the started work so broadcasts and settings are in place on return.
		host.pump();
	}

	private void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the button started.
		host.pump();
	}
}
