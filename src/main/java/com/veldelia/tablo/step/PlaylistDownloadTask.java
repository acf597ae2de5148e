/*
 * Runs the download step: copies each playlist entry's URL content into the recording's download
 * folder, then writes segments.json describing the files and segments.txt listing their absolute
 * paths, which MergeTask reads. A cancel is checked before each entry; after one, the files
 * already fetched are still listed and returned.
 */
package com.veldelia.tablo.step;

import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.PlaylistDownloadParam;
import com.veldelia.tablo.model.Recording;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

/**
 * Downloads every playlist entry to ~/Downloads/&lt;id&gt;/%05d.ts, and lists them in segments.json and
 * segments.txt.
 */
public class PlaylistDownloadTask extends AbstractStepTask<PlaylistDownloadParam, DownloadData> {

	@Override
	protected DownloadData execute() throws IOException {
		Playlist playlist = input.getPlaylist();
		Recording recording = playlist.getRecording();
		File dir = RecordingsIO.getDownloadDirectory(recording).toFile();
		dir.mkdirs();

		List<Playlist.Entry> entries = playlist.getEntries();
		JsonArrayBuilder segments = Json.createArrayBuilder();
		List<String> files = new ArrayList<>();
		double duration = 0.0;
		// Progress is reported before each fetch, so the first of 10 entries shows 0 percent.
		for (int i = 0; i < entries.size() && !checkCancelled(); i++) {
			updateProgress(recording, i, entries.size(), String.format("Downloading segment %d of %d", i + 1, entries.size()));
			Playlist.Entry entry = entries.get(i);
			// Entry 7 is saved as 00007.ts; the zero padding keeps file names sorting in playlist
			// order.
			File file = new File(dir, String.format("%05d.ts", i));
			try (InputStream is = entry.getUrl().openStream()) {
				// REPLACE_EXISTING lets a rerun overwrite files left by an earlier run.
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			segments.add(Json.createObjectBuilder()
					.add("number", i)
					.add("file", file.getAbsolutePath())
					.add("duration", entry.getDuration()));
			files.add(file.getAbsolutePath());
			// The sum of the fetched entries' durations, passed on in DownloadData.
			duration += entry.getDuration();
		}

		String json = Json.createObjectBuilder()
				.add("type", "aggregatedPlaylist")
				.add("recordingId", recording.getId())
				.add("segments", segments)
				.build().toString();
		Files.writeString(new File(dir, "segments.json").toPath(), json);
		File segmentsFile = new File(dir, "segments.txt");
		Files.write(segmentsFile.toPath(), files);
		return new DownloadData(recording, dir, segmentsFile, duration, input.getTileSize());
	}
}
