/*
 * Builds one ffmpeg command that seeks into a video, samples frames through an fps filter (scaled
 * when a size is given) and writes numbered PNGs into a directory. After the run, the directory
 * listing supplies the images.
 */
package com.veldelia.media;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Extracts the frames of a video as PNG images with ffmpeg.
 */
public class FfmpegVideoImageExtractor {

	private String command = "ffmpeg";
	private double framesPerSecond = 1.0;

	public void setCommand(String command) {
		this.command = FfmpegRunner.orDefault(command);
	}

	public double getFramesPerSecond() {
		return framesPerSecond;
	}

	public void setFramesPerSecond(double framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}

	/**
	 * @return the images in order, named &lt;video name without extension&gt;-0001.png, ...
	 */
	public List<File> extractFramesPerSecond(File video, double framesPerSecond, File outputDirectory,
			ExtractTimeData timeData, Optional<Rectangle> size) throws IOException {
		// Strips only the last extension: "00012.ts" becomes "00012", so the images are
		// "00012-0001.png", "00012-0002.png" and so on.
		String name = video.getName().replaceFirst("\\.[^.]*$", "");
		String filter = "fps=" + framesPerSecond + size.map(s -> ",scale=" + s.width + ":" + s.height).orElse("");

		List<String> cmd = new ArrayList<>(List.of(command, "-y", "-loglevel", "error"));
		cmd.addAll(timeData.toFfmpegOptions());
		cmd.addAll(List.of("-i", video.getAbsolutePath(), "-vf", filter,
				new File(outputDirectory, name + "-%04d.png").getAbsolutePath()));
		FfmpegRunner.run(cmd, "image-extractor", Optional.empty());

		// Images are collected by name prefix from the directory, not from ffmpeg's output; the
		// zero-padded %04d numbers make name order follow frame order, e.g. -0009 before -0010.
		File[] images = outputDirectory.listFiles((dir, file) -> file.startsWith(name + "-") && file.endsWith(".png"));
		return Arrays.stream(images).sorted().collect(Collectors.toList());
	}
}
