/*
 * Selects or deselects the thumbnail tiles of one recording segment according to where a
 * commercial break falls in it. The segment's video file is located under the download directory
 * by recording id and zero-padded block number, and the detector is asked whether the segment's
 * time window contains a break. If it does, the tiles are sorted by segment number and spread
 * evenly over the segment's duration. Each tile's selection is then set by comparing its position
 * with the start or end of the last break. The tile list is held in a field between these steps,
 * so one instance should serve one call at a time.
 */
package com.veldelia.media;

import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.ui.SegmentTile;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class CommercialSegmentTileSelector {
    
    private String videoFileExtension = "ts";
    private CommercialBreakDetector detector;
    /**
     * Used only when the default detector is created; changing it afterwards does not affect a
     * detector that already exists.
     */
    private int testFramesPerSeconds = 30;
    private List<SegmentTile> tiles;
    
    public String getVideoFileExtension() {
        return videoFileExtension;
    }
    public void setVideoFileExtension(String videoFileExtension) {
        this.videoFileExtension = videoFileExtension;
    }
    public int getTestFramesPerSeconds() {
        return testFramesPerSeconds;
    }
    public void setTestFramesPerSeconds(int testFramesPerSeconds) {
        this.testFramesPerSeconds = testFramesPerSeconds;
    }
    public CommercialBreakDetector getDetector() {
        return detector;
    }
    public void setDetector(CommercialBreakDetector detector) {
        this.detector = detector;
    }
    
    /**
     * Selects the tiles positioned before the start of the last detected break
     * and deselects the others.
     * @return true if the segment has a break
     */
    public boolean selectCommercialStartTiles(List<SegmentTile> tiles, Recording recording, RecordingSegment segment) {
        this.tiles = tiles;
        // Selects tiles strictly before the boundary. Written as a negation, it also selects every
        // tile when the boundary is NaN, whereas the end test then selects none.
        BiPredicate<Double, Double> selectionTest = (position, boundary) -> !(position >= boundary);
        return doSelections(recording, segment, selectionTest, CommercialBreakDetector::getLastBreakStartPosition);
    }
    
    /**
     * Selects the tiles positioned at or after the end of the last detected break
     * and deselects the others.
     * @return true if the segment has a break
     */
    public boolean selectCommercialEndTiles(List<SegmentTile> tiles, Recording recording, RecordingSegment segment) {
        this.tiles = tiles;
        BiPredicate<Double, Double> selectionTest = (position, boundary) -> position >= boundary;
        return doSelections(recording, segment, selectionTest, CommercialBreakDetector::getLastBreakEndPosition);
    }
    
    private boolean doSelections(Recording recording, RecordingSegment segment, BiPredicate<Double, Double> selectionTest,
            Function<CommercialBreakDetector, Double> boundary) {
        if(hasBreak(segment, recording)) {
            // The boundary is read only after hasBreak, so the detector exists and its last-break
            // positions come from this segment's run.
            selectCrossBoundaryTiles(segment.getDuration(), selectionTest, boundary.apply(detector));
            return true;
        }
        return false;
    }
    
  /**
   * Runs the detector on the segment's video file, creating a default
   * ffmpeg detector if none has been set.
   */
  private boolean hasBreak(RecordingSegment segment, Recording recording)  {
      if(detector==null) {
        FfmpegCommercialBreakDetector ffmpegDetector = new FfmpegCommercialBreakDetector();
        ffmpegDetector.setBreakMinBlackFrameCount(2);
        // The default detector samples at this instance's current frame rate.
        ffmpegDetector.setTestFramesPerSeconds(testFramesPerSeconds);
        detector = ffmpegDetector;
      }
    File videoFile = getVideoFile(recording, segment.getBlockNumber());
    // Converts seconds to milliseconds, truncating; for example 12.5 becomes 12500. A zero result
    // is passed on as an empty Optional rather than as a zero Duration.
    long millis = (long) (segment.getDuration() * 1000.0);
    Duration duration = millis == 0l ? null : Duration.ofMillis(millis);
    ExtractTimeData timeData = new ExtractTimeData(segment.getStartPosition(), Optional.ofNullable(duration));
    return detector.hasBreak(videoFile, timeData);
  }
  
  private File getVideoFile(Recording recording, int segmentNumber) {
      // Pads the block number to five digits; block 7 with the default extension gives "00007.ts".
      String fileName = String.format("%05d.%s", segmentNumber, videoFileExtension);
      String rootDir = RecordingsIO.getDownloadDirectory().toString();
      return Paths.get(rootDir, Integer.toString(recording.getId()), fileName).toFile();
  }
  
  private void selectCrossBoundaryTiles(double duration, BiPredicate<Double, Double> selectionTest, double boundary){
    // Sorts the caller's list in place, so positions follow segment-number order.
    tiles.sort((a,b) -> Integer.compare(a.getSegment().getNumber(), b.getSegment().getNumber()));
    // For example, a 60 second segment with 4 tiles gives an increment of 15 and positions 0, 15,
    // 30 and 45. With a boundary of 20, the start test selects the first two tiles and the end
    // test selects the last two. An empty list skips the loop, so the undefined increment is never
    // used.
    double segmentIncrement = duration / (tiles.size());
    double position = 0d;
    for (int i = 0; i < tiles.size(); i++) {
        SegmentTile tile = tiles.get(i);
         position = segmentIncrement * i;
         boolean selected = selectionTest.test(position, boundary);
         tile.setSelected(selected);
    }
  }
}
