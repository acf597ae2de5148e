/*
 * Provides tiles for a recording saved as numbered segment files. The duration estimate divides
 * the recording's total duration evenly across the tiles. save writes the selected segments
 * through RecordingsIO. createSelectedSegmentsFile writes one absolute segment path per line,
 * first cutting any segment that has a start or end offset into a separate trimmed file. The tiles
 * list and playlist come from the base class, and this class does not implement tile loading.
 */
package com.veldelia.tablo;

import com.veldelia.media.FfmpegVideoFragmentExtractor;
import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.ui.GuiUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.scene.layout.GridPane;

public class DownloadedSegmentModelProvider extends SegmentModelProvider {

    public DownloadedSegmentModelProvider(Playlist playlist, RecordingsClient client, GridPane tilesContainer) {
        super(playlist, client, tilesContainer);
    }

    @Override
    public double getSelectedSegmentDuration() {

        double totalDuration = playlist.getRecording().getVideoDetails().getDuration();
        // Each tile is treated as an equal share of the recording. For example, 600 s over 120
        // tiles is 5 s each, so 7 selected tiles report 35 s. With no tiles the division gives
        // Infinity, and 0 times that is NaN.
        double avgDuration = totalDuration / tiles.size();

        long selectedCount = tiles.stream().filter(e -> e.isSelected()).count();

        return selectedCount * avgDuration;
    }

    /**
     * Saves the selected segments.
     */
    @Override
    public void save() {
        try {
            // Segments are sorted by their natural order, so the stored selection does not depend
            // on the order of the tiles.
            List<RecordingSegment> list = tiles.stream()
                    .filter(e -> e.isSelected())
                    .map(e -> e.getSegment())
                    .sorted()
                    .collect(Collectors.toList());

            RecordingsIO.saveSegmentSelections(playlist.getRecording(), list);
        } catch (IOException e) {
            // The failure is shown to the user and the method returns normally, unlike the block
            // provider's save.
            GuiUtils.showErrorMessage("Error occured while saving selected segments. " + e.getMessage());
        }
    }

    @Override
    public File createSelectedSegmentsFile() {
        // This list is not sorted, so the output file lists segments in tile order.
        List<RecordingSegment> selected = tiles.stream()
                .filter(e -> e.isSelected())
                .map(e -> e.getSegment())
                .collect(Collectors.toList());

        File directory = RecordingsIO.getRootPath(playlist.getRecording()).toFile();
        String rootDir = directory.getAbsolutePath();

        // FileWriter truncates any existing file of this name in the recording's root path.
        File selectedSegmentsFile = Paths.get(rootDir, "selected-segments.txt").toFile();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(selectedSegmentsFile))) {

            FfmpegVideoFragmentExtractor trimmer = new FfmpegVideoFragmentExtractor();
            Settings.GeneralSettings settings = Settings.getGeneralSettings();
            trimmer.setCommand(settings.getVideoCommand());

            for (RecordingSegment segment : selected) {

                // Zero-padded to five digits, so segment 42 maps to 00042.ts.
                String fileName = String.format("%05d.ts", segment.getNumber());
                File segmentFile = Paths.get(rootDir, fileName).toFile();

                if (!segmentFile.exists()) {
                    String msg = "Segment file not found: " + segmentFile;
                    // One missing file stops the whole write. The list file keeps the lines
                    // written so far, and the exception is wrapped below.
                    throw new FileNotFoundException(msg);
                }

                double offsetSize = 0.0;

                // A trim happens only when an offset is positive. For example, start 1.5 and end 0
                // produce trimmed-00042.ts, and that path replaces the original on its line.
                if (segment.getStartOffset() > offsetSize || segment.getEndOffset() > offsetSize) {
                    /* Trim video by start/end offset. */
                    String trimmedName = String.format("trimmed-%05d.ts", segment.getNumber());
                    File trimmedFile = Paths.get(rootDir, trimmedName).toFile();

                    trimmer.extract(segmentFile, segment.getStartOffset(), segment.getEndOffset(), trimmedFile);
                    segmentFile = trimmedFile;
                }

                writer.write(segmentFile.getAbsolutePath());
                writer.newLine();
            }
            return selectedSegmentsFile;
        } catch (IOException e) {
            // Every IOException here, including a missing segment, reaches the caller as an
            // unchecked exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void loadSegmentTiles(Consumer<Integer> onTileAdded, Consumer<WorkerStateEvent> onSucceed, final double imageScaleFactor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
