/*
 * Reads the segments file as a list of segment file paths and has the configured image extractor
 * write each segment's frames into a tiles folder under the download directory, at the extractor's
 * own frames-per-second value and the recording's tile size. Progress is reported before each
 * segment, and the input is returned unchanged so later steps see the same download data.
 */
package com.veldelia.tablo.step;

import com.veldelia.media.ExtractTimeData;
import com.veldelia.media.FfmpegVideoImageExtractor;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.DownloadData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

/**
 * Extracts the frames of each segment file into tiles/, at the image extractor's frames per second.
 */
public class SegmentImagesTask extends AbstractStepTask<DownloadData, DownloadData> {

	@Override
	protected DownloadData execute() throws IOException {
		File tiles = new File(input.getDownloadDirectory(), "tiles");
		tiles.mkdirs();
		FfmpegVideoImageExtractor extractor = new FfmpegVideoImageExtractor();
		Settings.configure(extractor, "imageExtractor");

		// Each line is taken as one segment path; an empty file gives no iterations, and the task
		// returns at once without extracting anything.
		List<String> files = Files.readAllLines(input.getSegmentsFile().toPath());
		// Cancellation is checked only before each segment, so a segment whose extraction has
		// started is not stopped by this loop, and a cancelled task still returns its input.
		for (int i = 0; i < files.size() && !checkCancelled(); i++) {
			updateProgress(input.getRecording(), i, files.size(),
					String.format("Generating images of segment %d of %d", i + 1, files.size()));
			extractor.extractFramesPerSecond(new File(files.get(i)), extractor.getFramesPerSecond(), tiles,
					new ExtractTimeData(0.0, Optional.empty()), input.getTileSize());
		}
		return input;
	}
}
