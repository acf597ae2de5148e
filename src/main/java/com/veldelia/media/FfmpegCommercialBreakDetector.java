/*
 * Runs ffmpeg's blackdetect filter over part of a video and treats the last stretch of black
 * frames it reports as the break. hasBreak builds the command from the settings' video command and
 * the time data's seek options, then scans the text that FfmpegRunner.run returns. The last match
 * is stored in two fields that the getters read, so the getters only make sense after a hasBreak
 * call that returned true.
 */
package com.veldelia.media;

import com.veldelia.tablo.io.Settings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a break as a stretch of black frames, with ffmpeg's blackdetect filter.
 */
public class FfmpegCommercialBreakDetector implements CommercialBreakDetector {

	/**
	 * Matches blackdetect's "black_start:X black_end:Y" report. Both groups are plain decimals in
	 * seconds.
	 */
	private static final Pattern BLACK = Pattern.compile("black_start:\\s*([0-9.]+)\\s+black_end:\\s*([0-9.]+)");

	private int breakMinBlackFrameCount = 2;
	private int testFramesPerSeconds = 30;
	private double lastBreakStartPosition;
	private double lastBreakEndPosition;

	public void setBreakMinBlackFrameCount(int breakMinBlackFrameCount) {
		this.breakMinBlackFrameCount = breakMinBlackFrameCount;
	}

	public void setTestFramesPerSeconds(int testFramesPerSeconds) {
		this.testFramesPerSeconds = testFramesPerSeconds;
	}

	@Override
	public boolean hasBreak(File video, ExtractTimeData timeData) {
		String command = FfmpegRunner.orDefault(Settings.getGeneralSettings().getVideoCommand());
		// The shortest black stretch that counts. With the defaults, 2 frames at 30 fps gives
		// 0.067 seconds.
		double minDuration = (double) breakMinBlackFrameCount / testFramesPerSeconds;
		List<String> cmd = new ArrayList<>(List.of(command, "-hide_banner", "-nostats"));
		cmd.addAll(timeData.toFfmpegOptions());
		cmd.addAll(List.of("-i", video.getAbsolutePath(), "-an", "-vf",
				String.format(Locale.ROOT, "fps=%d,blackdetect=d=%.3f", testFramesPerSeconds, minDuration), "-f", "null", "-"));
		try {
			Matcher matcher = BLACK.matcher(FfmpegRunner.run(cmd, "break-detector", Optional.empty()));
			boolean found = false;
			// Each match overwrites the fields, so only the last stretch remains. With no match,
			// the fields keep the previous call's values.
			while (matcher.find()) {
				lastBreakStartPosition = Double.parseDouble(matcher.group(1));
				lastBreakEndPosition = Double.parseDouble(matcher.group(2));
				found = true;
			}
			return found;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public double getLastBreakStartPosition() {
		return lastBreakStartPosition;
	}

	@Override
	public double getLastBreakEndPosition() {
		return lastBreakEndPosition;
	}
}
