/*
 * Carries the playlist download's result to the merge step: the recording, its download folder,
 * the text file listing the downloaded segment files one path per line, the sum of their
 * durations, and an optional tile size. All fields are final and set by the constructors; the
 * four-argument form leaves the tile size empty.
 */
package com.veldelia.tablo.model;

import java.awt.Rectangle;
import java.io.File;
import java.util.Optional;

/**
 * A downloaded recording: its folder, the file that lists the segment files to merge, and their duration.
 */
public class DownloadData {

	private final Recording recording;
	private final File downloadDirectory;
	private final File segmentsFile;
	private final double segmentsDuration;
	/**
	 * Empty unless passed in; the playlist download copies it from its own input.
	 */
	private final Optional<Rectangle> tileSize;

	public DownloadData(Recording recording, File downloadDirectory, File segmentsFile, double segmentsDuration) {
		this(recording, downloadDirectory, segmentsFile, segmentsDuration, Optional.empty());
	}

	public DownloadData(Recording recording, File downloadDirectory, File segmentsFile, double segmentsDuration,
			Optional<Rectangle> tileSize) {
		this.recording = recording;
		this.downloadDirectory = downloadDirectory;
		this.segmentsFile = segmentsFile;
		this.segmentsDuration = segmentsDuration;
		this.tileSize = tileSize;
	}

	public Recording getRecording() {
		return recording;
	}

	public int getRecordingId() {
		return recording.getId();
	}

	public File getDownloadDirectory() {
		return downloadDirectory;
	}

	public File getSegmentsFile() {
		return segmentsFile;
	}

	public double getSegmentsDuration() {
		return segmentsDuration;
	}

	public Optional<Rectangle> getTileSize() {
		return tileSize;
	}
}
