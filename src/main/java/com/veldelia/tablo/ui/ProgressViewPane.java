/*
 * Lists a progress view for each unfinished model held by the shared progress manager and keeps
 * that list in step with it. The list is built once at construction, and views are appended as the
 * manager reports new models; the Refresh button purges finished models and rebuilds the list.
 * Each view is registered as a listener on the manager when it is created and unregistered before
 * the list is cleared.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.tablo.progress.ProgressManagerListener;
import com.veldelia.tablo.progress.ProgressModel;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class ProgressViewPane extends TitledPane implements ProgressManagerListener {
    private final String styleClassRoot = "progress-view-";
    private final VBox modelViewContainer = new VBox();
    private final ToolBar toolbar = new ToolBar();
    private final ProgressManager progressManager = ProgressManager.getInstance();

    public ProgressViewPane() {
        super();
        this.getStylesheets().add(CssUtil.getStylesheetName());
        this.setText("Download Process");
        this.setCollapsible(false);
        this.getStyleClass().add("label");
        this.init();
    }

    private void init() {
        Button reloadButton = new Button("Refresh");
        reloadButton.getStyleClass().add("button");
        reloadButton.setOnMouseClicked(event -> {
            // Purging first means the rebuild below picks up only the models that are still
            // unfinished.
            this.progressManager.purgeFinished();
            this.createProgressViews();
        });
        this.toolbar.getItems().add(reloadButton);

        ScrollPane scroll = new ScrollPane(this.modelViewContainer);
        scroll.setFitToHeight(true);
        scroll.setFitToWidth(true);

        VBox vbox = new VBox(this.toolbar, scroll);
        this.setContent(vbox);
        this.createProgressViews();
        // Views for existing models are built before the pane subscribes, so later models arrive
        // through onModelAdded.
        this.progressManager.addListener(this);
        this.setHover(true);
    }

    private void createProgressViews() {
        this.toolbar.setDisable(true);
        // Old views are detached from the manager before they are dropped, so they stop receiving
        // updates.
        for (Node node : this.modelViewContainer.getChildren()) {
            ProgressView view = (ProgressView) node;
            this.progressManager.removeListener(view);
        }
        this.modelViewContainer.getChildren().clear();

        for (ProgressModel model : this.progressManager.getUnfinishedModels()) {
            this.addModelView(model);
        }
        this.toolbar.setDisable(false);
    }

    private void addModelView(ProgressModel model) {
        int size = this.modelViewContainer.getChildren().size();

        ProgressView view = new ProgressView(model.getId(), model.getName(), model.getMessage());
        // The count is taken before adding, so the first view gets "progress-view-even", the
        // second "progress-view-odd", and so on.
        String styleClassSuffix = size % 2 == 0 ? "even" : "odd";
        String styleClass = this.styleClassRoot + styleClassSuffix;
        view.getStyleClass().add(styleClass);
        view.prefWidthProperty().bind(this.widthProperty());
        this.modelViewContainer.getChildren().add(view);

        this.progressManager.addListener(view);
    }

    @Override
    public void onModelAdded(ProgressModel pm) {
        // Deferred to the JavaFX thread because it changes the scene graph.
        Platform.runLater(() -> this.addModelView(pm));
    }

    @Override
    public void onModelRemoved(ProgressModel pm) { }
}
