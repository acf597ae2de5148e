package com.veldelia.plex;

import com.veldelia.tablo.io.RecordingsIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The library's names of the Tablo's series, from ~/.jack/aliases.properties (Tablo name=library name).
 */
public final class PlexAliases {

	private static final Logger LOG = Logger.getLogger(PlexAliases.class.getSimpleName());
	private static final PlexAliases INSTANCE = new PlexAliases();

	/**
	 * Volatile because reload and clear swap in a whole new map. Readers on other threads then see
	 * the old map or the new one, never one half filled.
	 */
	private volatile Map<String, String> aliases = Map.of();

	private PlexAliases() {
	}

	public static PlexAliases getInstance() {
		return INSTANCE;
	}

	public void reload() {
		Map<String, String> loaded = new HashMap<>();
		Path file = RecordingsIO.getPath("aliases.properties");
		if (Files.exists(file)) {
			try {
				// A line is split at its first '=' and both sides are trimmed. A later duplicate
				// key wins. Lines without '=' or starting with '#' are skipped.
				Files.readAllLines(file).stream()
						.filter(line -> line.contains("=") && !line.startsWith("#"))
						.forEach(line -> loaded.put(line.substring(0, line.indexOf('=')).trim(),
								line.substring(line.indexOf('=') + 1).trim()));
			} catch (IOException e) {
				// A failed read leaves the aliases empty rather than keeping the earlier ones.
				LOG.warning("Unable to read " + file + ": " + e.getMessage());
			}
		}
		aliases = loaded;
	}

	public void clear() {
		aliases = Map.of();
	}

	/**
	 * @return the library's name of the series, or the name itself when it has no alias
	 */
	public String getAlias(String seriesName) {
		return aliases.getOrDefault(seriesName, seriesName);
	}
}
