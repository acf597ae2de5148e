/*
 * Turns a recording into a search text and sends it to the media server's /search endpoint.
 * Episodes give the series alias with season and episode codes, and anything else gives its title.
 * Both public searches go through one private method that does the HTTP GET and maps the JSON
 * array to MediaInfo objects.
 */
package com.veldelia.media.notice;

import com.veldelia.plex.PlexAliases;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.Recording;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Asks the media server which files of the library hold a recording.
 */
public class RecordingInfoClient {

	private final String endPoint;

	public RecordingInfoClient(String endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * @return the files of the episode ("&lt;Series&gt; - sSSeEE") or of the movie ("&lt;Title&gt;")
	 */
	public List<MediaInfo> searchRecordings(Recording recording) throws IOException {
		if (recording instanceof EpisodeRecording) {
			EpisodeRecording episode = (EpisodeRecording) recording;
			// Season 3, episode 7 of a series aliased as "Show" gives the query "Show - s03e07".
			return search(String.format("%s - s%02de%02d", PlexAliases.getInstance().getAlias(episode.getSeriesName()),
					episode.getSeasonNumber(), episode.getEpisodeNumber()));
		}
		return search(recording.getTitle());
	}

	/**
	 * @return the files of the season ("&lt;Series&gt; - sSS")
	 */
	public List<MediaInfo> searchSeries(String seriesName, int season) throws IOException {
		return search(String.format("%s - s%02d", PlexAliases.getInstance().getAlias(seriesName), season));
	}

	private List<MediaInfo> search(String text) throws IOException {
		// Trailing slashes are removed first, so an end point ending in "/" never gives
		// "//search"; the query text is URL-encoded as UTF-8.
		URL url = new URL(endPoint.replaceAll("/+$", "") + "/search?q=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
		try (InputStream is = url.openStream(); JsonReader reader = Json.createReader(is)) {
			// Each array element needs a "name", an ISO local date-time "lastModified" and a
			// numeric "size"; a missing key or an unparsable date throws a runtime exception.
			return reader.readArray().getValuesAs(JsonObject.class).stream()
					.map(json -> new MediaInfo(json.getString("name"), LocalDateTime.parse(json.getString("lastModified")),
							json.getJsonNumber("size").longValue()))
					.collect(Collectors.toCollection(ArrayList::new));
		}
	}
}
