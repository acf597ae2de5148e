/*
 * Checks that the downloader reads a versions JSON, keeps only the distributions its filter
 * accepts, then fetches a zip through a file: URL and unpacks it so the ffmpeg command is found in
 * the install folder.
 */
package com.veldelia.ffmpeg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FfmpegDownloaderTest {

	@Test
	void downloadsAndExtractsTheListedDistribution(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("ffmpeg-4.4.1-win-64.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// putNextEntry closes the open entry, so the readme stays empty and only ffmpeg.exe
			// gets the two bytes.
			out.putNextEntry(new ZipEntry("ffmpeg-readme.txt"));
			out.putNextEntry(new ZipEntry("ffmpeg.exe"));
			out.write("MZ".getBytes(StandardCharsets.US_ASCII));
		}
		// Only the windows-64 ffmpeg entry names the real zip; the filter drops the other two, so
		// their URLs are never read.
		String versions = String.format("{\"version\": \"4.4.1\", \"bin\": {"
				+ "\"windows-64\": {\"ffmpeg\": \"%s\", \"ffprobe\": \"file:/ffprobe.zip\"}, "
				+ "\"linux-64\": {\"ffmpeg\": \"file:/ffmpeg-linux.zip\"}}}", zip.toUri());
		FfmpegDownloader downloader = new FfmpegDownloader();
		List<AppDistribution> distros = downloader.parseAppDistributions(
				new ByteArrayInputStream(versions.getBytes(StandardCharsets.UTF_8)),
				app -> "ffmpeg".equals(app.getName()) && "windows-64".equals(app.getOs()));
		assertEquals(List.of("ffmpeg (windows-64)"), distros.stream().map(Object::toString).collect(Collectors.toList()));

		Path install = Files.createDirectories(dir.resolve("bin"));
		downloader.downloadDistribution(distros.get(0), install.toFile());
		assertEquals(Optional.of(install.resolve("ffmpeg.exe")), downloader.getFfmpegCommandPath(install));
		assertEquals("MZ", Files.readString(install.resolve("ffmpeg.exe")));
		try (Stream<Path> files = Files.list(install)) {
			// Two files, the readme and ffmpeg.exe: both entries are unpacked and nothing else,
			// the zip included, is left in the folder.
			assertEquals(2, files.count());
		}
	}
}
