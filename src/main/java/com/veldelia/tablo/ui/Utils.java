/*
 * Static helpers for the segment views: formatting seconds as a clock string, splitting a
 * recording's duration evenly over a segments directory's files, and building numbered placeholder
 * segments from that grid data.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.Directory;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.model.SnapGridInfo;

import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Utils
{
    /**
     * Whole seconds become an ISO local time and the truncated fraction is added as milliseconds
     * only when non-zero: 3725.5 gives 01:02:05.500 and 59.0 gives 00:00:59.
     * LocalTime.ofSecondOfDay throws for negative values or 86400 seconds and more.
     */
    public static String getTimestampDisplayString(double startPosition)
    {
        int seconds = (int) startPosition;
        int millis = (int) ((startPosition - seconds) * 1000.0);
        String millisString = (millis > 0) ? String.format(".%03d", millis) : "";
        LocalTime time = LocalTime.ofSecondOfDay(seconds);
        return String.format("%s%s", time.format(DateTimeFormatter.ISO_LOCAL_TIME), millisString);
    }

    private Utils()
    {
    }

    /**
     * Segments are numbered from 1 up to the image count, each taking its duration from the step
     * at index number minus 1, so the steps array needs at least that many entries.
     */
    public static List<RecordingSegment> generateMockRecordings(SnapGridInfo snapgridInfo)
    {
        AtomicInteger seq = new AtomicInteger(1);

        return Stream.generate(() -> seq.getAndIncrement())
                .limit(snapgridInfo.getTotalImages())
                .map(e -> {
                    RecordingSegment segment = new RecordingSegment(e);
                    segment.setDuration(snapgridInfo.getSteps()[e-1]);
                    return segment;
                })
                .collect(Collectors.toList());
    }

    /**
     * For example 3600 seconds over 120 files gives 120 steps of 30.0; with no files the division
     * yields infinity or NaN and the steps array is empty.
     */
    public static SnapGridInfo createSnapGridInfo(URL segmentsUrl, Recording recording)
    {
        Directory segmentsDir = new Directory(segmentsUrl);

        double totalDuration = recording.getVideoDetails().getDuration();
        int totalImages = segmentsDir.getFiles().size();
        double segmentDuration = totalDuration / totalImages;

        double[] steps = Stream.generate(() -> segmentDuration)
                .limit(totalImages)
                .mapToDouble(e -> e).toArray();

        SnapGridInfo info = new SnapGridInfo();
        info.setTotalImages(totalImages);
        info.setSteps(steps);
        return info;
    }
}
