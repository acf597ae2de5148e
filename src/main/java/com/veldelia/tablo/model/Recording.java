/*
 * Base of the recording types: the constructor reads id, path, show title, air time, channel and
 * video details from the airing JSON, and parse picks the subclass by whether an "episode" object
 * is present. Subclasses supply the display name and the type, and toString returns that name.
 */
package com.veldelia.tablo.model;

import com.veldelia.media.RecordingType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.JsonObject;

/**
 * A recording on the Tablo, read from the JSON of its airing.
 */
public abstract class Recording {

	private final int id;
	private final String path;
	private final String title;
	private final LocalDateTime airDate;
	private final String channel;
	private final VideoDetails videoDetails;

	protected Recording(JsonObject json) {
		JsonObject airing = json.getJsonObject("airing_details");
		JsonObject channelJson = airing.getJsonObject("channel").getJsonObject("channel");
		// Read without defaults: a missing object_id, path, show_title, datetime or channel field
		// makes the constructor throw.
		this.id = json.getInt("object_id");
		this.path = json.getString("path");
		this.title = airing.getString("show_title");
		// The ISO time keeps its offset, is moved to the same instant in the system's zone, and
		// then the zone is dropped, so the value is local wall-clock time.
		this.airDate = ZonedDateTime.parse(airing.getString("datetime"), DateTimeFormatter.ISO_DATE_TIME)
				.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		// Major 5 and minor 1 give "5.1 " followed by the call sign.
		this.channel = String.format("%d.%d %s", channelJson.getInt("major"), channelJson.getInt("minor"),
				channelJson.getString("call_sign"));
		this.videoDetails = new VideoDetails(json.getJsonObject("video_details"));
	}

	/**
	 * @return an episode when the JSON holds one, else a movie
	 */
	public static Recording parse(JsonObject json) {
		return json.containsKey("episode") ? new EpisodeRecording(json) : new MovieRecording(json);
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the series name or the movie title
	 */
	public String getTitle() {
		return title;
	}

	public LocalDateTime getAirDate() {
		return airDate;
	}

	public String getChannel() {
		return channel;
	}

	public VideoDetails getVideoDetails() {
		return videoDetails;
	}

	public abstract String getRecordingName();

	public abstract RecordingType getType();

	@Override
	public String toString() {
		return getRecordingName();
	}
}
