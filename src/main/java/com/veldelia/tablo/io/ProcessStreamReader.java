package com.veldelia.tablo.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Reads a process' output stream to its end, so that the process never stalls on a full pipe, writing it to
 * &lt;logDirectory&gt;/&lt;name&gt;.log when there is a log directory.
 */
public class ProcessStreamReader implements Runnable {

	private final String name;
	private final InputStream stream;
	private final Optional<File> logDirectory;
	private final StringBuilder output = new StringBuilder();

	public ProcessStreamReader(String name, InputStream stream, Optional<File> logDirectory) {
		this.name = name;
		this.stream = stream;
		this.logDirectory = logDirectory;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				Writer log = logDirectory.isPresent()
						? new FileWriter(Paths.get(logDirectory.get().getAbsolutePath(), name + ".log").toFile())
						: Writer.nullWriter()) {
			String line;
			while ((line = reader.readLine()) != null) {
				log.write(line + System.lineSeparator());
				synchronized (output) {
					output.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			// the process ended or the log could not be written: nothing more to read
		}
	}

	/**
	 * @return what has been read so far
	 */
	public String getOutput() {
		synchronized (output) {
			return output.toString();
		}
	}
}
