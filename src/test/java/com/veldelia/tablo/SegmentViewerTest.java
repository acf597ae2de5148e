/*
 * Checks the segment viewer and its helpers against the server's sample recordings: tile loading
 * and a saved selection for a recording in blocks, a viewer merge handed to a workflow waiting in
 * SEGMENT_SELECTION, playing a tile's video in play mode, finding the edges of a break, and saving
 * and reloading blocks. Each test gets a fresh home with ffmpeg as video command and image
 * extractor at 2 frames per second, and the JavaFX toolkit started. Tests that need tile images
 * first run the workflow that downloads the playlist and makes the segment images.
 */
package com.veldelia.tablo;

import com.veldelia.TestSupport;
import com.veldelia.media.CommercialSegmentOffsetHandler;
import com.veldelia.media.CommercialSegmentTileSelector;
import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.SegmentBlockDao;
import com.veldelia.tablo.model.PlaylistDownloadParam;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.model.SegmentBlock;
import com.veldelia.tablo.ui.RecordingSegmentViewer;
import com.veldelia.tablo.ui.SegmentTile;
import com.veldelia.workflow.Workflow;
import com.veldelia.workflow.ui.GuiStepType;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SegmentViewerTest {

	/**
	 * Downloads the playlist, then makes the segment images that the tiles show.
	 */
	private static final List<String> IMAGE_STEPS = List.of("DOWNLOAD_PLAYLIST", "GENERATE_SEGMENT_IMAGES");

	@TempDir
	Path home;
	private RecordingsClient client;

	@BeforeEach
	void setUp() throws Exception {
		client = TestSupport.tablo();
		TestSupport.home(home, "general.videoCommand=ffmpeg", "imageExtractor.command=ffmpeg",
				"imageExtractor.framesPerSecond=2");
		TestSupport.startFx();
	}

	private static List<SegmentTile> loadTiles(SegmentModelProvider provider) throws InterruptedException {
		// The finish handler releases the latch; the per-index callback does nothing here.
		CountDownLatch loaded = new CountDownLatch(1);
		provider.loadSegmentTiles(index -> { }, event -> loaded.countDown(), 1.0);
		// Fails the test if loading has not finished within 60 s.
		assertTrue(loaded.await(60, TimeUnit.SECONDS));
		return provider.getTiles();
	}

	private Recording downloaded(int id, String... segmentFiles) throws Exception {
		// Copies the named segment files of the sample recording into its download folder, so code
		// that reads that folder finds them without a download.
		Recording recording = TestSupport.tabloRecording(id);
		Path dir = Files.createDirectories(RecordingsIO.getDownloadDirectory(recording));
		for (String file : segmentFiles) {
			Files.copy(TestSupport.tabloData().resolve(id + "/segs/" + file), dir.resolve(file));
		}
		return recording;
	}

	@Test
	void blockModelShowsGroupTilesAndKeepsTheSelection() throws Exception {
		Recording episode = TestSupport.tabloRecording(101);
		Playlist playlist = client.getPlaylist(episode);
		// Runs the image steps to the end so the provider finds the images.
		TestSupport.runWorkflow(IMAGE_STEPS, episode, new PlaylistDownloadParam(playlist, Optional.empty()));

		SegmentModelProvider provider = SegmentModelProvider.create(playlist, client, new GridPane());
		assertTrue(provider instanceof SegmentBlockModelProvider);
		List<SegmentTile> tiles = loadTiles(provider);
		// Recording 101 gives three tiles.
		assertEquals(3, tiles.size());
		// Deselects the middle tile; after saving, the selected-segments file has 4 lines.
		tiles.get(1).setSelected(false);
		provider.save();
		assertEquals(4, Files.readAllLines(provider.createSelectedSegmentsFile().toPath()).size());

		// A new provider on the same playlist reads the saved selection back, so only the middle
		// tile is unselected.
		List<SegmentTile> reopened = loadTiles(SegmentModelProvider.create(playlist, client, new GridPane()));
		assertEquals(List.of(true, false, true), reopened.stream().map(SegmentTile::isSelected).collect(Collectors.toList()));
	}

	@Test
	void viewerMergeHandsTheSelectionToTheWaitingWorkflow() throws Exception {
		Recording episode = TestSupport.tabloRecording(102);
		Playlist playlist = client.getPlaylist(episode);
		List<String> types = new ArrayList<>(IMAGE_STEPS);
		types.addAll(List.of("SEGMENT_SELECTION", "MERGE"));
		Workflow workflow = TestSupport.startWorkflow(types, episode, new PlaylistDownloadParam(playlist, Optional.empty()));
		// The workflow waits in the selection step until the viewer's merge finishes it.
		TestSupport.await(() -> workflow.getCurrentStep().getType() == GuiStepType.SEGMENT_SELECTION);
		Thread.sleep(300);

		RecordingSegmentViewer viewer = TestSupport.onFx(() -> new RecordingSegmentViewer(client, playlist, null));
		Labeled merge = toolbarItem(viewer, "Merge");
		// Waits until the Merge button is visible before clicking it.
		TestSupport.await(merge::isVisible);
		TestSupport.click(merge);

		TestSupport.await(workflow::isFinished);
		// The MERGE step's video in the home's Downloads folder must last the sample's 14 s,
		// within 0.3 s.
		assertEquals(14.0, TestSupport.videoDuration(home.resolve("Downloads/Garden Talk - s01e02 - Tomatoes.mp4")), 0.3);
	}

	@Test
	void playModeConvertsTheClickedTileAndPlaysIt() throws Exception {
		Recording episode = TestSupport.tabloRecording(101);
		Playlist playlist = client.getPlaylist(episode);
		TestSupport.runWorkflow(IMAGE_STEPS, episode, new PlaylistDownloadParam(playlist, Optional.empty()));
		RecordingSegmentViewer viewer = TestSupport.onFx(() -> new RecordingSegmentViewer(client, playlist, null));
		TestSupport.onFx(() -> {
			viewer.show();
			return viewer;
		});
		TestSupport.await(toolbarItem(viewer, "Merge")::isVisible);
		// The root VBox holds the toolbar first and the scroll pane second; the second child of
		// the tile grid is used.
		ScrollPane scroll = (ScrollPane) ((VBox) viewer.getScene().getRoot()).getChildren().get(1);
		SegmentTile tile = (SegmentTile) ((GridPane) scroll.getContent()).getChildren().get(1);

		ToggleButton play = toolbarItem(viewer, "Play");
		TestSupport.onFx(() -> {
			play.setSelected(true);
			return play;
		});
		// The tile's image name with .png swapped for .m4v names the video a click makes; the part
		// before the first '-' names the .ts segment it comes from.
		String video = tile.getSegment().getImageFile().getName().replace(".png", ".m4v");
		Path source = RecordingsIO.getDownloadDirectory(episode).resolve(video.substring(0, video.indexOf('-')) + ".ts");
		// With the source moved away the click cannot convert, so the tile keeps showing its icon.
		Path aside = Files.move(source, home.resolve("aside.ts"));
		TestSupport.click(tile);
		assertSame(tile.getIconView(), TestSupport.onFx(tile::getCenter));
		Files.move(aside, source);
		Locale locale = Locale.getDefault();
		// With the source back and a German default locale, which writes decimals with a comma,
		// the click must still convert; the old locale is restored right after.
		Locale.setDefault(Locale.GERMANY);
		TestSupport.click(tile);
		Locale.setDefault(locale);
		assertTrue(Files.size(RecordingsIO.getDownloadDirectory(episode).resolve(video)) > 0);
		// A converted tile shows a MediaView in its center.
		assertTrue(TestSupport.onFx(tile::getCenter) instanceof MediaView);
		// A third click turns the tile back to its icon.
		TestSupport.click(tile);
		assertSame(tile.getIconView(), TestSupport.onFx(tile::getCenter));
	}

	@Test
	void breakDetectionSelectsTheFramesAroundTheBreak() throws Exception {
		Recording episode = downloaded(101, "00000.ts", "00001.ts", "00002.ts");
		// Eight tiles numbered 0 to 7, each with a blank 4x4 image.
		List<SegmentTile> tiles = IntStream.range(0, 8)
				.mapToObj(i -> new SegmentTile(new RecordingSegment(i), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)))
				.collect(Collectors.toList());
		CommercialSegmentTileSelector selector = new CommercialSegmentTileSelector();

		// Frame 10 of block 1 as break start selects tiles 0 and 1 only.
		assertTrue(selector.selectCommercialStartTiles(tiles, episode, frame(10, 1, 4.0)));
		assertEquals(List.of(true, true, false, false, false, false, false, false), selected(tiles));
		// Frame 20 of block 2 as break end selects tiles 2 to 7 and clears 0 and 1.
		assertTrue(selector.selectCommercialEndTiles(tiles, episode, frame(20, 2, 4.0)));
		assertEquals(List.of(false, false, true, true, true, true, true, true), selected(tiles));
		// Frame 0 of block 0 is refused as a break start.
		assertFalse(selector.selectCommercialStartTiles(tiles, episode, frame(0, 0, 4.0)));

		RecordingSegment beforeBreak = frame(11, 1, 4.0);
		// For frame 11, the start handler sets an end offset of about 1.0 s.
		assertTrue(new CommercialSegmentOffsetHandler().setCommercialStartOffset(beforeBreak, episode));
		assertEquals(1.0, beforeBreak.getEndOffset(), 0.05);
		RecordingSegment afterBreak = frame(21, 2, 4.0);
		// For frame 21, the end handler sets a start offset of about 1.0 s.
		assertTrue(new CommercialSegmentOffsetHandler().setCommercialEndOffset(afterBreak, episode));
		assertEquals(1.0, afterBreak.getStartOffset(), 0.05);
		// Frame 1 of block 0 is refused as a break end.
		assertFalse(new CommercialSegmentOffsetHandler().setCommercialEndOffset(frame(1, 0, 4.0), episode));
	}

	@Test
	void savedBlocksListWholeCutAndEmptyBlocks() throws Exception {
		Recording episode = downloaded(101, "00000.ts", "00001.ts", "00002.ts");
		// Block 0 fully selected, block 1 with its first two of four 1.0 s frames selected, block
		// 2 unselected.
		List<SegmentBlock> blocks = List.of(block(0, true, true), block(1, true, true, false, false),
				block(2, false, false));
		// The first frame of block 1 now starts 1.0 s in.
		blocks.get(1).getSegments().get(0).setStartOffset(1.0);

		new SegmentBlockDao().persist(episode, blocks);
		Path dir = RecordingsIO.getDownloadDirectory(episode);
		// Block 0 is listed whole and block 1 as a cut file; block 2, with nothing selected, is
		// left out.
		assertEquals(List.of(dir.resolve("00000.ts").toString(), dir.resolve("cut-00001-00100.ts").toString()),
				Files.readAllLines(SegmentBlockDao.getSelectedSegmentFile(episode)));
		// Block 1 keeps 0 to 2 s minus the 1.0 s start offset, about 1.0 s, within 0.4 s.
		assertEquals(1.0, TestSupport.videoDuration(dir.resolve("cut-00001-00100.ts")), 0.4);

		List<SegmentBlock> loaded = new SegmentBlockDao().loadSegmentBlocks(episode);
		// Reloading gives back every frame of all three blocks, unselected ones included, compared
		// through toString.
		assertEquals(blocks.stream().flatMap(b -> b.getSegments().stream()).map(RecordingSegment::toString)
				.collect(Collectors.toList()), loaded.stream().flatMap(b -> b.getSegments().stream())
				.map(RecordingSegment::toString).collect(Collectors.toList()));
		// toString and parse give back the same text for a frame with an offset.
		assertEquals(blocks.get(1).getSegments().get(0).toString(),
				RecordingSegment.parse(blocks.get(1).getSegments().get(0).toString()).toString());
	}

	private static RecordingSegment frame(int number, int blockNumber, double duration) {
		// A frame with only its number, block number and duration set.
		RecordingSegment segment = new RecordingSegment(number);
		segment.setBlockNumber(blockNumber);
		segment.setDuration(duration);
		return segment;
	}

	private static SegmentBlock block(int number, boolean... selected) {
		// Splits a 4 s block evenly among its frames: four flags give 1.0 s frames starting at 0,
		// 1, 2 and 3 s, numbered block times 100 plus the index.
		double duration = 4.0 / selected.length;
		List<RecordingSegment> segments = new ArrayList<>();
		for (int i = 0; i < selected.length; i++) {
			RecordingSegment segment = frame(number * 100 + i, number, duration);
			segment.setStartPosition(i * duration);
			segment.setSelected(selected[i]);
			segments.add(segment);
		}
		return new SegmentBlock(number, segments);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Labeled> T toolbarItem(RecordingSegmentViewer viewer, String text) {
		// The toolbar is the root's first child; the first Labeled item with exactly this text is
		// returned, and get throws if there is none.
		ToolBar toolbar = (ToolBar) ((VBox) viewer.getScene().getRoot()).getChildren().get(0);
		return (T) toolbar.getItems().stream()
				.filter(item -> item instanceof Labeled && text.equals(((Labeled) item).getText())).findFirst().get();
	}

	private static List<Boolean> selected(List<SegmentTile> tiles) {
		return tiles.stream().map(SegmentTile::isSelected).collect(Collectors.toList());
	}
}
