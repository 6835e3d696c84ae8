/*
 * Tests the Playlist model without a screen. It checks how repeat modes and manual moves choose
 * the next index, and how a shuffle order built from the current track drives later moves. It also
 * checks how PLS and M3U texts parse into items whose relative paths resolve against the entry's
 * URL.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist threeTracks() {
		// Three AUDIO tracks a, b and c, with empty descriptions.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", "folder");
		builder.setTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "AUDIO", "AUDIO", "AUDIO" });
		return builder.build();
	}

	@Test
	public void repeatModesDecideTheMoveAfterATrackEnds() {
		Playlist playlist = threeTracks();
		// Index 2 is the last track, so an automatic move has nowhere to go.
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC)); // OFF: stops after the last
		assertEquals(2, playlist.currentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.currentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		// ONE_TRACK keeps the current index 0, and repeatSource records it.
		assertEquals(0, playlist.currentIndex());
		assertEquals(0, playlist.repeatSource);

		// A user's next and previous wrap around whatever the repeat mode.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// From 0, previous wraps to the last index, 2, and a manual advance from 2 wraps back to
		// 0.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.currentIndex());
	}

	@Test
	public void shuffleMakesAnOrderFromTheCurrentTrackThatMovesFollow() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
		// Shuffling with track 1 current puts 1 first in the order.
		playlist.shuffle();

		List<Integer> order = playlist.shuffleOrder;
		// Sorted, the order is 0, 1, 2: each index appears once.
		assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertEquals(1, (int) order.get(0));
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(order.get(1).intValue(), playlist.currentIndex());
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(order.get(2).intValue(), playlist.currentIndex());
		assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC)); // the end of the shuffle order
		playlist.previous();
		// previous steps back one place in the shuffle order, not in index order.
		assertEquals(order.get(1).intValue(), playlist.currentIndex());
	}

	@Test
	public void playlistTextsListTheirTracksRelativeToTheEntry() throws Exception {
		AudioItem entry = new AudioItem("http://host/radio/list.pls", "Entry", "About", AudioItem.Source.LIVE_PLAYLIST);
		List<AudioItem> pls = Playlist.PlaylistExpander.parse(
				"[playlist]\nFile1=http://other/one.mp3\nTitle1=One\nFile2=two.mp3\nNumberOfEntries=2\n", entry);
		assertEquals(2, pls.size());
		assertEquals("http://other/one.mp3", pls.get(0).url);
		assertEquals("One", pls.get(0).title);
		assertEquals("http://host/radio/two.mp3", pls.get(1).url);
		assertEquals("Entry", pls.get(1).title); // no title in the file
		// Items from a LIVE_PLAYLIST entry are live.
		assertTrue(pls.get(1).source.isLive());

		entry.source = AudioItem.Source.PLAYLIST;
		List<AudioItem> m3u = Playlist.PlaylistExpander.parse("#EXTM3U\n#EXTINF:120,Song\n/music/song.mp3\n\n# note\nplain.mp3\n", entry);
		assertEquals(2, m3u.size());
		assertEquals("http://host/music/song.mp3", m3u.get(0).url);
		assertEquals("Song", m3u.get(0).title);
		assertEquals("Entry", m3u.get(1).title);
		// Items from a PLAYLIST entry are AUDIO.
		assertEquals(AudioItem.Source.AUDIO, m3u.get(1).source);
	}
}
