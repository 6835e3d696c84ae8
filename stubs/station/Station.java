package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio host that the sample playlist names: a small HTTP server on
 * localhost:8000. It holds a few audio files and lists them in /station.pls, streams live audio
 * at /live and counts its listeners, and reports that stream's Shoutcast status at /live/7.html.
 * Its home page, /, is text/html. Run it with: java stubs/station/Station.java
 */
public final class Station {
	static final int RATE = 8000; // 8-bit mono samples a second: 64 kbps
	private static final String[] SONGS = { "Night Drive", "Harbour Lights", "Slow Morning" };
	private static Station running;
	private static HttpServer server;
	private static boolean log;

	private final Map<String, byte[]> tracks = new LinkedHashMap<>();
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private final int maxListeners = 100;
	private final long startTime = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		log = true;
		start();
		System.out.println("Station on the air at http://localhost:8000/");
	}

	/** Starts the station once in this process. */
	public static synchronized void start() throws IOException {
		if (running == null) {
			running = new Station();
			server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
			server.createContext("/", running::handle);
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "station");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
	}

	/** Takes the station off the air. */
	public static synchronized void stop() {
		if (running != null) {
			server.stop(0);
			running = null;
		}
	}

	private Station() {
		tracks.put("sunrise.wav", wav(tone(440, 880, 6)));
		tracks.put("sunset.wav", wav(tone(880, 440, 6)));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (log) {
			System.out.println(exchange.getRequestMethod() + " " + path);
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		if (path.equals("/")) {
			send(exchange, "text/html", "<html><body><h1>Station</h1><a href=\"station.pls\">Listen</a></body></html>");
		} else if (path.equals("/station.pls")) {
			StringBuilder pls = new StringBuilder("[playlist]\n");
			int n = 0;
			for (String name : tracks.keySet()) {
				n++;
				pls.append("File").append(n).append('=').append(base).append("tracks/").append(name).append('\n');
				pls.append("Title").append(n).append('=').append(Character.toUpperCase(name.charAt(0)))
						.append(name, 1, name.indexOf('.')).append('\n');
			}
			send(exchange, "audio/x-scpls", pls.append("NumberOfEntries=").append(n).append("\nVersion=2\n").toString());
		} else if (path.startsWith("/tracks/") && tracks.containsKey(path.substring(8))) {
			byte[] body = tracks.get(path.substring(8));
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else if (path.equals("/live/7.html")) {
			String status;
			synchronized (this) {
				// The second field, the stream status, is always 1 here, while a Shoutcast server
				// reports 0 when no source is connected; the maximum of 100 is fixed, and the song
				// title cycles through a fixed list each minute, apart from the audio sent.
				status = listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
						+ (RATE * 8 / 1000) + "," + currentSong();
			}
			send(exchange, "text/html", "<html><body>" + status + "</body></html>");
		} else if (path.equals("/live")) {
			stream(exchange);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** Streams audio until the listener goes away. */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-name", "Station");
		exchange.sendResponseHeaders(200, 0);
		byte[] second = tone(330, 330, 1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wav(new byte[0]), 0, 44);
			while (true) {
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private String currentSong() {
		return SONGS[(int) ((System.currentTimeMillis() - startTime) / 60000 % SONGS.length)];
	}

	private static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A tone sliding from one pitch to another, as 8-bit samples. */
	private static byte[] tone(double from, double to, int seconds) {
		byte[] samples = new byte[RATE * seconds];
		double phase = 0;
		for (int n = 0; n < samples.length; n++) {
			phase += 2 * Math.PI * (from + (to - from) * n / samples.length) / RATE;
			samples[n] = (byte) (128 + 60 * Math.sin(phase));
		}
		return samples;
	}

	/** Samples in a WAV file: its 44-byte header, then the data. */
	private static byte[] wav(byte[] samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		int32(out, 36 + samples.length);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		int32(out, 16);
		int32(out, 1 | 1 << 16); // PCM, one channel
		int32(out, RATE);
		int32(out, RATE); // bytes a second
		int32(out, 1 | 8 << 16); // block align 1, 8 bits a sample
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		int32(out, samples.length);
		out.writeBytes(samples);
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream out, int value) {
		for (int n = 0; n < 4; n++) {
			out.write(value >> (8 * n));
		}
	}
}
