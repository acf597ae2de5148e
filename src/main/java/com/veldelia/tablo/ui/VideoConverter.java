/*
 * Converts a video file into an output file, with optional start and end times.
 */
package com.veldelia.tablo.ui;

import java.io.File;
import java.util.Optional;

public interface VideoConverter {
    void convert(File inputFile, File outputFile, Optional<Double> startTime, Optional<Double> endTime);
}
