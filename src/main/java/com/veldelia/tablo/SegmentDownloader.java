/*
 * Copies one playlist entry of a recording into a local .ts file, taking the playlist from
 * PlaylistCache on each call.
 */
package com.veldelia.tablo;

import com.veldelia.playlist.Playlist;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the segment files of a recording's playlist.
 */
public class SegmentDownloader {

	private final Recording recording;

	public SegmentDownloader(Recording recording) {
		this.recording = recording;
	}

	/**
	 * Saves the playlist entry of the segment's number as dir/%05d.ts.
	 */
	public File downloadSegment(RecordingSegment segment, File dir) throws IOException {
		Playlist playlist = PlaylistCache.getInstance().getPlaylist(recording);
		// The segment number indexes the playlist entries from 0; a number outside the list throws
		// IndexOutOfBoundsException.
		Playlist.Entry entry = playlist.getEntries().get(segment.getNumber());
		// Number 7 gives "00007.ts"; an existing file is replaced.
		File file = new File(dir, String.format("%05d.ts", segment.getNumber()));
		try (InputStream is = entry.getUrl().openStream()) {
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
