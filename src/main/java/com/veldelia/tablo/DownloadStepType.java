/*
 * Enumerates the step types of a download workflow, each with a display description and a default
 * thread count for its pool.
 */
package com.veldelia.tablo;

import com.veldelia.workflow.StepType;

public enum DownloadStepType implements StepType {
	DOWNLOAD_PLAYLIST("Download Playlist", 3),
	GENERATE_SEGMENT_IMAGES("Generate Segment Images", 2),
	GENERATE_BLOCK_IMAGES("Generate Block Images", 2),
	MERGE("Merge", 2),
	TRANSFER("Transfer", 1),
	PURGE_DOWNLOAD_FILES("Purge Download Files", 2);

	private final String description;
	private final int threadCount;

	private DownloadStepType(String description, int threadCount) {
		this.description = description;
		this.threadCount = threadCount;
	}

	@Override
	public String getName() {
		// The step name is the enum constant's name, e.g. "MERGE".
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getDefaultThreadCount() {
		return threadCount;
	}
}
