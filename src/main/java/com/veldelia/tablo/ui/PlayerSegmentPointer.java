/*
 * Toggles playback of a recording segment inside its tile. run either stops and disposes the
 * tile's current player and puts the icon back, or finds the segment's .m4v clip next to the
 * source .ts video and plays it in a MediaView sized to the tile's icon. If the clip is missing,
 * it is first converted with the configured video command. setTile must be called before run,
 * because run reads the tile without a null check.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.SegmentDownloader;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Cursor;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

public class PlayerSegmentPointer implements SegmentPointer {

	private static final Logger LOG = Logger.getLogger(PlayerSegmentPointer.class.getSimpleName());

	private final Recording recording;
	private final Optional<SegmentDownloader> downloader;
	private SegmentTile tile;
	private VideoConverter videoConverter;

	public PlayerSegmentPointer(Optional<SegmentDownloader> downloader, Recording recording) {
		this.recording = recording;
		this.downloader = downloader;
	}

	@Override
	public void setTile(SegmentTile tile) {
		this.tile = tile;
	}

	@Override
	public void run() {
		if (tile.isPlaying()) {
			// While the tile is playing its center holds the MediaView, so this cast holds.
			// Disposing the player releases it before the icon is restored.
			MediaPlayer player = ((MediaView) tile.getCenter()).getMediaPlayer();
			player.stop();
			player.dispose();
			tile.setCenter(tile.getIconView());
			tile.setPlaying(false);
		} else {
			// Load video
			loadVideo(tile);
			// Playing is set only if loadVideo placed a MediaView. After a failure the center is
			// still the icon, so the flag stays false.
			tile.setPlaying(tile.getCenter() instanceof MediaView);
		}

	}

	private void loadVideo(SegmentTile source) {
		Cursor cursor = source.getScene().getCursor();
		// The previous cursor is restored in the finally block, whether loading succeeds or fails.
		source.getScene().setCursor(Cursor.WAIT);

		RecordingSegment segment = source.getSegment();

		File imageFile = segment.getImageFile();

		// The image file lies in a subdirectory of the video directory. Use the name
		// of the image file to derive the name of the video file.
		File videoDir = imageFile.getParentFile().getParentFile();
		String imageFileName = imageFile.getName();
		// For an image named "show-12.png", the source video is "show.ts" and the clip is
		// "show-12.m4v", both in the directory above the image's directory.
		int dashPos = imageFileName.indexOf("-");
		String videoFileName = imageFileName.substring(0, dashPos);
		int dotPos = imageFileName.lastIndexOf(".");
		String rootVideoName = imageFileName.substring(0, dotPos);

		File m4vFile = Paths.get(videoDir.getAbsolutePath(), rootVideoName + ".m4v").toFile();

		try {
			// Conversion runs only when the clip is missing, so later plays reuse the existing
			// file.
			if (!m4vFile.exists()) {
				convertM4vVideoFile(videoDir, videoFileName, source, m4vFile);
			}

			BufferedImage image = source.getIconImage();

			String uri = m4vFile.toURI().toString();

			MediaPlayer player = new MediaPlayer(new Media(uri ));
			MediaView view = new MediaView(player);

			// Binding to constant wrappers fixes the view's fit size to the icon image's pixel
			// dimensions.
			view.fitHeightProperty().bind(new ReadOnlyObjectWrapper<Number>(image.getHeight()));
			view.fitWidthProperty().bind(new ReadOnlyObjectWrapper<Number>(image.getWidth()));

			source.setCenter(view);
			player.play();

		} catch (Exception e) {
			// Any failure is shown without blocking and logged, not rethrown.
			String msg = "Error getting video file. " + e.getMessage();
			GuiUtils.showErrorMessage(msg);
			LOG.severe(msg);
		} finally {
			source.getScene().setCursor(cursor);
		}
	}

	private void convertM4vVideoFile(File dir, String fileName, SegmentTile source, File m4v)
			throws IllegalStateException, IOException {

		final File ts = Paths.get(dir.getAbsolutePath(), fileName + ".ts").toFile();
		// A missing source video raises FileNotFoundException, which loadVideo catches and
		// reports.
		if (!ts.exists()) {
			throw new FileNotFoundException("File not found. " + ts);
		}

		// Create converter if not created already
		createConverterIfNull();

		Optional<Double> start = Optional.of(source.getSegment().getStartPosition());
		Optional<Double> duration = Optional.of(source.getSegment().getDuration());

		videoConverter.convert(ts, m4v, start, duration);

	}

	private void createConverterIfNull() {
		if (videoConverter == null) {
			FfmpegVideoConverter conv = new FfmpegVideoConverter();
			Settings.GeneralSettings settings = Settings.getGeneralSettings();
			conv.setFfmpegCommand(settings.getVideoCommand());
			videoConverter = conv;
		}

	}

	private File downloadVideoFile(SegmentTile source, File dir) throws IllegalStateException, IOException {
		if (downloader.isPresent()) {
			return downloader.get().downloadSegment(source.getSegment(), dir);
		} else {
			throw new IllegalStateException("Cannot download segment. Downloader is not available");
		}

	}

}
