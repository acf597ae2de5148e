/*
 * Works in a recording's snap grid directory in two ways. downloadAndStoreGridInfo reads the
 * segment index on the Tablo's port 18080 and writes the SnapGridInfo steps to steps.txt.
 * generateHighDefinitionSnapGridTiles downloads every playlist segment, extracts one second of
 * frames with ffmpeg and passes the first image, with its index, to the consumer.
 */
package com.veldelia.tablo;

import com.veldelia.media.ExtractTimeData;
import com.veldelia.media.FfmpegVideoImageExtractor;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.model.SnapGridInfo;
import com.veldelia.tablo.ui.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The snap grid of a recording: the first frame of each of its segments.
 */
public class SnapGridHelper {

	private final RecordingsClient client;
	private final Recording recording;

	public SnapGridHelper(RecordingsClient client, Recording recording) {
		this.client = client;
		this.recording = recording;
	}

	/**
	 * Reads the segment files on the Tablo's disk and stores their count and durations under the snap grid path.
	 */
	public void downloadAndStoreGridInfo() throws IOException {
		URL segments = new URL(String.format("http://%s:18080/pvr/%d/segs/", client.getTabloIpAddress(), recording.getId()));
		SnapGridInfo info = Utils.createSnapGridInfo(segments, recording);
		Path dir = RecordingsIO.getSnapGridPath(recording);
		Files.createDirectories(dir);
		// One value per line, written with Double.toString, e.g. 2.5 becomes "2.5".
		List<String> steps = Arrays.stream(info.getSteps()).mapToObj(Double::toString).collect(Collectors.toList());
		Files.write(dir.resolve("steps.txt"), steps);
	}

	/**
	 * Hands the first frame of each segment, with its index from 0, to the consumer.
	 */
	public void generateHighDefinitionSnapGridTiles(BiConsumer<BufferedImage, Integer> consumer) throws IOException {
		File dir = RecordingsIO.getSnapGridPath(recording).toFile();
		dir.mkdirs();
		FfmpegVideoImageExtractor extractor = new FfmpegVideoImageExtractor();
		extractor.setCommand(Settings.getGeneralSettings().getVideoCommand());
		SegmentDownloader downloader = client.createDownloader(recording);
		// The loop covers every playlist entry, from index 0 to count - 1.
		int count = PlaylistCache.getInstance().getPlaylist(recording).getEntries().size();
		for (int i = 0; i < count; i++) {
			// Segments and frames share the grid directory: segment 3 is saved as 00003.ts and its
			// frame as 00003-0001.png, so each segment's images keep their own prefix.
			File video = downloader.downloadSegment(new RecordingSegment(i), dir);
			// Taking one second at 1 fps from position 0.0 gives the images of the segment's first
			// second; only the first by sorted name is read.
			ExtractTimeData firstFrame = new ExtractTimeData(0.0, Duration.ofSeconds(1));
			List<File> images = extractor.extractFramesPerSecond(video, 1.0, dir, firstFrame, Optional.empty());
			consumer.accept(ImageIO.read(images.get(0)), i);
		}
	}
}
