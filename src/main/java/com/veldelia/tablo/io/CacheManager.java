package com.veldelia.tablo.io;

import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.model.Recording;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Keeps the JSON of each recording of a Tablo in ~/.jack/cache/&lt;tablo address&gt;.
 */
public class CacheManager {

	private final RecordingsClient client;
	private final boolean refreshAll;
	private final Set<String> errors = new LinkedHashSet<>();

	public CacheManager(RecordingsClient client, boolean refreshAll) {
		this.client = client;
		this.refreshAll = refreshAll;
	}

	public Path getRootPath() {
		return RecordingsIO.getPath("cache").resolve(client.getTabloIpAddress());
	}

	public Set<String> getErrors() {
		return errors;
	}

	/**
	 * Fetches the recordings that are not cached yet (all of them when refreshing all), drops the cached ones
	 * that the Tablo no longer lists, then hands every recording to the consumer.
	 */
	public void syncCache(Consumer<Recording> consumer) throws IOException {
		List<String> airings = client.getAirings();
		Path root = getRootPath();
		Files.createDirectories(root);

		Set<Path> listed = new LinkedHashSet<>();
		for (String path : airings) {
			Path file = root.resolve(path.replaceAll("[^A-Za-z0-9]", "_") + ".json");
			listed.add(file);
			if (refreshAll || !Files.exists(file)) {
				try {
					JsonObject json = client.getRecordingJson(path);
					Files.writeString(file, json.toString());
				} catch (IOException | RuntimeException e) {
					errors.add(path + ": " + e.getMessage());
				}
			}
		}
		for (Path file : listCacheFiles()) {
			if (!listed.contains(file)) {
				Files.delete(file);
			}
		}
		getRecordings(consumer);
	}

	/**
	 * Hands every cached recording to the consumer.
	 */
	public void getRecordings(Consumer<Recording> consumer) throws IOException {
		for (Path file : listCacheFiles()) {
			try (Reader reader = Files.newBufferedReader(file); JsonReader json = Json.createReader(reader)) {
				consumer.accept(Recording.parse(json.readObject()));
			} catch (RuntimeException e) {
				errors.add(file.getFileName() + ": " + e.getMessage());
			}
		}
	}

	private List<Path> listCacheFiles() throws IOException {
		try (Stream<Path> files = Files.list(getRootPath())) {
			return files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
		}
	}
}
