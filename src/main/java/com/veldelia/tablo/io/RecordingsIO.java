/*
 * Builds the local paths the program uses: a settings root under the user's home, created on every
 * lookup, and a folder per recording named by its id inside the Downloads folder. Every
 * per-recording path hangs off getRootPath(Recording), so the segment selection list and the snap
 * grid sit beside the downloaded files. The segment selection is stored one segment per line, in
 * the form RecordingSegment.toString writes and RecordingSegment.parse reads.
 */
package com.veldelia.tablo.io;

import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The files of Jack (~/.jack) and of each recording (~/Downloads/&lt;id&gt;).
 */
public final class RecordingsIO {

	private RecordingsIO() {
	}

	/**
	 * Creating the directory here gives every path from getPath, such as the settings file, an
	 * existing parent; a failure is rethrown unchecked so callers need no throws clause.
	 */
	public static Path getRootPath() {
		Path root = Paths.get(System.getProperty("user.home"), ".jack");
		try {
			Files.createDirectories(root);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return root;
	}

	public static Path getPath(String name) {
		return getRootPath().resolve(name);
	}

	public static File getLogDirectory() {
		File dir = getPath("logs").toFile();
		dir.mkdirs();
		return dir;
	}

	public static Path getDownloadDirectory() {
		return Paths.get(System.getProperty("user.home"), "Downloads");
	}

	/**
	 * Recording id 1234 gives ~/Downloads/1234; this folder is not created here.
	 */
	public static Path getDownloadDirectory(Recording recording) {
		return getDownloadDirectory().resolve(Integer.toString(recording.getId()));
	}

	public static Path getRootPath(Recording recording) {
		return getDownloadDirectory(recording);
	}

	public static Path getSegmentSelectionPath(Recording recording) {
		return getRootPath(recording).resolve("segment-selection.txt");
	}

	public static Path getSnapGridPath(Recording recording) {
		return getRootPath(recording).resolve("snapgrid");
	}

	public static List<RecordingSegment> loadSegmentSelection(Recording recording) throws IOException {
		return Files.readAllLines(getSegmentSelectionPath(recording)).stream()
				.map(RecordingSegment::parse)
				.collect(Collectors.toList());
	}

	public static void saveSegmentSelections(Recording recording, List<RecordingSegment> segments) throws IOException {
		Path path = getSegmentSelectionPath(recording);
		// The recording's folder may not exist yet when a selection is saved before any download,
		// so it is created first.
		Files.createDirectories(path.getParent());
		Files.write(path, segments.stream().map(RecordingSegment::toString).collect(Collectors.toList()));
	}

	/**
	 * Deletes the directory and all it holds.
	 */
	public static void removeDirectory(File directory) throws IOException {
		if (!directory.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			// Sorting in reverse puts each child, whose path extends its parent's, ahead of that
			// parent, so contents are deleted before the folder holding them; collecting first
			// reads the whole walk before anything is deleted.
			for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(path);
			}
		}
	}
}
