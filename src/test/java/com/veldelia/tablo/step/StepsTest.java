/*
 * Runs workflow steps end to end, using an ffmpeg that can be started by that name and the Tablo
 * data from TestSupport. The tests download and merge a movie, extract scaled frame images for
 * each segment, name the merged file from the general settings, and fail a merge whose input file
 * is missing. Steps are chained by passing their names, or a loaded workflow's step types, to
 * TestSupport.runWorkflow together with the starting data.
 */
package com.veldelia.tablo.step;

import com.veldelia.TestSupport;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.PlaylistDownloadParam;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.tablo.ui.GuiUtils;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.ui.WorkflowMetaLoader;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StepsTest {

	@TempDir
	Path home;

	@Test
	void mergeWorkflowDownloadsMergesAndPurges() throws Exception {
		RecordingsClient client = TestSupport.tablo();
		TestSupport.home(home, "general.videoCommand=ffmpeg");
		GuiUtils.setDefaultGuiSettings();
		Recording movie = TestSupport.tabloRecording(201);
		WorkflowMetaLoader loader = new WorkflowMetaLoader();
		loader.load();

		// The first non-default workflow is expected to download, merge and purge, so the test
		// depends on the order that WorkflowMetaLoader returns.
		TestSupport.runWorkflow(loader.getNonDefaultEntries().get(0).getStepBuilderTypes(), movie,
				new PlaylistDownloadParam(client.getPlaylist(movie), Optional.empty()));
		Path merged = home.resolve("Downloads/The Long Test (1999).mp4");
		// The merged movie must last 14 seconds, give or take 0.3.
		assertEquals(14.0, TestSupport.videoDuration(merged), 0.3);
		// After purging, the recording's download directory must be gone, while the merger log
		// must still exist.
		assertFalse(Files.exists(RecordingsIO.getDownloadDirectory(movie)));
		assertTrue(Files.exists(RecordingsIO.getLogDirectory().toPath().resolve("merger.log")));
	}

	@Test
	void imagesStepMakesScaledFramesOfEachSegment() throws Exception {
		RecordingsClient client = TestSupport.tablo();
		TestSupport.home(home, "general.videoCommand=ffmpeg", "imageExtractor.command=${general.videoCommand}",
				"imageExtractor.framesPerSecond=2");
		Recording episode = TestSupport.tabloRecording(102);

		TestSupport.runWorkflow(List.of("DOWNLOAD_PLAYLIST", "GENERATE_SEGMENT_IMAGES"), episode,
				new PlaylistDownloadParam(client.getPlaylist(episode), Optional.of(new Rectangle(64, 36))));
		Path dir = RecordingsIO.getDownloadDirectory(episode);
		assertTrue(Files.readString(dir.resolve("segments.json")).contains("\"type\":\"aggregatedPlaylist\""));
		// Four segments give four lines in segments.txt.
		assertEquals(4, Files.readAllLines(dir.resolve("segments.txt")).size());
		File[] tiles = dir.resolve("tiles").toFile().listFiles();
		// Recording 102 lasts 14 seconds, and at two frames per second that gives 28 tiles; each
		// name joins a five-digit segment number and a four-digit frame number, as in 00003-0004.
		assertEquals(28, tiles.length);
		assertTrue(dir.resolve("tiles/00003-0004.png").toFile().exists());
		assertEquals(64, ImageIO.read(tiles[0]).getWidth());
	}

	@Test
	void mergedFileIsNamedAndPlacedByTheGeneralSettings() throws Exception {
		TestSupport.home(home, "general.createDirectoryStructure=true", "general.replaceInvalidFileChars=true");
		Recording episode = TestSupport.episode(601, "Part: 1/2");
		// With both general flags on, the file goes under TV Shows, then the show, then the
		// season, and the ':' and '/' in the title become '_'.
		assertEquals(home.resolve("Downloads/TV Shows/Garden Talk/Season 01/Garden Talk - s01e02 - Part_ 1_2.mp4").toFile(),
				MergeTask.getMergedFile(episode, Settings.getGeneralSettings()));

		Settings.GeneralSettings plain = new Settings.GeneralSettings();
		// A new GeneralSettings is expected to have both flags off, so the raw title is kept; its
		// '/' then acts as a path separator, putting the file in a subfolder of Downloads.
		assertEquals(home.resolve("Downloads/Garden Talk - s01e02 - Part: 1/2.mp4").toFile(),
				MergeTask.getMergedFile(episode, plain));
	}

	@Test
	void aMergeWhoseFfmpegFailsFailsTheWorkflow() throws Exception {
		TestSupport.home(home, "merger.command=ffmpeg");
		Recording episode = TestSupport.episode(602, "Broken");
		// segments.txt lists one file that does not exist, so ffmpeg is expected to exit with code
		// 1.
		Path segments = Files.write(home.resolve("segments.txt"), List.of(home.resolve("missing.ts").toString()));
		// The progress model is obtained before the run so that the final message can be read
		// afterwards.
		AtomicReference<ProgressModel> model = TestSupport.progressOf(new IntegerIdentifier(602));

		TestSupport.runWorkflow(List.of("MERGE"), episode, new DownloadData(episode, home.toFile(), segments.toFile(), 1.0));
		// The failure must show up as the progress message with ffmpeg's exit code, and no merged
		// file may be left behind.
		assertTrue(model.get().getMessage().startsWith("Failed: ffmpeg failed (exit code 1): "), model.get().getMessage());
		assertFalse(home.resolve("Downloads/Garden Talk - s01e02 - Broken.mp4").toFile().exists());
	}
}
