/*
 * Shows a fixed, non-collapsible list of recordings whose pre-download has finished, driven by
 * step events from the shared local download manager, which the view subscribes to when it is
 * constructed. When an image-generation step finishes, the recording gets a row with a link that
 * opens its segments and a link that removes the row; when a transfer step finishes, the notice
 * controller searches notices for that recording. Rows are kept in a concurrent map keyed by
 * recording identifier, and every change to the visible list made from a step callback goes to the
 * JavaFX thread through Platform.runLater.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.notice.MediaNoticeController;
import com.veldelia.playlist.Playlist;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.tablo.DownloadStepType;
import com.veldelia.tablo.LocalDownloadManager;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.MergeData;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.progress.ProgressManagerListener;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.StepData;
import com.veldelia.workflow.StepExecutorListener;
import com.veldelia.workflow.StepType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PredownloadMonitorView extends TitledPane implements ProgressManagerListener, StepExecutorListener<Object> {
    private static final Logger LOG = LogManager.getLogger(PredownloadMonitorView.class.getSimpleName());
    private final VBox content = new VBox();
    /**
     * Maps the identifier of each listed recording to its row; a concurrent map lets step
     * callbacks and UI handlers reach it from different threads.
     */
    private final Map<Identifier, HBox> rows = new ConcurrentHashMap<>();
    private final String mediaServiceUrl;
    private final RecordingsClient client;
    private final MediaNoticeController noticeController = MediaNoticeController.getInstance(10);

    public PredownloadMonitorView(RecordingsClient client, String mediaServiceUrl) {
        this.mediaServiceUrl = mediaServiceUrl;
        this.client = client;
        this.getStylesheets().add(CssUtil.getStylesheetName());
        this.getStyleClass().add("label");
        this.setText("Finished Pre-Downloads");
        this.setCollapsible(false);
        ScrollPane scroll = new ScrollPane(content);
        this.setContent(scroll);
        // Subscribes during construction, so rows can appear as soon as any matching step
        // finishes.
        this.registerAsStepExecutorListener();
    }

    private void registerAsStepExecutorListener() {
        LocalDownloadManager.getInstance().addStepListener(this, Optional.empty());
    }

    /**
     * The row is put in the map at once on the calling thread, while attaching it to the list
     * waits for the JavaFX thread; a second call with the same id replaces the map entry but adds
     * another visible row.
     */
    public void addRecording(Recording recording) {
        Hyperlink link = new Hyperlink(recording.getRecordingName());
        link.setOnAction(event -> openSegmentViewer(recording));
        link.getStyleClass().add("link");
        HBox box = new HBox(link);

        Hyperlink remove = new Hyperlink(" [Remove]");
        // Runs as a link event on the JavaFX thread, so it can edit the children directly.
        remove.setOnAction(event -> {
            this.rows.remove(new IntegerIdentifier(recording.getId()));
            this.content.getChildren().remove(box);
        });
        remove.getStyleClass().add("cancel-link");

        this.rows.put(new IntegerIdentifier(recording.getId()), box);

        Platform.runLater(() -> {
            box.getChildren().add(remove);
            this.content.getChildren().add(box);
        });
    }

    /**
     * Takes the recording's playlist from the shared cache and opens a viewer on it; any failure
     * is shown as an error message and does not leave the link handler.
     */
    private void openSegmentViewer(Recording recording) {
        try {
            Playlist playlist = PlaylistCache.getInstance().getPlaylist(recording);
            RecordingSegmentViewer viewer = new RecordingSegmentViewer(this.client, playlist, this.mediaServiceUrl);
            viewer.show();
        }
        catch (Exception e) {
            GuiUtils.showErrorMessage("Error while opening segments: " + e.getMessage());
        }
    }

    @Override
    public void onModelAdded(ProgressModel model) {
        // do nothing
    }

    @Override
    public void onModelRemoved(ProgressModel model) {
        // Only rows found in the map are removed from the list, and the map entry itself is kept.
        HBox box = this.rows.get(model.getId());
        if (box != null) {
            Platform.runLater(() -> content.getChildren().remove(box));
        }
    }

    @Override
    public void stepFinished(StepData<Object> data) {
        // Image-generation steps are expected to carry DownloadData and the transfer step
        // MergeData; a failed cast or any other exception is logged, so nothing is thrown out of
        // this callback.
        try {
            StepType type = data.getType();

            if (type == DownloadStepType.GENERATE_BLOCK_IMAGES ||
                type == DownloadStepType.GENERATE_SEGMENT_IMAGES) {

                DownloadData downloadData = (DownloadData)data.getStepActionData();
                this.addRecording(downloadData.getRecording());
            }
            else if (type == DownloadStepType.TRANSFER) {
                MergeData mergeData = (MergeData)data.getStepActionData();
                noticeController.searchNotices(mergeData.getRecording());
            }
        }
        catch (Exception e) {
            LOG.error("Error handling the finished step: " + e.getMessage(), e);
        }
    }
}
