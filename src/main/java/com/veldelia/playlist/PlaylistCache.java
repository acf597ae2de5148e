/*
 * Holds playlists by recording id in one process-wide concurrent map; on a miss, the playlist is
 * fetched from the Tablo through RecordingsClient.
 */
package com.veldelia.playlist;

import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.model.Recording;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlaylistCache {

	private static final PlaylistCache INSTANCE = new PlaylistCache();

	private final Map<Integer, Playlist> playlists = new ConcurrentHashMap<>();

	private PlaylistCache() {
	}

	public static PlaylistCache getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the cached playlist, else the one fetched from the Tablo
	 */
	public Playlist getPlaylist(Recording recording) throws IOException {
		Playlist playlist = playlists.get(recording.getId());
		// A fetched playlist is returned without being stored; only put adds entries, so each miss
		// fetches again.
		return playlist != null ? playlist : RecordingsClient.createInstance().getPlaylist(recording);
	}

	public void put(Playlist playlist) {
		playlists.put(playlist.getRecording().getId(), playlist);
	}

	public void clear() {
		playlists.clear();
	}
}
