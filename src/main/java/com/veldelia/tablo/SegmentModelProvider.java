/*
 * Base for the two tile providers. It holds the tiles list shared with the selection handler, the
 * grid pane that shows the tiles, the playlist and the client. Its helpers read a segment image,
 * scale it and stamp a text label on it, while subclasses supply loading, saving, duration and the
 * selected-segments file. create reads segments.json from the download directory and chooses the
 * subclass from its type field. createSelectionHandler must run before
 * attachSelectionMouseClickHandler, because selectionHandler is null until then.
 */
package com.veldelia.tablo;

import com.veldelia.playlist.Playlist;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.ui.SegmentSelectionHandler;
import com.veldelia.tablo.ui.SegmentTile;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public abstract class SegmentModelProvider {

    /**
     * getTiles returns this list itself, so callers and loaders change the same list that the
     * selection methods read.
     */
    protected final List<SegmentTile> tiles = new ArrayList<>();
    protected final GridPane tilesContainer;

    protected final RecordingsClient client;
    protected final Playlist playlist;
    protected SegmentSelectionHandler selectionHandler;

    public SegmentModelProvider(Playlist playlist,
                                RecordingsClient client, GridPane tilesContainer) {

        this.playlist = playlist;
        this.client = client;
        this.tilesContainer = tilesContainer;
    }

    public void createSelectionHandler(int tilesPerRow, ToggleGroup modeGroup) {
        selectionHandler = new SegmentSelectionHandler(playlist.getRecording(), tiles, tilesPerRow, modeGroup);
    }

    /**
     * Clears all tile image nodes from the parent container, but does
     * not clear segment selections.
     *
     * @param clearTileCache If true, all tile models are cleared.
     */
    public void clear(boolean clearTileCache) {

        int childCount = tilesContainer.getChildren().size();

        // The range removal is skipped when the container is already empty.
        if (childCount > 0) {
            tilesContainer.getChildren().remove(0, childCount);
        }

        // Without the flag, the tile models stay and can be placed in the container again.
        if (clearTileCache) {
            tiles.clear();
        }
    }

    public List<SegmentTile> getTiles() {
        return tiles;
    }

    public List<RecordingSegment> getSelectedSegments() {
        // Keeps tile order; nothing is sorted.
        return tiles.stream().filter(e -> e.isSelected()).map(e -> e.getSegment()).collect(Collectors.toList());
    }

    public GridPane getTilesContainer() {
        return tilesContainer;
    }

    public SegmentSelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    public void attachSelectionMouseClickHandler(SegmentTile tile) {
        // Requires createSelectionHandler to have been called first.
        selectionHandler.attachMouseClickHandler(tile);
    }

    /**
     * @return A scaled segment image.
     */
    protected BufferedImage loadScaledSegmentImage(RecordingSegment model,
                                                   final double scaleFactor) throws IOException {

        BufferedImage image = loadSegmentImage(model);
        return getScaledImage(image, scaleFactor);
    }

    /**
     * @param model The segment whose image is read.
     * @return An unscaled image of the segment.
     */
    protected BufferedImage loadSegmentImage(RecordingSegment model) throws IOException {
        return ImageIO.read(model.getImageFile());
    }

    protected BufferedImage getScaledImage(BufferedImage image,
                                           final double scaleFactor) {

        // Only an exact 1.0 skips scaling, and then the same instance is returned, so labels are
        // drawn onto the original image.
        if (scaleFactor == 1.0) {
            return image;
        }

        // Sizes are truncated, so 321x181 at 0.5 becomes 160x90.
        int width = (int)(image.getWidth() * scaleFactor);
        int height = (int)(image.getHeight() * scaleFactor);

        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        AffineTransform trans = new AffineTransform();
        trans.scale(scaleFactor, scaleFactor);

        // Bilinear interpolation draws the scaled pixels into the ARGB destination, which filter
        // returns.
        AffineTransformOp scaleOp = new AffineTransformOp(trans, AffineTransformOp.TYPE_BILINEAR);

        return scaleOp.filter(image, scaled);
    }

    protected void writeTileMessage(BufferedImage scaled, String message) {

        Graphics2D graphics = (Graphics2D)scaled.getGraphics();

        graphics.setColor(Color.WHITE);

        int fontSize = 18;

        graphics.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        graphics.setBackground(Color.BLACK);

        // Putting the baseline at the font size keeps the text inside the top edge, 10 px from the
        // left.
        graphics.drawString(message, 10, fontSize);
        graphics.dispose();
    }

    public abstract File createSelectedSegmentsFile();

    public abstract double getSelectedSegmentDuration();

    public abstract void save();

    public abstract void loadSegmentTiles(Consumer<Integer> onTileAdded,
                                          Consumer<WorkerStateEvent> onSucceed,
                                          final double imageScaleFactor);

    /**
     * Being synchronized on the class, concurrent calls build providers one at a time.
     */
    public static synchronized SegmentModelProvider create(Playlist playlist,
                                                           RecordingsClient client,
                                                           GridPane tilesContainer) {

        JsonObject downloadedSegments = getDownloadedSegments(playlist.getRecording());

        // A missing type gives an empty string, which falls to the default branch.
        String playlistType = downloadedSegments.getString("type", "");

        switch (playlistType) {
            case "aggregatedPlaylist":
                return new SegmentBlockModelProvider(playlist, client, tilesContainer);
            case "playlist":
                return new DownloadedSegmentModelProvider(playlist, client, tilesContainer);
            default:
                throw new RuntimeException("Unable to view segments.  Segments may not have been downloaded. " + playlistType);
        }
    }

    private static JsonObject getDownloadedSegments(Recording recording) {
        try {
            String root = RecordingsIO.getDownloadDirectory(recording).toString();

            Path path = Paths.get(root, "segments.json");

            try (InputStream is = Files.newInputStream(path);
                 JsonReader reader = Json.createReader(is)) {
                return reader.readObject();
            }
        } catch (IOException e) {
            // Only IOException is caught. A missing or unreadable file becomes an empty object,
            // and create reports that as segments not downloaded.
            return JsonObject.EMPTY_JSON_OBJECT;
        }
    }
}
