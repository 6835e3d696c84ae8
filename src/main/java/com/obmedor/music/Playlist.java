package com.obmedor.music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the play modes.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum PlayOrder { SEQUENTIAL, SHUFFLE }

	/** MANUAL is a user's next; AUTOMATIC is the move after a track ends. */
	enum AdvanceMode { MANUAL, AUTOMATIC }

	enum LoadMode { AUTOMATIC }

	/**
	 * Made on first use by checkInitialized and shared by every playlist.
	 */
	private static Random random;

	String playlistId;
	String folder;
	String className;
	String title;
	String description;
	String fileName;
	String type;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/** The track that plays when the current one ends, as the modes stood at the last move; -1 when playback stops. */
	int nextIndex = -1;
	/** The track that is playing again under ONE_TRACK repeat; -1 when the current play is not a repeat. */
	int repeatSource = -1;
	List<AudioItem> items = new ArrayList<>();
	List<Integer> shuffleOrder;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** When the list was made from the screen's track arrays. */
	long loadTime;
	private int current = -1;

	Playlist() {
	}

	/** The playlist that a loader read from its file. */
	Playlist(PlaylistLoader loader, Context context) {
		JSONObject json = loader.json;
		playlistId = json.optString("playlistId", null);
		folder = json.optString("folder", null);
		className = json.optString("className", null);
		// valueOf throws on a name that is not in the enum, so a file with an unknown mode fails
		// here.
		loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
		playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		loadTime = loader.loadTime;
		JSONArray list = json.optJSONArray("items");
		for (int n = 0; list != null && n < list.length(); n++) {
			JSONObject entry = list.optJSONObject(n);
			AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
					entry.optString("description", null), AudioItem.Source.valueOf(entry.optString("type", "AUDIO")));
			item.artist = entry.optString("artist", null);
			item.album = entry.optString("album", null);
			item.year = entry.optString("year", null);
			items.add(item);
		}
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			shuffleOrder = new ArrayList<>();
			for (int n = 0; n < order.length(); n++) {
				shuffleOrder.add(order.optInt(n));
			}
		}
		// Set last: setCurrentIndex works out nextIndex from repeatMode, playOrder and
		// shuffleOrder, so those must be read first. An index out of range becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * True when this screen's playlist is kept in a saved, expanded file: its track arrays hold a
	 * .pls or .m3u entry to expand.
	 */
	static boolean hasSaved(Context context) {
		Resources resources = context.getResources();
		// types[n] is read for every file, so the types array must be at least as long as files.
		String[] files = resources.getStringArray(R.array.Audio545596_track_files);
		String[] types = resources.getStringArray(R.array.Audio545596_track_types);
		for (int n = 0; n < files.length; n++) {
			if (AudioItem.Source.of(types[n], files[n]).isPlaylist()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized, so concurrent first calls still make only one Random.
	 */
	static synchronized void checkInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	boolean isSameAs(Playlist other) {
		// Matched by playlistId alone; two playlists that both have a null id count as the same.
		return other != null && EqualsHelper.equal(playlistId, other.playlistId);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** A track that can be handed to the player: it has a location and is not a playlist file. */
	boolean isPlayable(int index) {
		AudioItem item = itemAt(index);
		// An empty URL counts as unplayable, as does a .pls or .m3u entry that was never expanded.
		return item != null && item.url != null && item.url.length() > 0 && !(item.hasSource() && item.source.isPlaylist());
	}

	AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String urlAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.url : null;
	}

	int currentIndex() {
		return current;
	}

	AudioItem currentItem() {
		return itemAt(current);
	}

	void setCurrentIndex(int index) {
		current = isValidIndex(index) ? index : -1;
		// Any move ends a ONE_TRACK repeat; advance sets repeatSource again after this call when
		// the move is a repeat.
		repeatSource = -1;
		nextIndex = automaticNext();
	}

	/** Makes a new random play order, which starts with the current track. */
	void shuffle() {
		checkInitialized();
		shuffleOrder = new ArrayList<>();
		for (int n = 0; n < items.size(); n++) {
			shuffleOrder.add(n);
		}
		Collections.shuffle(shuffleOrder, random);
		if (isValidIndex(current)) {
			// Example: the order [2, 0, 1] with current 1 becomes [1, 0, 2], so play goes on from
			// position 0.
			Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(current));
		}
		// Refreshed because the order changed.
		nextIndex = automaticNext();
	}

	/**
	 * Moves to the next track. MANUAL wraps around. AUTOMATIC plays the same track again under
	 * ONE_TRACK, wraps under ALL_TRACKS, and under OFF returns false after the last track.
	 */
	boolean advance(AdvanceMode mode) {
		int index = mode == AdvanceMode.MANUAL ? following(true) : automaticNext();
		if (index == -1) {
			return false;
		}
		// Only an automatic move to the same track is a repeat; a manual next on a one-track list
		// is not.
		boolean repeating = mode == AdvanceMode.AUTOMATIC && index == current;
		setCurrentIndex(index);
		if (repeating) {
			repeatSource = index;
		}
		return true;
	}

	/** Moves to the track before the current one in the play order, wrapping around. */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = isValidIndex(current) ? orderPosition(current) : 0;
		// Example: with 4 tracks at position 0, (0 + 4 - 1) % 4 = 3, the last in the order. With
		// no valid current, position 0 is used, so it also goes to the last.
		setCurrentIndex(trackAt((position + items.size() - 1) % items.size()));
		return true;
	}

	private int automaticNext() {
		// ONE_TRACK repeats only a valid current; with none, the move is the same as under OFF.
		if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
			return current;
		}
		return following(repeatMode == RepeatMode.ALL_TRACKS);
	}

	/** The track after the current one in the play order; after the last, the first or -1. */
	private int following(boolean wrap) {
		if (items.isEmpty()) {
			return -1;
		}
		// With no valid current, the first track in the order comes next.
		int position = isValidIndex(current) ? orderPosition(current) + 1 : 0;
		if (position < items.size()) {
			return trackAt(position);
		}
		return wrap ? trackAt(0) : -1;
	}

	private boolean shuffled() {
		// A shuffle order whose size differs from the items, as after tracks are added, is
		// ignored, and the list plays in sequence.
		return playOrder == PlayOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
	}

	private int trackAt(int position) {
		return shuffled() ? shuffleOrder.get(position) : position;
	}

	private int orderPosition(int index) {
		return shuffled() ? shuffleOrder.indexOf(index) : index;
	}

	/**
	 * Reads a playlist from its file in app-private storage, and writes one there.
	 */
	static class PlaylistLoader {
		enum LoaderState { DEFAULT, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		volatile LoaderState state = LoaderState.DEFAULT;
		long loadTime;
		private JSONObject json;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
		void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked between reads. A cancelled load returns without setting
				// LOADED and leaves json as it was.
				for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) {
					return;
				}
				JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
				// loadTime and items are required; a file that lacks either fails as a
				// JSONException and is reported as an IOException.
				loadTime = loaded.getLong("loadTime");
				loaded.getJSONArray("items");
				json = loaded;
				state = LoaderState.LOADED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** Writes the playlist as JSON text. */
		void save(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("playlistId", playlist.playlistId);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("loadMode", playlist.loadMode.name());
				json.put("playOrder", playlist.playOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// Only currentIndex is saved; nextIndex and repeatSource are worked out again on
				// load.
				json.put("currentIndex", playlist.currentIndex());
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray list = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put with a null value removes the key, so null fields are left
					// out. On load they read back as null, and a missing type reads as AUDIO.
					list.put(new JSONObject()
							.put("url", item.url)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.source != null ? item.source.name() : null)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				json.put("items", list);
				json.put("loadTime", playlist.loadTime);
				// toString(1) indents each level by one space.
				out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from a screen's four track arrays. expand also fetches each .pls or .m3u
	 * entry and puts the tracks that it lists in its place.
	 */
	static class PlaylistExpander {
		enum ExpanderState { DEFAULT, RUNNING, BUILDING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.DEFAULT;
		String playlistId;
		String folder;
		String className;
		String title;
		String description;
		String fileName;
		String type;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String playlistId, String folder) {
			this.playlistId = playlistId;
			this.folder = folder;
		}

		/** Takes one track for each entry, as it stands. */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			for (int n = 0; n < files.length; n++) {
				items.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Source.of(types[n], files[n])));
			}
		}

		/** Takes the tracks of each entry, fetching the playlist entries; one that can't be fetched is left out. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.RUNNING;
			items.clear();
			// Cancellation is checked before each entry; a fetch already under way runs until it
			// ends or hits its timeouts.
			for (int n = 0; n < files.length && !cancelled; n++) {
				AudioItem entry = new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Source.of(types[n], files[n]));
				if (!entry.source.isPlaylist()) {
					items.add(entry);
					continue;
				}
				try {
					items.addAll(parse(fetch(entry.url), entry));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return this;
		}

		/** The playlist, or null when it was cancelled or no entry gave a track. */
		Playlist finish() {
			return cancelled || items.isEmpty() ? null : build();
		}

		Playlist build() {
			state = ExpanderState.BUILDING;
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			// Without a folder, the playlistId serves as the folder.
			playlist.folder = folder != null ? folder : playlistId;
			playlist.className = className;
			playlist.title = title;
			playlist.description = description;
			playlist.fileName = fileName;
			playlist.type = type;
			playlist.loadMode = loadMode;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			playlist.loadTime = System.currentTimeMillis();
			// Starts with no current track, so nextIndex is the first track in the order.
			playlist.setCurrentIndex(-1);
			// A cancel that arrives during the build leaves the state at CANCELLED.
			if (!cancelled) {
				state = ExpanderState.FINISHED;
			}
			return playlist;
		}

		void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}

		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// Any code but 200 fails, including other 2xx codes.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, count);
					}
				}
				return bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The tracks that a .pls or .m3u text lists, at URLs taken relative to the entry's. Each
		 * takes its title from the file, else the entry's, and keeps the entry's live flag.
		 */
		static List<AudioItem> parse(String text, AudioItem entry) throws IOException {
			List<String> urls = new ArrayList<>();
			List<String> names = new ArrayList<>();
			String[] lines = text.split("\r?\n");
			// The text is read as PLS only when its first line is [playlist]; anything else is
			// read as M3U.
			boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
			String pending = null;
			for (String raw : lines) {
				String line = raw.trim();
				if (pls) {
					int equals = line.indexOf('=');
					String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
					if (key.matches("(file|title)\\d+")) {
						// Numbers start at 1: "File3=a.mp3" puts a.mp3 at index 2, with indexes 0
						// and 1 padded with null until their lines appear.
						int number = Integer.parseInt(key.replaceAll("\\D", ""));
						List<String> column = key.startsWith("file") ? urls : names;
						while (column.size() < number) {
							column.add(null);
						}
						column.set(number - 1, line.substring(equals + 1).trim());
					}
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// An #EXTINF title applies only to the next URL line and is cleared after that
					// line.
					pending = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					urls.add(line);
					names.add(pending);
					pending = null;
				}
			}
			List<AudioItem> tracks = new ArrayList<>();
			for (int n = 0; n < urls.size(); n++) {
				// Gaps in the PLS numbering are skipped.
				if (urls.get(n) == null) {
					continue;
				}
				// Under PLS, names can be shorter than urls, and a missing title falls back to the
				// entry's.
				String name = n < names.size() ? names.get(n) : null;
				// URLs resolve against the entry's URL: a line "b.mp3" in .../radio/x.m3u gives
				// .../radio/b.mp3, and an absolute URL is kept as it is.
				tracks.add(new AudioItem(new URL(new URL(entry.url), urls.get(n)).toString(),
						name != null && name.length() > 0 ? name : entry.title, entry.description,
						entry.source.isLive() ? AudioItem.Source.LIVE : AudioItem.Source.AUDIO));
			}
			return tracks;
		}
	}
}
