package com.veldelia.tablo.model;

import java.util.List;

/**
 * The selected segments of a recording to download.
 */
public class DownloadTaskParam {

	private final Recording recording;
	private final List<RecordingSegment> segments;

	public DownloadTaskParam(Recording recording, List<RecordingSegment> segments) {
		this.recording = recording;
		this.segments = segments;
	}
}
