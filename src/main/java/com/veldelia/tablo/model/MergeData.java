package com.veldelia.tablo.model;

import java.io.File;

/**
 * A merged recording: the merged video and the folder of the downloaded files.
 */
public class MergeData {

	private final Recording recording;
	private final File mergedFile;
	private final File downloadDirectory;

	public MergeData(Recording recording, File mergedFile, File downloadDirectory) {
		this.recording = recording;
		this.mergedFile = mergedFile;
		this.downloadDirectory = downloadDirectory;
	}

	public Recording getRecording() {
		return recording;
	}

	public File getMergedFile() {
		return mergedFile;
	}

	public File getDownloadDirectory() {
		return downloadDirectory;
	}
}
