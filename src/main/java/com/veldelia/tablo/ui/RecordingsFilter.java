/*
 * A catalog filter that pairs a recording type with a display name and an optional value. Two
 * filters are equal when their type and name match, and the value is ignored. Filters sort by
 * name, and two static factories build the catch-all movie and series filters.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.RecordingType;
import com.veldelia.util.EqualsBuilder;

import java.util.Objects;
import java.util.Optional;

public class RecordingsFilter implements Comparable<RecordingsFilter> {

	private final RecordingType type;
	private final String name;
	private final Optional<String> value;

	public RecordingsFilter(RecordingType type, String name) {
		this.type = type;
		this.name = name;
		value = Optional.empty();
	}

	public RecordingsFilter(RecordingType type, String name, Optional<String> value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public RecordingType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Hashes only the two fields that equals compares, so filters that differ only in value
		// hash alike.
		return Objects.hash(type, name);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder
				.withTest(RecordingsFilter::getType)
				.appendTest(RecordingsFilter::getName)
				.areEqual(this, obj);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(RecordingsFilter other) {
		// Returns 0 when this name or the other filter is null. When this name is set, the other
		// filter's name must be non-null for String.compareTo.
		return name != null && other != null ? name.compareTo(other.getName()) : 0;
	}

	public static RecordingsFilter forAllMovies() {
		return new RecordingsFilter(RecordingType.MOVIE, "Movies");
	}

	public static RecordingsFilter forAllSeries() {
		return new RecordingsFilter(RecordingType.SERIES, "Series");
	}
}
