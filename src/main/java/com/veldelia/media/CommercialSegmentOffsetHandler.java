package com.veldelia.media;

import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.io.File;
import java.time.Duration;
import java.util.Optional;

/**
 * Narrows a segment to the part before or after a commercial break found in its time of its block's file.
 */
public class CommercialSegmentOffsetHandler {

	private final FfmpegCommercialBreakDetector detector = new FfmpegCommercialBreakDetector();

	/**
	 * Keeps the part of the segment before the break.
	 *
	 * @return true when a break was found
	 */
	public boolean setCommercialStartOffset(RecordingSegment segment, Recording recording) {
		boolean found = hasBreak(segment, recording);
		if (found) {
			segment.setStartOffset(0.0);
			segment.setEndOffset(detector.getLastBreakStartPosition());
		}
		return found;
	}

	/**
	 * Keeps the part of the segment after the break.
	 *
	 * @return true when a break was found
	 */
	public boolean setCommercialEndOffset(RecordingSegment segment, Recording recording) {
		boolean found = hasBreak(segment, recording);
		if (found) {
			segment.setStartOffset(detector.getLastBreakEndPosition());
			segment.setEndOffset(0.0);
		}
		return found;
	}

	private boolean hasBreak(RecordingSegment segment, Recording recording) {
		String fileName = String.format("%05d.ts", segment.getBlockNumber());
		File video = RecordingsIO.getDownloadDirectory(recording).resolve(fileName).toFile();
		long millis = (long) (segment.getDuration() * 1000.0);
		Optional<Duration> duration = millis == 0L ? Optional.empty() : Optional.of(Duration.ofMillis(millis));
		return detector.hasBreak(video, new ExtractTimeData(segment.getStartPosition(), duration));
	}
}
