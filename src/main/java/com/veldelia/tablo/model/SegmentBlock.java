package com.veldelia.tablo.model;

import java.util.List;

/**
 * A segment file of a recording, with its frames.
 */
public class SegmentBlock {

	private final int number;
	private final List<RecordingSegment> segments;

	public SegmentBlock(int number, List<RecordingSegment> segments) {
		this.number = number;
		this.segments = segments;
	}

	public int getNumber() {
		return number;
	}

	public List<RecordingSegment> getSegments() {
		return segments;
	}
}
