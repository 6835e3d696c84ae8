package com.obmedor.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist: an asset in the playlist's folder, a file path or a URL. */
final class AudioItem implements Parcelable {

	/** The values of a screen's track types array. */
	enum Source {
		AUDIO, LIVE, PLAYLIST, LIVE_PLAYLIST;

		boolean isLive() {
			return this == LIVE || this == LIVE_PLAYLIST;
		}

		/** A .pls or .m3u playlist, which is expanded into the tracks that it lists. */
		boolean isPlaylist() {
			return this == PLAYLIST || this == LIVE_PLAYLIST;
		}

		/** The source that a type names; a .pls or .m3u file is a playlist whatever its type. */
		static Source of(String type, String file) {
			// Spaces and case are ignored, so " live " gives LIVE. An unknown name throws
			// IllegalArgumentException.
			Source source = valueOf(type.trim().toUpperCase(Locale.ROOT));
			// The query and fragment are cut, so "x.PLS?id=1" counts as a playlist. A null file is
			// never one.
			String path = file != null ? file.toLowerCase(Locale.ROOT).replaceFirst("[?#].*$", "") : "";
			if (!source.isPlaylist() && (path.endsWith(".pls") || path.endsWith(".m3u"))) {
				// Liveness is kept: a LIVE track pointing to an .m3u becomes LIVE_PLAYLIST.
				source = source.isLive() ? LIVE_PLAYLIST : PLAYLIST;
			}
			return source;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	String url;
	String title;
	String description;
	String artist;
	String album;
	String year;
	Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean hasSource() {
		return source != null;
	}

	boolean isUrl() {
		return url != null && url.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
	}

	boolean isAsset() {
		return url != null && !isUrl() && !url.startsWith("/");
	}

	/** A URL for comparing: no surrounding spaces and no trailing slash. */
	static String normalize(String url) {
		String normal = url.trim();
		return normal.endsWith("/") ? normal.substring(0, normal.length() - 1) : normal;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// Case is ignored over the whole URL. An item without a URL matches nothing, not even
		// itself.
		return a != null && b != null && a.url != null && b.url != null &&
				normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return Objects.equals(url, item.url) && Objects.equals(title, item.title) &&
				Objects.equals(description, item.description) && Objects.equals(artist, item.artist) &&
				Objects.equals(album, item.album) && Objects.equals(year, item.year) && source == item.source;
	}

	@Override
	public int hashCode() {
		// The hash uses a subset of the fields that equals compares, so equal items hash alike.
		return Objects.hash(url, title, source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source goes by name, with null kept as null. createFromParcel must read the fields
		// in this same order.
		out.writeString(source != null ? source.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source != null ? Source.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
