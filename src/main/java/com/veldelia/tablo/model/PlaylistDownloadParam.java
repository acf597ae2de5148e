package com.veldelia.tablo.model;

import com.veldelia.playlist.Playlist;

import java.awt.Rectangle;
import java.util.Optional;

/**
 * What the playlist download step takes: the playlist, and the size of the tiles to make of it.
 */
public class PlaylistDownloadParam {

	private final Playlist playlist;
	private final Optional<Rectangle> tileSize;

	public PlaylistDownloadParam(Playlist playlist, Optional<Rectangle> tileSize) {
		this.playlist = playlist;
		this.tileSize = tileSize;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public Optional<Rectangle> getTileSize() {
		return tileSize;
	}
}
