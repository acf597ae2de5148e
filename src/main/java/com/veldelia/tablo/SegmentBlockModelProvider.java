/*
 * Provides tiles for an aggregated recording whose segments are grouped into blocks. The
 * constructor loads the saved blocks through SegmentBlockDao or builds them from the playlist's
 * tiles directory. It then sets how many consecutive segments share one tile from the block size
 * and the thumbnail fps setting. loadSegmentTiles runs TileLoader on a daemon thread, which fills
 * the inherited tiles list and reports each new tile index. save persists the blocks, and the
 * selected-segment file path comes from the DAO.
 */
package com.veldelia.tablo;

import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.SegmentBlockDao;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.model.SegmentBlock;
import com.veldelia.tablo.ui.GuiUtils;
import com.veldelia.tablo.ui.SegmentGroupTile;
import com.veldelia.tablo.ui.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.layout.GridPane;

public class SegmentBlockModelProvider extends SegmentModelProvider {

    private final List<SegmentBlock> blocks;
    private int blockSize = 5;

    /**
     * The constructor overwrites this with blockSize times fps. The fps setting defaults to 1,
     * giving 5; fps 2 gives 10 segments per tile.
     */
    private int framesToTileRatio = 5; /* default - 1 frame per second. */

    public SegmentBlockModelProvider(Playlist playlist, RecordingsClient client, GridPane tilesContainer) {
        super(playlist, client, tilesContainer);

        String root = RecordingsIO.getDownloadDirectory(playlist.getRecording()).toString();
        File tilesDir = Paths.get(root, "tiles").toFile();

        try {
            SegmentBlockDao dao = new SegmentBlockDao();

            List<SegmentBlock> list = dao.loadSegmentBlocks(playlist.getRecording());

            // An empty saved list means nothing has been persisted yet, so blocks are built from
            // the tiles directory under the download directory.
            if (list.isEmpty()) {
                list = dao.createPlaylistSegmentTileBlocks(playlist, tilesDir);
            }

            blocks = list;
        } catch (IOException ex) {
            // A DAO failure makes construction fail with an unchecked exception.
            throw new RuntimeException(ex.getMessage(), ex);
        }

        int fps = getThumbnailGeneratorFps();
        framesToTileRatio = blockSize * fps;
    }

    /**
     * Gets the frames per second setting used to generate thumbnails.
     * This value is used to map layered grid tiles to segments.
     * @return The frames per second thumbnails are generated at.
     */
    private int getThumbnailGeneratorFps() {
        try {
            Properties props = Settings.loadSettings();
            // A missing key and an unreadable settings file both give 1. A non-numeric value
            // throws NumberFormatException, which is not caught here.
            String fpsString = props.getProperty("imageExtractor.framesPerSecond", "1");
            return Integer.parseInt(fpsString);
        } catch (IOException e) {
            return 1;
        }
    }

    @Override
    public File createSelectedSegmentsFile() {
        // Nothing is written here; the DAO only supplies the path.
        return SegmentBlockDao.getSelectedSegmentFile(playlist.getRecording()).toFile();
    }

    @Override
    public double getSelectedSegmentDuration() {
        // Adds up each selected segment's own duration instead of averaging over the tiles.
        return getSelectedSegments().stream().mapToDouble(e -> e.getDuration()).sum();
    }

    @Override
    public void save() {
        try {
            SegmentBlockDao dao = new SegmentBlockDao();
            // The whole block list is persisted, not the tiles.
            dao.persist(playlist.getRecording(), blocks);
        } catch (IOException e) {
            // Errors propagate as unchecked exceptions rather than being shown as a message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void loadSegmentTiles(Consumer<Integer> onTileAdded, Consumer<WorkerStateEvent> onSucceed, final double imageScaleFactor) {

        Task<Void> task = new TileLoader(imageScaleFactor, onTileAdded);

        // Task event handlers run on the JavaFX application thread. A failure shows its message
        // instead of calling onSucceed.
        task.setOnFailed(e -> GuiUtils.showErrorMessage("Error loading grid.  " + task.getException().getMessage()));
        task.setOnSucceeded(e -> onSucceed.accept(e));

        Thread thread = new Thread(task);
        // As a daemon, the loader thread does not keep the JVM running after the application
        // exits.
        thread.setDaemon(true);
        thread.start();
    }

    private class TileLoader extends Task<Void> {

        private final double imageScaleFactor;
        private final Consumer<Integer> onTileAdded;

        public TileLoader(double imageScaleFactor, Consumer<Integer> onTileAdded) {
            this.imageScaleFactor = imageScaleFactor;
            this.onTileAdded = onTileAdded;
        }

        @Override
        protected Void call() throws Exception {

            // Flattens every block's segments into one list.
            List<RecordingSegment> models = blocks.stream()
                    .flatMap(e -> e.getSegments().stream())
                    .collect(Collectors.toList());

            // Natural order places consecutive segments next to each other, so each run of
            // framesToTileRatio segments forms one tile.
            models.sort((a, b) -> a.compareTo(b));

            // If there are no segments, get(0) throws and the task's failure handler shows the
            // error.
            double startPosition = models.get(0).getStartPosition();

            SegmentGroupTile tile = null;

            int groupCount = 0;

            for (int i=0; i<models.size(); i++) {
                RecordingSegment model = models.get(i);

                // With a ratio of 5, indices 0, 5 and 10 start new tiles, and indices 1 through 4
                // join the tile started at 0.
                if (i % framesToTileRatio != 0 && tile != null) {
                    tile.addSegment(model);
                } else {

                    BufferedImage image = loadScaledSegmentImage(model, imageScaleFactor);

                    // The label is the running start position of the tile's first segment. For
                    // example, 2 s segments with a ratio of 5 put 10 s on the second tile.
                    String msg = Utils.getTimestampDisplayString(startPosition);
                    writeTileMessage(image, msg);

                    tile = new SegmentGroupTile(model, image);
                    tile.setRecordingPosition(startPosition);

                    tiles.add(tile);

                    // Tiles are added, and onTileAdded is called with a 0-based tile index, on the
                    // loader thread rather than the JavaFX thread.
                    onTileAdded.accept(groupCount++);
                }
                // The position advances for every segment, whether or not it starts a tile.
                startPosition += model.getDuration();
            }
            return null;
        }
    }
}
