/*
 * Talks to a Tablo over HTTP on port 8885: it lists recordings' airings, fetches their JSON, and
 * starts watching one to read its HLS playlist. One static client is shared. createWithIpAddress
 * replaces it, and createInstance reuses it or builds it from the address saved in
 * ~/.jack/.tablotv.ip. Every API call goes through request, which joins baseUrl with a path and
 * parses the answer as JSON.
 */
package com.veldelia.tablo;

import com.veldelia.playlist.Playlist;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.Recording;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;

/**
 * Speaks the Tablo's HTTP API (port 8885).
 */
public class RecordingsClient {

	private static final int PORT = 8885;
	private static final int VALID_IP_TIMEOUT_MILLIS = 3000;

	/**
	 * Shared by both factory methods and guarded by their synchronized keyword.
	 */
	private static RecordingsClient current;

	private final String ipAddress;

	private RecordingsClient(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public static synchronized RecordingsClient createWithIpAddress(String ipAddress) {
		current = new RecordingsClient(ipAddress);
		return current;
	}

	/**
	 * @return the client of the address in use, else of the address in ~/.jack/.tablotv.ip
	 */
	public static synchronized RecordingsClient createInstance() throws IOException {
		if (current == null) {
			Path path = RecordingsIO.getPath(".tablotv.ip");
			// A missing or unreadable file surfaces as the IOException. Surrounding whitespace,
			// such as a trailing newline, is trimmed.
			current = new RecordingsClient(Files.readString(path).trim());
		}
		return current;
	}

	/**
	 * @return true when a Tablo answers at the address within a few seconds
	 */
	public static boolean isValidTabloIp(String ipAddress) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl(ipAddress) + "/server/info").openConnection();
			// Both timeouts bound the check, so an address with nothing behind it fails within
			// about three seconds per phase instead of hanging.
			conn.setConnectTimeout(VALID_IP_TIMEOUT_MILLIS);
			conn.setReadTimeout(VALID_IP_TIMEOUT_MILLIS);
			try {
				// Any status other than 200 counts as not a Tablo, as does any I/O failure caught
				// below.
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static String baseUrl(String ipAddress) {
		return String.format("http://%s:%d", ipAddress, PORT);
	}

	public String getTabloIpAddress() {
		return ipAddress;
	}

	/**
	 * @return the paths of every recording's airing
	 */
	public List<String> getAirings() throws IOException {
		// The airings endpoint answers with a JSON array of path strings, and each one becomes one
		// list entry.
		return request("GET", "/recordings/airings").asJsonArray().getValuesAs(JsonString.class).stream()
				.map(JsonString::getString)
				.collect(Collectors.toList());
	}

	public JsonObject getRecordingJson(String path) throws IOException {
		return request("GET", path).asJsonObject();
	}

	/**
	 * Watches the recording and reads its HLS playlist, leaving it in the PlaylistCache.
	 */
	public Playlist getPlaylist(Recording recording) {
		try {
			// The POST to the recording's watch path is what makes the Tablo hand out a playlist
			// URL.
			String playlistUrl = request("POST", recording.getPath() + "/watch").asJsonObject().getString("playlist_url");
			URL url = new URL(playlistUrl);
			List<Playlist.Entry> entries = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
				double duration = 0.0;
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#EXTINF:")) {
						// An "#EXTINF:10.0,title" line sets a duration of 10.0 for the next URI
						// line. A URI without its own EXTINF reuses the last one seen, or 0.0 at
						// first.
						duration = Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]);
					} else if (!line.isBlank() && !line.startsWith("#")) {
						// Relative URIs are resolved against the playlist's own URL.
						entries.add(new Playlist.Entry(new URL(url, line.trim()), duration));
					}
				}
			}
			Playlist playlist = new Playlist(recording, entries);
			PlaylistCache.getInstance().put(playlist);
			return playlist;
		} catch (IOException e) {
			// Rethrown unchecked, with the recording's name in the message, so callers need no
			// throws clause.
			throw new UncheckedIOException("Unable to get the playlist of " + recording.getRecordingName(), e);
		}
	}

	public SegmentDownloader createDownloader(Recording recording) {
		return new SegmentDownloader(recording);
	}

	public SnapGridHelper createSnapGridHelper(Recording recording) {
		return new SnapGridHelper(this, recording);
	}

	private JsonStructure request(String method, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl(ipAddress) + path).openConnection();
		conn.setRequestMethod(method);
		// HttpURLConnection's getInputStream throws IOException for an error status, so a failed
		// request never reaches the JSON reader.
		try (InputStream is = conn.getInputStream(); JsonReader reader = Json.createReader(is)) {
			return reader.read();
		}
	}
}
