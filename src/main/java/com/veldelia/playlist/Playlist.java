package com.veldelia.playlist;

import com.veldelia.tablo.model.Recording;

import java.net.URL;
import java.util.List;

/**
 * The HLS playlist of a recording.
 */
public class Playlist {

	private final Recording recording;
	private final List<Entry> entries;

	public Playlist(Recording recording, List<Entry> entries) {
		this.recording = recording;
		this.entries = entries;
	}

	public Recording getRecording() {
		return recording;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	/**
	 * A segment of the playlist.
	 */
	public static class Entry {
		private final URL url;
		private final double duration;

		public Entry(URL url, double duration) {
			this.url = url;
			this.duration = duration;
		}

		public URL getUrl() {
			return url;
		}

		/**
		 * @return the duration in seconds
		 */
		public double getDuration() {
			return duration;
		}
	}
}
