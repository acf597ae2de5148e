/*
 * Displays one download's progress as a name label, a message label and a progress bar beside a
 * cancel button. Updates from the progress listener are copied into the controls on the JavaFX
 * thread, and the cancel button asks the shared local download manager to cancel the download
 * whose identifier was given at construction.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.LocalDownloadManager;
import com.veldelia.tablo.progress.ProgressListener;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

public class ProgressView extends BorderPane implements ProgressListener {
    /**
     * Loaded as a class resource, so the name is resolved relative to this class's package.
     */
    private final String cancelIcon = "dialog-cancel-6.png";
    private final Identifier targetId;
    private final Label name = new Label("Name");
    private final Label message = new Label("Message");
    private final ProgressBar progressBar = new ProgressBar();

    public ProgressView(Identifier targetId, String name, String message) {
        this.targetId = targetId;
        this.init();
        this.name.setText(name);
        this.message.setText(message);
    }

    private void init() {
        this.getStyleClass().add("progress-view");

        this.name.getStyleClass().add("label");
        this.name.getStyleClass().add("progress-view-name");
        // Binding each control's preferred width to the view's width makes it stretch as the view
        // resizes.
        this.name.prefWidthProperty().bind(this.widthProperty());

        this.message.getStyleClass().add("label");
        this.message.prefWidthProperty().bind(this.widthProperty());

        this.progressBar.getStyleClass().add("progress-bar");
        this.progressBar.prefWidthProperty().bind(this.widthProperty());

        Button cancel = new Button();
        ImageView icon = this.createImageView();
        // When the icon cannot be loaded, the button shows a text label instead.
        if (icon == null) {
            cancel.setText("Cancel");
        } else {
            cancel.setGraphic(icon);
        }
        cancel.setTooltip(new Tooltip("Cancel Recording Download"));
        cancel.getStyleClass().add("cancel-button");
        cancel.setOnMouseClicked(event -> {
            LocalDownloadManager.getInstance().cancelDownload(this.targetId);
            // Disabled after the first click, so the same cancel request is not sent again.
            cancel.setDisable(true);
        });

        VBox vbox = new VBox(this.name, this.message, this.progressBar);
        HBox hbox = new HBox(vbox, cancel);
        this.setCenter(hbox);
    }

    @Override
    public void onProgressUpdate(ProgressModel model) {
        Platform.runLater(() -> {
            this.name.setText(model.getName());
            this.message.setText(model.getMessage());
            // The model reports progress as a percentage, while ProgressBar expects 0 to 1; for
            // example, 45 becomes 0.45.
            double value = model.getProgress() / 100.0;
            this.progressBar.setProgress(value);
        });
    }

    public Identifier getTargetId() {
        return this.targetId;
    }

    private ImageView createImageView() {
        // try-with-resources closes the stream; an IOException while reading returns null, which
        // init turns into the text button.
        try (InputStream is = getClass().getResourceAsStream(this.cancelIcon)) {
            BufferedImage bufferedImage = ImageIO.read(is);
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            return new ImageView(image);
        }
        catch (IOException ex) {
            return null;
        }
    }
}
