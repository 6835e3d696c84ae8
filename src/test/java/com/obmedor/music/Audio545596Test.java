package com.obmedor.music;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545596Test {
	private final Host host = new Host();

	@Test
	public void launchedScreenListsTheTracksOfTheArrays() {
		Audio545596 screen = host.launch().get();

		String[] titles = screen.getResources().getStringArray(R.array.Audio545596_track_titles);
		ViewGroup rows = (ViewGroup) screen.recyclerView.getChildAt(0);
		assertEquals(titles.length, rows.getChildCount());
		for (int n = 0; n < titles.length; n++) {
			assertEquals(titles[n], ((TextView) rows.getChildAt(n).findViewById(R.id.track_row_title)).getText().toString());
		}
		assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
