/*
 * Shows a small undecorated splash window with an image and a progress bar while the JavaFX
 * application loads, and checks that the video command is configured before the main application
 * starts. Progress notifications drive the bar, and the window is hidden just before the
 * application's start method runs.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.io.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class JackPreloader extends Preloader {

	private static final Logger LOG = Logger.getLogger(JackPreloader.class.getSimpleName());
	ProgressBar bar;
	Stage stage;

	private Scene createPreloaderScene() {
		bar = new ProgressBar();
		String url = JackPreloader.class.getResource("tablo-download-large.png").toExternalForm();
		ImageView image = new ImageView(url);
		VBox box = new VBox(image, bar);

		return new Scene(box, 256, 256);
	}

	public void start(Stage stage) throws Exception {
		this.stage = stage;
		stage.setScene(createPreloaderScene());
		stage.initStyle(StageStyle.UNDECORATED);
		stage.show();
		setupVideoCommand();
	}

	private void setupVideoCommand() {
		try {
			VideoCommandSetupHelper helper = new VideoCommandSetupHelper();
			if (!helper.isCommandSet()) {
				helper.setupVideoCommand();
			}
		} catch (RuntimeException | IOException e) {
			// The cause, if there is one, supplies the logged message. A setup failure shows a
			// blocking error that names the settings file and then exits the platform.
			Throwable root = e.getCause() == null ? e : e.getCause();
			String error = String.format("Error setting up Video Command. %s", root.getMessage());
			LOG.severe(error);
			Path conf = Settings.getSettingsFile();
			String msg = String.format(
					"Unable to install FFMPEG utility. Please install manually and configure 'general.videoCommand' in '%s'",
					conf);
			GuiUtils.showErrorMessageAndWait(msg);
			Platform.exit();
		}
	}

	public void handleStateChangeNotification(StateChangeNotification scn) {
		if (scn.getType() == StateChangeNotification.Type.BEFORE_START) {
			stage.hide();
		}
	}

	public void handleProgressNotification(ProgressNotification pn) {
		bar.setProgress(pn.getProgress());
	}

}
