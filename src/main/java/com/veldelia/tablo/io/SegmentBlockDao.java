/*
 * Saves and loads a recording's segment blocks. A block is one numbered .ts file, and its segments
 * are the frames shown for it, each with a selection and optional offsets.
 * createPlaylistSegmentTileBlocks builds the blocks from a playlist and its tile images. persist
 * writes them to segment-blocks.json as each segment's string form, which loadSegmentBlocks reads
 * back through RecordingSegment.parse. persist also cuts the selected parts out with ffmpeg and
 * lists the files to merge, in block order, in selected-segments.txt.
 */
package com.veldelia.tablo.io;

import com.veldelia.media.FfmpegVideoFragmentExtractor;
import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.model.SegmentBlock;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

/**
 * Keeps the segment blocks of a recording, with their frames' selection, in segment-blocks.json, and writes the
 * pieces to merge to selected-segments.txt.
 */
public class SegmentBlockDao {

	private static Path getBlocksFile(Recording recording) {
		return RecordingsIO.getRootPath(recording).resolve("segment-blocks.json");
	}

	public static Path getSelectedSegmentFile(Recording recording) {
		return RecordingsIO.getRootPath(recording).resolve("selected-segments.txt");
	}

	/**
	 * @return the saved blocks, empty before the first save
	 */
	public List<SegmentBlock> loadSegmentBlocks(Recording recording) throws IOException {
		Path file = getBlocksFile(recording);
		List<SegmentBlock> blocks = new ArrayList<>();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file); JsonReader json = Json.createReader(reader)) {
				for (JsonObject block : json.readArray().getValuesAs(JsonObject.class)) {
					List<RecordingSegment> segments = block.getJsonArray("segments").getValuesAs(JsonString.class).stream()
							.map(line -> RecordingSegment.parse(line.getString()))
							.collect(Collectors.toList());
					blocks.add(new SegmentBlock(block.getInt("number"), segments));
				}
			}
		}
		return blocks;
	}

	/**
	 * @return a block a playlist entry, its frames the entry's images in the tiles directory, all selected
	 */
	public List<SegmentBlock> createPlaylistSegmentTileBlocks(Playlist playlist, File tilesDirectory) throws IOException {
		List<SegmentBlock> blocks = new ArrayList<>();
		int number = 0;
		for (int i = 0; i < playlist.getEntries().size(); i++) {
			// The tiles of entry i are found by their name prefix, e.g. "00003-" for the fourth
			// entry.
			String prefix = String.format("%05d-", i);
			File[] images = tilesDirectory.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".png"));
			// listFiles returns null when the directory can't be listed. An empty array only
			// leaves the block without segments.
			if (images == null) {
				throw new IOException("No segment images found in " + tilesDirectory);
			}
			Arrays.sort(images);
			// Each tile stands for an equal share of its entry: a 10-second entry with 4 tiles
			// gives 2.5 seconds per segment, starting at 0, 2.5, 5 and 7.5. Math.max keeps the
			// divisor at least 1 when there are no tiles.
			double duration = playlist.getEntries().get(i).getDuration() / Math.max(1, images.length);
			List<RecordingSegment> segments = new ArrayList<>();
			for (int j = 0; j < images.length; j++) {
				// number keeps counting across blocks, so every segment of the recording gets a
				// distinct number.
				RecordingSegment segment = new RecordingSegment(number++);
				segment.setBlockNumber(i);
				segment.setStartPosition(j * duration);
				segment.setDuration(duration);
				segment.setImageFile(images[j]);
				segment.setSelected(true);
				segments.add(segment);
			}
			blocks.add(new SegmentBlock(i, segments));
		}
		return blocks;
	}

	/**
	 * Saves the blocks and writes the pieces to merge: a block with all its frames kept is listed whole, else each
	 * run of kept frames is cut out of it.
	 */
	public void persist(Recording recording, List<SegmentBlock> blocks) throws IOException {
		JsonArrayBuilder json = Json.createArrayBuilder();
		List<String> selected = new ArrayList<>();
		FfmpegVideoFragmentExtractor extractor = new FfmpegVideoFragmentExtractor();
		extractor.setCommand(Settings.getGeneralSettings().getVideoCommand());
		Path dir = RecordingsIO.getRootPath(recording);

		for (SegmentBlock block : blocks) {
			JsonArrayBuilder segments = Json.createArrayBuilder();
			block.getSegments().forEach(segment -> segments.add(segment.toString()));
			json.add(Json.createObjectBuilder().add("number", block.getNumber()).add("segments", segments));

			File video = dir.resolve(String.format("%05d.ts", block.getNumber())).toFile();
			List<List<RecordingSegment>> runs = getSelectedRuns(block.getSegments());
			// A block is used as its file unchanged only when one run covers every segment and no
			// segment has offsets. A block with no selected segments yields no runs and is left
			// out of the list.
			if (runs.size() == 1 && runs.get(0).size() == block.getSegments().size() && !hasOffsets(runs.get(0))) {
				selected.add(video.getAbsolutePath());
				continue;
			}
			for (List<RecordingSegment> run : runs) {
				RecordingSegment first = run.get(0);
				RecordingSegment last = run.get(run.size() - 1);
				// Offsets are seconds from the segment's start. With 2.5-second segments selected
				// as [yes, yes, no, yes], there are two runs: the first cut spans 0 to 5.0, the
				// second 7.5 to 10.0. An end offset above zero ends the run at start offset plus
				// end offset instead of at the segment's full duration.
				double start = first.getStartPosition() + first.getStartOffset();
				double end = last.getStartPosition() + (last.getEndOffset() > 0
						? last.getStartOffset() + last.getEndOffset()
						: last.getDuration());
				// Named by block number and first segment number, so each run gets its own file.
				File cut = dir.resolve(String.format("cut-%05d-%05d.ts", block.getNumber(), first.getNumber())).toFile();
				extractor.extract(video, start, end - start, cut);
				selected.add(cut.getAbsolutePath());
			}
		}
		// Both files are written only after every cut has succeeded. A failed extraction throws
		// before either file is touched.
		Files.writeString(getBlocksFile(recording), json.build().toString());
		Files.write(getSelectedSegmentFile(recording), selected);
	}

	private static List<List<RecordingSegment>> getSelectedRuns(List<RecordingSegment> segments) {
		List<List<RecordingSegment>> runs = new ArrayList<>();
		List<RecordingSegment> run = null;
		for (RecordingSegment segment : segments) {
			// An unselected segment ends the current run, so the next selected one starts a new
			// list.
			if (!segment.isSelected()) {
				run = null;
			} else {
				if (run == null) {
					run = new ArrayList<>();
					runs.add(run);
				}
				run.add(segment);
			}
		}
		return runs;
	}

	private static boolean hasOffsets(List<RecordingSegment> run) {
		return run.stream().anyMatch(segment -> segment.getStartOffset() > 0 || segment.getEndOffset() > 0);
	}
}
