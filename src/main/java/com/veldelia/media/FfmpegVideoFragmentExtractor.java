package com.veldelia.media;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Cuts a part out of a video with ffmpeg, without re-encoding it.
 */
public class FfmpegVideoFragmentExtractor {

	private String command = "ffmpeg";

	public void setCommand(String command) {
		this.command = FfmpegRunner.orDefault(command);
	}

	/**
	 * Writes the part from startOffset seconds, running endOffset seconds when endOffset &gt; 0, else to the end.
	 */
	public void extract(File input, double startOffset, double endOffset, File output) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(command, "-y", "-loglevel", "error",
				"-ss", String.format(Locale.ROOT, "%.3f", startOffset), "-i", input.getAbsolutePath()));
		if (endOffset > 0) {
			cmd.addAll(List.of("-t", String.format(Locale.ROOT, "%.3f", endOffset)));
		}
		cmd.addAll(List.of("-c", "copy", output.getAbsolutePath()));
		FfmpegRunner.run(cmd, "fragment-extractor", Optional.empty());
	}
}
