/*
 * Runs the merge step: applies the "merger" settings to this task's command, options and log flag,
 * turns the downloaded segments file into an ffmpeg concat list, and runs ffmpeg to write the
 * merged video. The output path comes from getMergedFile with the general settings, and the result
 * carries the merged file together with the download folder for the steps after it.
 */
package com.veldelia.tablo.step;

import com.veldelia.media.FfmpegRunner;
import com.veldelia.plex.PlexAliases;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.MergeData;
import com.veldelia.tablo.model.Recording;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Concatenates the files that the data's segments file lists into the merged video, with ffmpeg's concat demuxer,
 * configured from the "merger" settings.
 */
public class MergeTask extends AbstractStepTask<DownloadData, MergeData> {

	private String command = "ffmpeg";
	private String options = "";
	private boolean logOutput;

	@Override
	protected MergeData execute() throws IOException {
		// Called on each run, so changes to merger.command, merger.options or merger.logOutput
		// take effect on the next merge.
		Settings.configure(this, "merger");
		Recording recording = input.getRecording();
		File output = getMergedFile(recording, Settings.getGeneralSettings());
		// Creates the target folder, which may be a new TV Shows or Movies subfolder.
		output.getParentFile().mkdirs();

		File list = new File(input.getDownloadDirectory(), "concat.txt");
		List<String> lines = Files.readAllLines(input.getSegmentsFile().toPath()).stream()
				.filter(line -> !line.isBlank())
				.map(line -> "file '" + line.replace("'", "'\\''") + "'")
				.collect(Collectors.toList());
		Files.write(list.toPath(), lines);

		updateProgress(recording, 0, 1, "Merging into " + output.getName());
		// -safe 0 lets the concat list name absolute paths; -y overwrites an existing output.
		List<String> cmd = new ArrayList<>(List.of(FfmpegRunner.orDefault(command), "-y", "-f", "concat", "-safe", "0",
				"-i", list.getAbsolutePath()));
		if (!options.isBlank()) {
			// Options are split on whitespace, so a single option value can't contain a space.
			cmd.addAll(Arrays.asList(options.trim().split("\\s+")));
		}
		cmd.add(output.getAbsolutePath());
		FfmpegRunner.run(cmd, "merger", logOutput ? Optional.of(RecordingsIO.getLogDirectory()) : Optional.empty());
		return new MergeData(recording, output, input.getDownloadDirectory());
	}

	/**
	 * @return ~/Downloads/&lt;name&gt;.mp4, or under "TV Shows/&lt;Series&gt;/Season NN" or "Movies" when the
	 *         directory structure is set; the series name through its alias
	 */
	static File getMergedFile(Recording recording, Settings.GeneralSettings settings) {
		String name = recording.getRecordingName();
		Path dir = RecordingsIO.getDownloadDirectory();
		if (recording instanceof EpisodeRecording) {
			EpisodeRecording episode = (EpisodeRecording) recording;
			String series = PlexAliases.getInstance().getAlias(episode.getSeriesName());
			// The recording name starts with the series name, so swapping that prefix for the
			// alias turns "Show - s01e02 - Ep" into "Alias - s01e02 - Ep".
			name = series + name.substring(episode.getSeriesName().length());
			if (settings.isCreateDirectoryStructure()) {
				// With the structure on, season 1 of Alias lands in Downloads/TV
				// Shows/Alias/Season 01.
				dir = dir.resolve("TV Shows").resolve(clean(series, settings))
						.resolve(String.format("Season %02d", episode.getSeasonNumber()));
			}
		} else if (settings.isCreateDirectoryStructure()) {
			dir = dir.resolve("Movies");
		}
		return dir.resolve(clean(name, settings) + ".mp4").toFile();
	}

	private static String clean(String name, Settings.GeneralSettings settings) {
		// Replaces each of \ / : * ? " < > | with an underscore, so "A/B: C" becomes "A_B_ C".
		return settings.isReplaceInvalidFileChars() ? name.replaceAll("[\\\\/:*?\"<>|]", "_") : name;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setLogOutput(boolean logOutput) {
		this.logOutput = logOutput;
	}
}
