package com.veldelia.media;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The part of a video to work on: from a start position in seconds, for a duration or to the end.
 */
public class ExtractTimeData {

	private final double startPosition;
	private final Optional<Duration> duration;

	public ExtractTimeData(double startPosition, Duration duration) {
		this(startPosition, Optional.of(duration));
	}

	public ExtractTimeData(double startPosition, Optional<Duration> duration) {
		this.startPosition = startPosition;
		this.duration = duration;
	}

	public double getStartPosition() {
		return startPosition;
	}

	public Optional<Duration> getDuration() {
		return duration;
	}

	/**
	 * @return the ffmpeg input options that seek to this part
	 */
	List<String> toFfmpegOptions() {
		List<String> options = new ArrayList<>(List.of("-ss", String.format(Locale.ROOT, "%.3f", startPosition)));
		duration.ifPresent(d -> options.addAll(List.of("-t", String.format(Locale.ROOT, "%.3f", d.toMillis() / 1000.0))));
		return options;
	}
}
