/*
 * Tests the track info dialog, opened as dialog 3 for the screen's trackItem. It covers asset tags
 * and descriptions, a live stream's status page, the dialog rebuilt after recreate while the saved
 * list is marked LOADING, and cancelling the progress dialog. UrlInfoTask is also run directly
 * against a local HttpServer with its callbacks recorded as text, so each kind of failure maps to
 * its own error code. shown reads back the visible TextViews beside the title, so expected strings
 * list labels and values in layout order, joined by '|'.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();

	@Test
	public void assetTrackShowsItsTagsAndDescription() throws Exception {
		Station.start();
		Audio545596 screen = host.launch().get();

		askTrackInfo(screen, 0);
		// After the title, labels and values alternate, one TextView each.
		assertEquals("Morning Tone|Artist|Obmedor Tones|Album|Daybreak|Year|2021|Description|A short rising tone.", shown());
	}

	@Test
	public void progressDialogTurnedWhileTheSavedListLoadsShowsTheTrack() throws Exception {
		ActivityController<Audio545596> controller = host.launch();
		ask(controller.get(), new AudioItem("morning_tone.wav", "Morning Tone", "A short rising tone.", AudioItem.Source.AUDIO));
		// Marks the manager's stored status as LOADING, so the rebuilt screen starts while the
		// list counts as still loading.
		host.app.getSharedPreferences("com.obmedor.music.Audio545596.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();

		// recreate rebuilds the activity, and the info dialog comes back showing the item's title
		// and description.
		controller.recreate();
		host.pump();
		assertEquals("Morning Tone|Description|A short rising tone.", shown());
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		Station.start();
		Audio545596 screen = host.launch().get();

		askTrackInfo(screen, 4);
		// The pattern allows any of three song names and any listener counts, and shown() doubles
		// as the failure message.
		assertTrue(shown(), shown().matches("Station Live\n\n(Night Drive|Harbour Lights|Slow Morning)\\|Station\\|Online\n"
				+ "Listeners: \\d+ \\(unique: \\d+\\)\nPeak listeners: \\d+\nMax listeners: 100\nBitrate: 64 kbps"
				+ "\\|Description\\|The station's live stream"));
	}

	@Test
	public void statusPageIsReadFieldByFieldAndEachFailureGivesItsCode() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only these three paths have bodies; any other path answers 404 with no body.
			String body = path.equals("/comma/7.html") ? "<html><body>3,1,9,50,4,128,Rock &amp; Roll, Part 2</body></html>"
					: path.equals("/short/7.html") ? "<html><body>3,1,9,50,4,128</body></html>"
					: path.equals("/text/7.html") ? "<html><body>three,1,9,50,4,128,Song</body></html>" : null;
			byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells the server there is no body, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			// The first six fields fill currentListeners, online, peakListeners, maxListeners,
			// uniqueListeners and bitrate in order. The rest stays one description with its comma
			// kept and &amp; decoded to &.
			assertEquals("3 1 9 50 4 128 Rock & Roll, Part 2", lookUp(base + "/comma/"));
			// Each failure also sends an empty TrackInfo to onSuccess. Bad replies from a running
			// server give -1, a stopped server -2, and an mms URL -3.
			assertEquals("error " + base + "/short -1, empty", lookUp(base + "/short"));
			assertEquals("error " + base + "/text -1, empty", lookUp(base + "/text"));
			assertEquals("error " + base + "/none -1, empty", lookUp(base + "/none"));
		} finally {
			server.stop(0);
		}
		// After stop(0), the URL that worked before fails with -2.
		assertEquals("error " + base + "/comma -2, empty", lookUp(base + "/comma"));
		assertEquals("error mms://localhost/live -3, empty", lookUp("mms://localhost/live"));
	}

	@Test
	public void badStatusPageIsNotAskedAgainButAnIoErrorIs() throws Exception {
		Station.start();
		Audio545596 screen = host.launch().get();
		// A live item at a station path that gives no status page in the expected form.
		AudioItem noStatus = new AudioItem("http://localhost:8000/tracks", "Tracks", null, AudioItem.Source.LIVE);

		ask(screen, noStatus);
		host.pump();
		// The screen remembers the URL whose page failed to parse.
		assertEquals("http://localhost:8000/tracks", screen.lastBadHtml);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// Asked again, it shows the title alone with no lookup
		ask(screen, noStatus);
		// A repeat of the remembered URL starts no lookup task.
		assertNull(screen.infoTask);
		// Idling the main looper is enough here, since no background task runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tracks", shown());
		dialogButton(AlertDialog.BUTTON_POSITIVE);

		// Nothing is expected to listen on port 1, so this lookup fails with an I/O error. The
		// dialog shows the title alone, and lastBadHtml keeps the earlier URL.
		AudioItem offAir = new AudioItem("http://localhost:1/live", "Off air", null, AudioItem.Source.LIVE);
		ask(screen, offAir);
		host.pump();
		assertEquals("Off air", shown());
		assertEquals("http://localhost:8000/tracks", screen.lastBadHtml);
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		Audio545596 screen = host.launch().get();

		// A server that takes the request and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// The socket takes the connection into its backlog but never replies, so the lookup
			// waits.
			ask(screen, new AudioItem("http://localhost:" + silent.getLocalPort() + "/live", "Silent", null, AudioItem.Source.LIVE));
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog is cancelled while the lookup is still waiting; the socket is
			// closed and queued work pumped afterwards.
			progress.cancel();
			assertFalse(progress.isShowing());
		}
		host.pump();
		// No info dialog follows the cancelled lookup.
		assertFalse(screen.showingTrackInfo);
	}

	/** Picks "Track info", the first entry of the row's context menu, and waits for the lookup. */
	private void askTrackInfo(Audio545596 screen, int row) {
		((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(row).performLongClick();
		// Idles the main looper so the context dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.pump();
	}

	/** What the context entry does for an item. */
	private static void ask(Audio545596 screen, AudioItem item) {
		// The item is set before showDialog, since dialog 3 shows the screen's trackItem.
		screen.trackItem = item;
		screen.showDialog(3);
	}

	private static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the click's main-thread work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown texts of the track info dialog, joined by '|'. */
	private static String shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless a dialog is up, so the text never comes from a closed one.
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		// The title view's parent holds every section, and only its direct TextView children
		// count.
		ViewGroup sections = (ViewGroup) dialog.findViewById(R.id.title_text).getParent();
		for (int n = 0; n < sections.getChildCount(); n++) {
			View view = sections.getChildAt(n);
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return String.join("|", texts);
	}

	/** What UrlInfoTask passes on for a stream. */
	private String lookUp(String url) {
		StringBuilder calls = new StringBuilder();
		new UrlInfoTask(new TrackInfoFetcher.TrackInfoListener() {
			@Override
			public void onSuccess(TrackInfo info) {
				// empty() is compared by identity, so only the very object it returns prints ",
				// empty".
				calls.append(info == TrackInfo.empty() ? ", empty" : info.currentListeners + " " + info.online + " " + info.peakListeners
						+ " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.description());
			}

			@Override
			public void onError(String url, int errorCode) {
				calls.append("error ").append(url).append(' ').append(errorCode);
			}
		}).execute(url);
		// Pumping lets the background work and its callbacks finish before the text is read.
		host.pump();
		return calls.toString();
	}
}
