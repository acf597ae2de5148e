/*
 * Converts a video file by running ffmpeg as an external process and blocking until it exits.
 * convert builds the argument list, starts the process, reads its error stream on a daemon thread
 * through ProcessStreamReader, and turns a non-zero exit code or an I/O or interrupt failure into
 * an IllegalStateException.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.io.ProcessStreamReader;
import com.veldelia.tablo.io.RecordingsIO;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class FfmpegVideoConverter implements VideoConverter {

	private String ffmpegCommand = "ffmpeg";

	/**
	 * @return the ffmpegCommand
	 */
	public String getFfmpegCommand() {
		return ffmpegCommand;
	}

	/**
	 * @param ffmpegCommand the ffmpegCommand to set
	 */
	public void setFfmpegCommand(String ffmpegCommand) {
		this.ffmpegCommand = ffmpegCommand;
	}

	@Override
	public void convert(File input, File output, Optional<Double> start, Optional<Double> duration) {

		List<String> commands = new LinkedList<>();
		commands.add(ffmpegCommand);
		commands.add("-i");
		commands.add(input.getAbsolutePath());

		// Locale.ROOT keeps a dot as the decimal separator, so a start of 12.5 is passed as
		// 12.500; both -ss and -t come after the input.
		if (start.isPresent()) {
			commands.add("-ss");
			commands.add(String.format(Locale.ROOT, "%.3f", start.get()));
		}

		if (duration.isPresent()) {
			commands.add("-t");
			commands.add(String.format(Locale.ROOT, "%.3f", duration.get()));
		}

		commands.add(output.getAbsolutePath());

		ProcessBuilder builder = new ProcessBuilder(commands);
		try {
			Process process = builder.start();

			File logDir = RecordingsIO.getLogDirectory();
			ProcessStreamReader reader = new ProcessStreamReader("video-converter", process.getErrorStream(),
					Optional.of(logDir));
			// The error stream is read at the same time so that ffmpeg cannot stall on a full pipe
			// while waitFor blocks.
			Thread t = new Thread(reader);
			t.setDaemon(true);
			t.start();

			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new IllegalStateException("Video conversion failed with exit code " + exitCode);
			}

		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Video conversion failed. " + e.getMessage(), e);
		}

	}

}
