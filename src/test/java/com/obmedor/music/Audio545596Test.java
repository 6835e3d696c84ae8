/*
 * Launches the app's screen with the station running and checks the track list and title it shows
 * before anything plays.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class Audio545596Test {
	private final Host host = new Host();

	@Test
	public void launchedScreenListsTheTracksOfTheArrays() throws Exception {
		Station.start();
		Audio545596 screen = host.launch().get();

		// The assets and the stream as they stand, and the station's playlist as the tracks it lists
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Sunrise", "Sunset", "Station Live"), rowTitles(screen));
		assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/**
	 * Reads the rows' titles through the recycler view's first child, the same path Host.row
	 * takes. The order is list order, so position 2 is Sunrise and position 4 is Station Live, as
	 * the other tests assume.
	 */
	static List<String> rowTitles(Audio545596 screen) {
		List<String> titles = new ArrayList<>();
		ViewGroup rows = (ViewGroup) screen.recyclerView.getChildAt(0);
		for (int n = 0; n < rows.getChildCount(); n++) {
			titles.add(((TextView) rows.getChildAt(n).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}
}
