/*
 * A recording read as a movie, named by its title and release year.
 */
package com.veldelia.tablo.model;

import com.veldelia.media.RecordingType;

import javax.json.JsonObject;

public class MovieRecording extends Recording {

	private final int releaseYear;

	public MovieRecording(JsonObject json) {
		super(json);
		JsonObject movie = json.getJsonObject("movie_airing");
		// Without a "movie_airing" object or its release_year, the year is 0 and the name reads
		// "Title (0)".
		this.releaseYear = movie == null ? 0 : movie.getInt("release_year", 0);
	}

	@Override
	public String getRecordingName() {
		return String.format("%s (%d)", getTitle(), releaseYear);
	}

	@Override
	public RecordingType getType() {
		return RecordingType.MOVIE;
	}
}
