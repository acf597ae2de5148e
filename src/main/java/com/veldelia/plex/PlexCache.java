package com.veldelia.plex;

import com.veldelia.media.notice.MediaInfo;
import com.veldelia.util.Identifier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media server's answers for each recording, which the notices use.
 */
public final class PlexCache {

	private static final PlexCache INSTANCE = new PlexCache();

	private final Map<Identifier<?>, List<MediaInfo>> answers = new ConcurrentHashMap<>();

	private PlexCache() {
	}

	public static PlexCache getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the answer for the recording, empty when there is none
	 */
	public List<MediaInfo> get(Identifier<?> id) {
		return answers.getOrDefault(id, List.of());
	}

	public void put(Identifier<?> id, List<MediaInfo> answer) {
		answers.put(id, answer);
	}

	public void clear() {
		answers.clear();
	}
}
