/*
 * Shows zoomed-in frame tiles for one segment tile, lets the user mark frames, and turns the
 * marked frames into start and end positions. showAndWait fetches the segment's video into a
 * per-recording folder under the user's Downloads directory, reusing an existing file, then runs
 * ZoomTask on a daemon thread to call loadTiles. Tiles come from a group tile's segment images or
 * from frames the extractor writes to a "-zoom" folder beside the video, and every change to the
 * tile row is posted with Platform.runLater. Clicks, keys and toolbar buttons change selection;
 * close sets the positions the getters return and removes the image folder.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.CommercialSegmentTileSelector;
import com.veldelia.media.ExtractTimeData;
import com.veldelia.media.FfmpegVideoImageExtractor;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.SegmentDownloader;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

class SegmentZoomView extends Stage
{
    private final Recording recording;
    /**
     * Starts as the selected segment's start plus number times duration; loading replaces it with
     * the end of the last frame or the group's duration.
     */
    private double duration;
    /**
     * Set by showAndWait before the zoom task starts; loadTiles and close both derive the image
     * folder from it, so it must be non-null before either runs.
     */
    private File segmentVideoFile;

    /**
     * Passed as the rate argument of extractFramesPerSecond when frames are pulled from the video
     * file.
     */
    private double zoomLevel = 4.0;
    /**
     * Multiplies each tile image's width and height, so 3.0 turns a 160x90 image into 480x270; a
     * new value affects only tiles loaded afterwards.
     */
    private double scaleFactor = 3.0;

    private final HBox tilesContainer = new HBox();
    private final ToolBar toolbar = new ToolBar();

    /**
     * Begins as the tile the window was opened for, is replaced by the first zoom tile once
     * loading posts it, and then follows clicks and arrow keys.
     */
    private SegmentTile selectedTile;
    /**
     * Stays the segment of the tile passed to the constructor and is what the break-finding
     * buttons hand to the selector.
     */
    private RecordingSegment selectedSegment;
    /**
     * Both positions stay 0.0 until close computes them from the tile selection.
     */
    private double startPosition;
    private double endPosition;

    /**
     * For example, a segment starting at 120.0 with number 3 and duration 10.0 gives an initial
     * duration of 150.0. Nothing is downloaded here; that waits for showAndWait.
     */
    public SegmentZoomView(SegmentTile selection, Recording recording)
    {
        this.selectedTile = selection;
        this.selectedSegment = selection.getSegment();
        this.recording = recording;
        this.duration = selectedSegment.getStartPosition() + (selectedSegment.getNumber() * selectedSegment.getDuration());
        this.startPosition = 0.0;
        this.endPosition = 0.0;
        init();
    }

    /**
     * Loading runs off the FX thread so frame extraction does not freeze the window, and the
     * daemon flag keeps the thread from holding the JVM open. A failure shows the exception
     * message and closes the window, which also computes positions and removes images.
     */
    private void runZoomTask()
    {
        Task task = new ZoomTask(getScene());
        task.setOnFailed(e -> {
            String msg = String.format("Error occured while performing zoom action: %s", task.getException().getMessage());
            GuiUtils.showErrorMessage(msg);
            close();
        });

        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void showAndWait()
    {
        // The download happens synchronously before the task starts because the task reads
        // segmentVideoFile; a download error escapes as a RuntimeException before the window is
        // shown.
        segmentVideoFile = downloadSegmentFile(recording, selectedTile);
        runZoomTask();
        super.showAndWait();
    }

    /**
     * The cached file is named by the five-digit block number, so block 7 becomes 00007.ts under
     * Downloads/<recording id>; if it already exists it is returned untouched. Otherwise a new
     * segment built from the selected segment's number is downloaded into that folder and the
     * downloader's file is returned. The wait cursor is restored in every outcome, and IOException
     * is rethrown wrapped.
     */
    private File downloadSegmentFile(Recording recording, SegmentTile selection)
    {
        Cursor cursor = getScene().getCursor();
        getScene().setCursor(Cursor.WAIT);

        try
        {
            File downloadDir = Paths.get(System.getProperty("user.home"), "Downloads", Integer.toString(recording.getId())).toFile();
            String fileName = String.format("%05d.ts", selection.getSegment().getBlockNumber());
            File segmentFile = Paths.get(downloadDir.getAbsolutePath(), fileName).toFile();

            if (segmentFile.exists())
            {
                return segmentFile;
            }

            downloadDir.mkdirs();

            RecordingsClient client = RecordingsClient.createInstance();
            SegmentDownloader downloader = client.createDownloader(recording);
            RecordingSegment segment = new RecordingSegment(selection.getSegment().getNumber());

            return downloader.downloadSegment(segment, downloadDir);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to download segment. " + e.getMessage(), e);
        }
        finally
        {
            getScene().setCursor(cursor);
        }
    }

    private void init()
    {
        RecordingSegment model = selectedTile.getSegment();
        // Block 3 and number 7 produce "Segment 03:07" after the recording name.
        String title = String.format("%s: Segment %02d:%02d", recording.getRecordingName(), model.getBlockNumber(), model.getNumber());
        setTitle(title);

        Button finishButton = new Button("Finish");
        finishButton.getStyleClass().add("button");
        // Finishing goes through close, so positions are computed on this path too.
        finishButton.setOnMouseClicked(e -> close());

        Button findBreakStart = new Button("Find Break Start");
        findBreakStart.getStyleClass().add("button");
        findBreakStart.setOnMouseClicked(e -> findBreakTransitionStart());

        Button findBreakEnd = new Button("Find Break End");
        findBreakEnd.getStyleClass().add("button");
        findBreakEnd.setOnMouseClicked(e -> findBreakTransitionEnd());

        toolbar.getItems().addAll(
                finishButton, new Separator(Orientation.VERTICAL),
                new Separator(Orientation.VERTICAL), findBreakStart, findBreakEnd);

        ScrollPane scroll = new ScrollPane(tilesContainer);
        // As an event filter it sees key presses before the scroll pane handles them, which lets
        // consumed arrow keys move the active tile instead of scrolling.
        scroll.addEventFilter(KeyEvent.KEY_PRESSED, tileKeyPressHandler());
        scroll.setFitToHeight(true);
        scroll.setFitToWidth(true);

        VBox vbox = new VBox(toolbar, scroll);
        Scene scene = new Scene(vbox);
        scene.getStylesheets().add(CssUtil.getStylesheetName());
        setScene(scene);

        double tileHeight = selectedTile.getIconImage().getHeight();
        // Minimum and maximum are set to the same value, fixing the height at three times the icon
        // height plus toolbar height.
        double stageHeight = 3 * (tileHeight + toolbar.getHeight());
        setMaxHeight(stageHeight);
        setMinHeight(stageHeight);

        double tileWidth = selectedTile.getIconImage().getWidth();
        // The window is at least five source icons wide.
        double stageWidth = tileWidth * 5;
        setMinWidth(stageWidth);

        setX(0.0);

        setMaximized(true);
    }

    private void loadTiles()
    {
        // This runs on the task thread, so each scene change is posted to the FX thread.
        Platform.runLater(() -> toolbar.setDisable(true));

        Cursor cursor = getScene().getCursor();
        Platform.runLater(() -> getScene().setCursor(Cursor.WAIT));

        try
        {
            Path imageDir = getImageDirectory();

            // An existing folder only has its files removed, leaving the folder in place for the
            // new frames.
            if (Files.exists(imageDir, LinkOption.NOFOLLOW_LINKS))
            {
                deleteFiles(imageDir);
            }
            else
            {
                Files.createDirectories(imageDir);
            }

            // runLater runs actions in the order posted, so this clear always precedes the tile
            // adds posted below.
            Platform.runLater(() -> tilesContainer.getChildren().clear());

            FfmpegVideoImageExtractor extractor = new FfmpegVideoImageExtractor();
            Settings.configure(extractor, "imageExtractor");

            RecordingSegment parentModel = selectedTile.getSegment();

            BufferedImage image = selectedTile.getIconImage();
            Rectangle imageSize = new Rectangle(image.getWidth(), image.getHeight());
            double segmentStartPosition = parentModel.getStartPosition();

            double startOffset = getOffset(segmentStartPosition, parentModel.getStartOffset());
            // The parent duration in milliseconds, for example 10.5 seconds giving 10500.
            long millis = (long) (parentModel.getDuration() * 1000.0);
            Duration extractDuration = Duration.ofMillis(millis);
            ExtractTimeData timeData = new ExtractTimeData(segmentStartPosition, extractDuration);

            
            // Group tiles reuse their segments' images, so the extractor and the time data are not
            // used on that branch.
            if (selectedTile instanceof SegmentGroupTile)            
                loadGroupTileSegments(image);
            else            
                loadTilesFromSegmentFileThumbnails(extractor, imageDir, timeData, imageSize, millis, parentModel, segmentStartPosition, startOffset);            
        }
        catch (IOException e)
        {
            // Wrapped so the task fails and its failure handler reports the message and closes the
            // window.
            throw new RuntimeException("Error generating or reading tiles: " + e.getMessage(), e);
        }
        finally
        {
            Platform.runLater(() -> {
                getScene().setCursor(cursor);
                toolbar.setDisable(false);
            });
        }
    }
    
    /**
     * Each frame's length is the segment duration split evenly over the images, and tile numbers
     * are the loop index 0..n-1, matching each tile's place in the row.
     */
    private void loadTilesFromSegmentFileThumbnails(FfmpegVideoImageExtractor extractor, Path imageDir, ExtractTimeData timeData, Rectangle imageSize, long millis, RecordingSegment parentModel, double segmentStartPosition, double startOffset) throws IOException
    {
        List<File> images = extractor.extractFramesPerSecond(segmentVideoFile, zoomLevel, imageDir.toFile(), timeData, Optional.of(imageSize));

        // For example 10000 ms over 40 images gives 0.25 seconds per frame.
        double frameDuration = (millis / 1000.0) / images.size();
        // A zero end offset means no end bound; otherwise start 100.0, duration 10.0 and end
        // offset 2.0 give an absolute bound of 108.0.
        double endOffset = (parentModel.getEndOffset() == 0) ? 0.0 : segmentStartPosition + parentModel.getDuration() - parentModel.getEndOffset();
        double framePosition = segmentStartPosition;            

        for (int i = 0; i < images.size(); i++)
        {
            BufferedImage scaled = getScaledImage(images.get(i), scaleFactor);
            writeTileMessage(framePosition, scaled);

            // A frame is preselected when its position lies between the bounds, with 0.0 meaning
            // that side is open; with a start offset of 103.0, a frame at 102.75 stays unselected
            // and one at 103.0 is selected.
            boolean selected = ((startOffset == 0.0 || startOffset <= framePosition) && (endOffset == 0.0 || endOffset >= framePosition));
            RecordingSegment model = new RecordingSegment(i);
            model.setStartPosition(framePosition);
            model.setDuration(frameDuration);
            model.setSelected(selected);
            
            SegmentTile tile = new SegmentTile(model, scaled);

            if (tile.getSegment().getNumber() == 0)
            {
                // Assigned on the FX thread so it is ordered with the tile adds and with handlers
                // that read it there.
                Platform.runLater(() -> selectedTile = tile);
                tile.setActive(true);                
            }

            tile.setOnMouseClicked(e -> handleTileSelection(e.getSource()));

            Platform.runLater(() -> tilesContainer.getChildren().add(tile));
            framePosition += frameDuration;
        }

        // The end of the last frame, for example 100.0 plus 40 frames of 0.25 giving 110.0; with
        // no images it stays at the segment start.
        duration = framePosition;
    }
    
    /**
     * The group's own segments become tile models, keeping their numbers, positions and selection,
     * and each tile image is loaded from the segment's image file, then scaled and stamped.
     */
    private void loadGroupTileSegments(BufferedImage image)
    {
        SegmentGroupTile group = (SegmentGroupTile) selectedTile;
        boolean first = true;
        
        for (RecordingSegment segment : group.getSegments())
        {
            BufferedImage scaled = getScaledImage(segment.getImageFile(), scaleFactor);
            writeTileMessage(segment.getStartPosition(), scaled);
            SegmentTile tile = new SegmentTile(segment, scaled);
            
            if (first)
            {
                Platform.runLater(() -> selectedTile = tile);
                tile.setActive(true);                
                first = false;
            }
            
            tile.setOnMouseClicked(e -> handleTileSelection(e.getSource()));
            
            Platform.runLater(() -> tilesContainer.getChildren().add(tile));
        }
        
        duration = group.getDuration();
    }    

    /**
     * A zero offset stays 0.0 to mean no bound; otherwise the offset is rounded to milliseconds
     * and made absolute, so start 100.0 and offset 2.34567 give 102.346.
     */
    public static double getOffset(double segmentStartPosition, double offset)
    {
        if (offset == 0.0)
            return 0.0;

        double decimals = 1000.0;
        return segmentStartPosition + (Math.round(offset * decimals)/decimals);
    }

    /**
     * Draws in place on the image before it is wrapped in a tile; the baseline at y equal to the
     * font size keeps the white timestamp inside the top edge.
     */
    private void writeTileMessage(double position, BufferedImage image)
    {
        String msg = Utils.getTimestampDisplayString(position);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.WHITE);
        int fontSize = 18;
        graphics.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        graphics.setBackground(Color.BLACK);
        graphics.drawString(msg, 10, fontSize);
        graphics.dispose();
    }

    /**
     * A click both toggles the tile's selection and makes it the active tile, deactivating the
     * previous one first.
     */
    private void handleTileSelection(Object source)
    {
        SegmentTile tile = (SegmentTile) source;

        tile.setSelected(!tile.isSelected());
        selectedTile.setActive(false);
        selectedTile = tile;
        selectedTile.setActive(true);
    }

    /**
     * Keys are ignored while Ctrl is held or before any tile is active. Space toggles the active
     * tile, S and E apply the start and end rules, and arrows move the active tile.
     */
    private EventHandler<KeyEvent> tileKeyPressHandler()
    {
        return e -> {
            if (selectedTile == null || e.isControlDown())
                return;

            if (e.getCode() == KeyCode.SPACE)
                selectedTile.setSelected(!selectedTile.isSelected());
            else if (e.getCode() == KeyCode.S)
                setSelectedTileAsCommercialStart();
            else if (e.getCode() == KeyCode.E)
                setSelectedTileAsCommercialEnd();

            if (e.getCode() == KeyCode.RIGHT || e.getCode() == KeyCode.LEFT)
            {
                // The segment number is used as the tile's index in the row.
                int currIndex = selectedTile.getSegment().getNumber();
                int next = (e.getCode() == KeyCode.RIGHT) ? currIndex + 1 : currIndex - 1;

                // At either end the event is left unconsumed and the active tile does not change.
                if (next < 0 || next >= tilesContainer.getChildren().size())
                    return;

                selectedTile.setActive(false);
                selectedTile = (SegmentTile) tilesContainer.getChildren().get(next);
                selectedTile.setActive(true);
                e.consume();
            }
        };
    }

    /**
     * Selects every tile after the active one and clears the rest, so in ten tiles with the active
     * one at index 3, tiles 4 to 9 end up selected. If the active tile is not in the row, indexOf
     * gives -1 and every tile is selected.
     */
    private void setSelectedTileAsCommercialEnd()
    {
        int endIndex = tilesContainer.getChildren().indexOf(selectedTile);

        for (int i = 0; i < tilesContainer.getChildren().size(); i++)
        {
            boolean selected = i > endIndex;
            SegmentTile tile = (SegmentTile) tilesContainer.getChildren().get(i);
            tile.setSelected(selected);
        }
    }

    /**
     * Selects every tile before the active one and clears the rest, so an active index of 3 leaves
     * tiles 0 to 2 selected; an index of -1 clears all.
     */
    private void setSelectedTileAsCommercialStart()
    {
        int startIndex = tilesContainer.getChildren().indexOf(selectedTile);

        for (int i = 0; i < tilesContainer.getChildren().size(); i++)
        {
            boolean selected = i < startIndex;
            SegmentTile tile = (SegmentTile) tilesContainer.getChildren().get(i);
            tile.setSelected(selected);
        }
    }

    private Path getImageDirectory()
    {
        // A sibling of the video file, for example 00007.ts-zoom beside 00007.ts.
        return Paths.get(segmentVideoFile.getParent(), segmentVideoFile.getName() + "-zoom");
    }

    private BufferedImage getScaledImage(File imageFile, double scaleFactor)
    {
        BufferedImage image = loadImage(imageFile);

        return getScaledImage(image, scaleFactor);
    }

    /**
     * Read failures become unchecked so the tile loops need no checked handling.
     */
    private BufferedImage loadImage(File imageFile) throws RuntimeException
    {
        try
        {
            return ImageIO.read(imageFile);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The target size truncates the scaled product, for example 213 times 3.0 giving 639, and
     * pixels are interpolated bilinearly into an ARGB image.
     */
    private BufferedImage getScaledImage(BufferedImage image, double scaleFactor)
    {
        int width = (int) (image.getWidth() * scaleFactor);
        int height = (int) (image.getHeight() * scaleFactor);

        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        AffineTransform trans = new AffineTransform();
        trans.scale(scaleFactor, scaleFactor);
        AffineTransformOp scaleOp = new AffineTransformOp(trans, AffineTransformOp.TYPE_BILINEAR);

        return scaleOp.filter(image, scaled);
    }

    /**
     * Walks the whole tree and deletes each regular file, leaving every directory in place;
     * entries that cannot be visited are skipped, but a failed delete throws and ends the walk.
     */
    private void deleteFiles(Path dir) throws IOException
    {
        Files.walkFileTree(dir, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
            {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
            {
                return FileVisitResult.CONTINUE;
            }
        });

    }

    @Override public void close()
    {
        // Positions are computed from the current tile selection on every close path, including
        // the Finish button and task failure.
        setPositions();

        try
        {
            Path dir = getImageDirectory();
            RecordingsIO.removeDirectory(dir.toFile());
        }
        catch (IOException e)
        {
            // leftover zoom images are not worth failing the close for
        }

        super.close();
    }

    /**
     * startPosition becomes the start of the lowest-numbered selected tile, and endPosition the
     * end of the first unselected tile after it. With tiles of 0.25 s from 100.0 and tiles 4 to 6
     * selected, start is 101.0 and tile 7 gives 101.75 plus 0.25, so end is 102.0. Selected tiles
     * after that gap do not count, and with nothing selected both positions keep their earlier
     * values.
     */
    private void setPositions()
    {
        List<SegmentTile> tiles = tilesContainer.getChildren().stream()
                .map(e -> (SegmentTile) e)
                .collect(Collectors.toList());

        Optional<RecordingSegment> firstSelected = tiles.stream()
                .filter(e -> e.isSelected())
                .map(e -> e.getSegment())
                .sorted((a, b) -> Integer.compare(a.getNumber(), b.getNumber()))
                .findFirst();

        if (firstSelected.isPresent())
        {
            RecordingSegment first = firstSelected.get();
            int index = first.getNumber();
            startPosition = first.getStartPosition();

            Optional<RecordingSegment> firstUnselected = tiles.stream()
                    .filter(e -> e.getSegment().getNumber() > index && !e.isSelected())
                    .map(e -> e.getSegment())
                    .sorted((a, b) -> Integer.compare(a.getNumber(), b.getNumber()))
                    .findFirst();

            if (firstUnselected.isPresent())
            {
                RecordingSegment last = firstUnselected.get();
                this.endPosition = last.getStartPosition() + last.getDuration();
            }
            else
            {
                // Zero means the selection runs to the last tile.
                this.endPosition = 0.0;
            }
        }
    }

    /**
     * Passes the current tiles, the recording and the originally selected segment to the selector;
     * a false result or any exception is shown as a message and the window stays open.
     */
    private void findBreakTransitionStart()
    {
        try
        {
            CommercialSegmentTileSelector selector = new CommercialSegmentTileSelector();
            boolean selected = selector.selectCommercialStartTiles(getTiles(), recording, selectedSegment);

            if (!selected)
            {
                GuiUtils.showErrorMessage("No commercial break found");
            }
        }
        catch (Exception e)
        {
            GuiUtils.showErrorMessage("Error while looking for commercial break. " + e.getMessage());
        }
    }

    /**
     * Same flow as the start search, but asks the selector for end tiles.
     */
    private void findBreakTransitionEnd()
    {
        try
        {
            CommercialSegmentTileSelector selector = new CommercialSegmentTileSelector();
            boolean selected = selector.selectCommercialEndTiles(getTiles(), recording, selectedSegment);

            if (!selected)
            {
                GuiUtils.showErrorMessage("No commercial break found");
            }
        }
        catch (Exception e)
        {
            GuiUtils.showErrorMessage("Error while looking for commercial break. " + e.getMessage());
        }
    }

    /**
     * A new list built from the row's children, each cast to SegmentTile.
     */
    private List<SegmentTile> getTiles()
    {
        return tilesContainer.getChildren().stream()
                .map(e -> (SegmentTile) e)
                .collect(Collectors.toList());
    }

    /**
     * Runs loadTiles on a worker thread with the toolbar disabled and a wait cursor shown; any
     * exception makes the task fail, which triggers the handler set in runZoomTask.
     */
    private class ZoomTask extends Task
    {
        private final Scene scene;

        public ZoomTask(Scene scene)
        {
            this.scene = scene;
        }

        @Override
        protected Object call() throws Exception
        {
            Platform.runLater(() -> SegmentZoomView.this.toolbar.setDisable(true));
            Cursor cursor = scene.getCursor();
            Platform.runLater(() -> scene.setCursor(Cursor.WAIT));

            try
            {
                SegmentZoomView.this.loadTiles();
            }
            finally
            {
                Platform.runLater(() -> {
                    scene.setCursor(cursor);
                    SegmentZoomView.this.toolbar.setDisable(false);
                });
            }

            return null;
        }
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    public double getStartPosition()
    {
        return startPosition;
    }

    /**
     * Zero also means the selection ran to the last tile.
     */
    public double getEndPosition()
    {
        return endPosition;
    }
}
