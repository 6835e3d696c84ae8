package com.obmedor.music;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status page, <stream URL>/7.html. A failure passes the error
 * code with the stream's URL: -1 for a page that is not a status page, -2 for an I/O error, -3 for
 * a bad URL; then the empty TrackInfo.
 */
final class UrlInfoTask extends InfoTask<String, Object> {
	/**
	 * Ten seconds, for the connection and for each read alike.
	 */
	private static final int TIMEOUT = 10000;
	/** More than a status page holds; a longer answer is cut here. */
	private static final int MAX_PAGE = 4096;

	private final TrackInfoFetcher.TrackInfoListener callback;
	private String url;

	UrlInfoTask(TrackInfoFetcher.TrackInfoListener callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		url = params[0];
		try {
			// /7.html is appended after normalize. A scheme other than HTTP or HTTPS yields -3
			// below.
			URLConnection connection = new URL(AudioItem.normalize(url) + "/7.html").openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				return -3;
			}
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setConnectTimeout(TIMEOUT);
			http.setReadTimeout(TIMEOUT);
			// Shoutcast gives the page to browsers and the stream to other players
			http.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -1;
				}
				char[] page = new char[MAX_PAGE];
				int length = 0;
				try (Reader reader = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
					// read may return fewer chars than asked, so this loops until the buffer is
					// full or the stream ends.
					for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) != -1; ) {
						length += n;
					}
				}
				TrackInfo info = TrackInfo.of(new String(page, 0, length));
				// A 200 answer that TrackInfo cannot parse counts as not a status page.
				return info != null ? info : -1;
			} finally {
				// Runs on every return once the connection exists, including the -1 cases.
				http.disconnect();
			}
		} catch (MalformedURLException | IllegalArgumentException e) {
			return -3;
		} catch (IOException e) {
			return -2;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof TrackInfo) {
			callback.onSuccess((TrackInfo) result);
		} else {
			// The cast holds because doInBackground returns only a TrackInfo or an int code. The
			// empty status follows every error, so the listener always gets one onSuccess.
			callback.onError(url, (Integer) result);
			callback.onSuccess(TrackInfo.empty());
		}
	}
}
