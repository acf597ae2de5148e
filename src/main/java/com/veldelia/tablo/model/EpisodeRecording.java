/*
 * Reads an episode's name, season, number, original air date and description from the "episode"
 * object of the airing JSON, on top of what Recording reads, and builds the recording's name from
 * them.
 */
package com.veldelia.tablo.model;

import com.veldelia.media.RecordingType;

import java.time.LocalDate;

import javax.json.JsonObject;

public class EpisodeRecording extends Recording {

	private final String episodeName;
	private final int seasonNumber;
	private final int episodeNumber;
	private final LocalDate originalAirDate;
	private final String description;

	public EpisodeRecording(JsonObject json) {
		super(json);
		// Recording.parse builds this class only when the "episode" key is present; missing fields
		// inside it fall back to empty text or 0.
		JsonObject episode = json.getJsonObject("episode");
		this.episodeName = episode.getString("title", "");
		this.seasonNumber = episode.getInt("season_number", 0);
		this.episodeNumber = episode.getInt("number", 0);
		String airDate = episode.getString("orig_air_date", null);
		// Parsed as an ISO date such as yyyy-MM-dd; null when the field is absent.
		this.originalAirDate = airDate == null ? null : LocalDate.parse(airDate);
		this.description = episode.getString("description", "");
	}

	public String getSeriesName() {
		return getTitle();
	}

	public String getEpisodeName() {
		return episodeName;
	}

	public int getSeasonNumber() {
		return seasonNumber;
	}

	public int getEpisodeNumber() {
		return episodeNumber;
	}

	public LocalDate getOriginalAirDate() {
		return originalAirDate;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getRecordingName() {
		// Series News, season 3, episode 7, name Pilot gives "News - s03e07 - Pilot"; numbers over
		// 99 print in full. MergeTask relies on the name starting with the series name.
		return String.format("%s - s%02de%02d - %s", getSeriesName(), seasonNumber, episodeNumber, episodeName);
	}

	@Override
	public RecordingType getType() {
		return RecordingType.SERIES;
	}
}
