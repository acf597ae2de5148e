package com.veldelia.media.notice;

import java.time.LocalDateTime;

/**
 * A file of the media library.
 */
public class MediaInfo {

	private final String name;
	private final LocalDateTime lastModified;
	private final long fileSize;

	public MediaInfo(String name, LocalDateTime lastModified, long fileSize) {
		this.name = name;
		this.lastModified = lastModified;
		this.fileSize = fileSize;
	}

	public String getName() {
		return name;
	}

	public LocalDateTime getLastModified() {
		return lastModified;
	}

	/**
	 * @return the size in bytes
	 */
	public long getFileSize() {
		return fileSize;
	}
}
