/*
 * Runs an external command (ffmpeg by default) and blocks until it ends. Standard error is merged
 * into standard output, and a ProcessStreamReader reads the combined stream on the calling thread.
 * The exit code then decides whether the trimmed output is returned or an IOException is thrown
 * with the last output line.
 */
package com.veldelia.media;

import com.veldelia.tablo.io.ProcessStreamReader;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Optional;

/**
 * Runs ffmpeg to its end.
 */
public final class FfmpegRunner {

	private FfmpegRunner() {
	}

	/**
	 * @return ffmpeg's output
	 * @throws IOException when ffmpeg does not start or exits with another code than 0, with ffmpeg's last message
	 */
	public static String run(List<String> command, String logName, Optional<File> logDirectory) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ProcessStreamReader reader = new ProcessStreamReader(logName, process.getInputStream(), logDirectory);
		// The output is read to its end before waitFor, so the process never stalls on a full
		// pipe.
		reader.run();
		try {
			int exitCode = process.waitFor();
			String output = reader.getOutput().trim();
			if (exitCode != 0) {
				// lastIndexOf gives -1 when the output is a single line, so +1 keeps all of it;
				// for "a\nb", the message is "b".
				String message = output.substring(output.lastIndexOf('\n') + 1);
				throw new IOException(String.format("%s failed (exit code %d): %s", command.get(0), exitCode, message));
			}
			return output;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(command.get(0) + " was interrupted");
		}
	}

	public static String orDefault(String command) {
		return command == null || command.isEmpty() ? "ffmpeg" : command;
	}
}
