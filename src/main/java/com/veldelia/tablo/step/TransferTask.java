/*
 * Uploads the merged file over SFTP when a host is configured, choosing a series and season folder
 * for an EpisodeRecording and the movie folder for any other recording. The remote folder is
 * created before the upload. The progress callback both reports bytes sent and returns false once
 * the task is cancelling. The SFTP session is closed in a finally block, even when mkdirs or put
 * throws, and the input is returned unchanged.
 */
package com.veldelia.tablo.step;

import com.veldelia.plex.PlexAliases;
import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.io.SftpPath;
import com.veldelia.tablo.io.SftpUtil;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.MergeData;
import com.veldelia.tablo.model.Recording;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * Uploads the merged video over SFTP to sftp.seriesDirectory/&lt;Series&gt;/Season NN/ or sftp.movieDirectory/;
 * with no sftp.host it hands the data on untouched.
 */
public class TransferTask extends AbstractStepTask<MergeData, MergeData> {

	@Override
	protected MergeData execute() throws IOException {
		Recording recording = input.getRecording();
		OrderedProperties settings = Settings.loadSettings();
		String host = settings.getProperty("sftp.host", "");
		// A missing sftp.host falls back to the empty default, so leaving it out and setting it
		// blank both skip the upload and report the step as complete.
		if (host.isEmpty()) {
			updateProgress(recording, 1, 1, "SFTP is not set up: the video stays in " + input.getMergedFile().getParent());
			return input;
		}

		SftpPath dir;
		if (recording instanceof EpisodeRecording) {
			EpisodeRecording episode = (EpisodeRecording) recording;
			// The series name goes through the alias lookup before it becomes a folder; season 3
			// gives Season 03, and season 12 gives Season 12.
			dir = SftpPath.of(Paths.get(settings.getProperty("sftp.seriesDirectory")))
					.resolve(PlexAliases.getInstance().getAlias(episode.getSeriesName()))
					.resolve(String.format("Season %02d", episode.getSeasonNumber()));
		} else {
			dir = SftpPath.of(Paths.get(settings.getProperty("sftp.movieDirectory")));
		}

		File file = input.getMergedFile();
		SftpUtil sftp = new SftpUtil();
		sftp.connect();
		try {
			sftp.mkdirs(dir);
			sftp.put(file, dir, (sent, total) -> {
				updateProgress(recording, sent, total, String.format("Transferring %s to %s:%s", file.getName(), host, dir));
				return !isCancelling();
			});
		} finally {
			sftp.closeSftp();
		}
		return input;
	}
}
