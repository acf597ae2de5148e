/*
 * Runs as a JavaFX background task that decodes each given image file in path order. It passes
 * each image to the consumer together with that file's index in the sorted order.
 */
package com.veldelia.tablo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

public class ImageFileListSegmentLoader extends Task<Void> {

    private final BiConsumer<BufferedImage, Integer> imageConsumer;
    private final File[] files;

    public ImageFileListSegmentLoader(BiConsumer<BufferedImage, Integer> imageConsumer, File[] files) {
        this.imageConsumer = imageConsumer;
        this.files = files;
    }

    @Override
    protected Void call() throws Exception {

        int count = files.length;
        // File's natural order compares pathnames lexicographically, so zero-padded numbered names
        // keep their numeric order.
        List<File> sortedFiles = Arrays.stream(files).sorted().collect(Collectors.toList());

        for (int i = 0; i < count; i++) {

            File file = sortedFiles.get(i);
            // ImageIO.read returns null when no reader accepts the file, and that null is passed
            // on. The consumer runs on whatever thread runs this task.
            BufferedImage image = ImageIO.read(file);

            imageConsumer.accept(image, i);
        }

        return null;
    }
}
