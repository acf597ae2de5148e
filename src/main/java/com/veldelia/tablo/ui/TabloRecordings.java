/*
 * Runs a JavaFX desktop window that lists recordings fetched through a RecordingsClient, groups
 * them by movie or series in a filter tree, and starts download workflows for the selected row.
 * start() builds the client, table, toolbar and tree, lays them out in split panes, and then
 * starts a background RecordingsLoader. The loader either syncs the on-disk cache or reads it, and
 * passes each recording back through Platform.runLater into the table model and a map of
 * recordings per filter. Selecting a tree node rebuilds the table model from that map. Closing the
 * window asks for confirmation while workflows are unfinished, and stop() shuts down the download
 * manager.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.RecordingType;
import com.veldelia.media.notice.MediaNoticeController;
import com.veldelia.media.notice.Notice;
import com.veldelia.playlist.Playlist;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.plex.PlexAliases;
import com.veldelia.plex.PlexCache;
import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.DownloadManager;
import com.veldelia.tablo.LocalDownloadManager;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.io.CacheManager;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.io.SftpPath;
import com.veldelia.tablo.io.SftpUtil;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.PlaylistDownloadParam;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.VideoDetails;
import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.StepBuilderHelper;
import com.veldelia.workflow.Workflow;
import com.veldelia.workflow.WorkflowManager;
import com.veldelia.workflow.ui.WorkflowMetaLoader;
import com.veldelia.workflow.ui.WorkflowMetadata;
import com.sun.glass.ui.Screen;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Acts both as the JavaFX Application and as the close-request handler of its own window; start
 * registers this instance through setOnCloseRequest.
 */
public class TabloRecordings extends Application implements EventHandler<WindowEvent> {
    private static final Logger LOG = LogManager.getLogger(TabloRecordings.class.getSimpleName());
    public static final String APPLICATION_NAME = "Jack";

    private RecordingsClient client;

    private final TableView<Recording> recordingsTable = new TableView<>();
    /**
     * Backing list of the table; it holds the rows of the selected filter node, or every recording
     * that has arrived while a load is running.
     */
    private final ObservableList<Recording> recordingsModel = FXCollections.observableArrayList();

    private ProgressBar progressBar;

    /**
     * Top-level filter nodes; their filters carry no value, so selecting one shows every recording
     * of that type, while the loader adds one child per series name under seriesNode.
     */
    private final TreeItem<RecordingsFilter> moviesNode = new TreeItem<>(RecordingsFilter.forAllMovies());
    private final TreeItem<RecordingsFilter> seriesNode = new TreeItem<>(RecordingsFilter.forAllSeries());
    /**
     * Lists of recordings keyed by filter; lookups rely on RecordingsFilter equality, because the
     * loader builds a new filter object for every episode and the tree item holds only the first
     * one built for that series.
     */
    private final Map<RecordingsFilter, List<? extends Recording>> filterRecordings = new HashMap<>();

    private final RecordingDetailView recordingDetailView = new RecordingDetailView();
    private MediaNoticeController noticeController;

    private ToolBar toolbar;
    private TreeView filterTree;

    private final SplitPane rightPane = new SplitPane();

    private PredownloadMonitorView predownloadViewer;

    // options set from the "gui" settings
    private boolean syncOnLoad = false;
    /**
     * A value of 0.0 means unset: start then replaces it with 8% of the screen width and saves it,
     * and getPreferredTileSize returns empty while it is not positive.
     */
    private double preferredSegmentTileWidth = 0.0;
    /**
     * When null or empty, the View Current Recordings button is hidden; it is also handed to the
     * detail, segment and predownload views.
     */
    private String mediaServerUrl;

    @Override
    public void start(Stage stage) {
        // With implicit exit on, the FX runtime ends once the last window closes, after which
        // stop() runs.
        Platform.setImplicitExit(true);

        // Must run first, because later steps read syncOnLoad, preferredSegmentTileWidth and
        // mediaServerUrl.
        loadSettings();

        noticeController = MediaNoticeController.getInstance(10);


        // Base unit for the scene size below, so the window scales with the default font size.
        double rem = Font.getDefault().getSize(); // rem = "root em" - in this case, the root font size

        // The client must exist before PredownloadMonitorView and the title use it, and filterTree
        // and toolbar stay null until these setup calls run, so the layout code must come after
        // them.
        createClient();
        setupTableview(stage);
        setupToolbar();
        setupFiltersTree();

        predownloadViewer = new PredownloadMonitorView(client, mediaServerUrl);
        // The viewer receives progress events from the shared ProgressManager singleton.
        ProgressManager.getInstance().addListener(predownloadViewer);

        rightPane.setOrientation(Orientation.VERTICAL);
        ProgressViewPane progressPane = new ProgressViewPane();
        progressPane.setCollapsible(true);

        predownloadViewer.setCollapsible(true);

        // Gives the progress pane the top 75% of the right column and the accordion the rest.
        rightPane.setDividerPositions(0.75);

        // The accordion shows one of its two panes at a time; the recording detail view starts
        // expanded.
        Accordion rightBottom = new Accordion(predownloadViewer, recordingDetailView);
        rightPane.getItems().addAll(progressPane, rightBottom);
        rightBottom.setExpandedPane(recordingDetailView);


        SplitPane mainPane = new SplitPane();
        final double treeDividerPosition = 0.15;
        final double tableDividerPosition = 0.85;
        // Three panes need two dividers, at 15% and 85% of the width, leaving the table 70% in the
        // middle.
        mainPane.setDividerPositions(treeDividerPosition, tableDividerPosition);
        mainPane.getItems().addAll(filterTree, recordingsTable, rightPane);

        // On every width change the divider ratios are reapplied on a later pulse, so resizing
        // keeps them; the right-side panes are set to 75% of stage height, e.g. 750 for a
        // 1000-pixel-high stage.
        stage.widthProperty().addListener((obs, oldValue, newValue) -> {
            Platform.runLater(() -> mainPane.setDividerPositions(treeDividerPosition, tableDividerPosition));
            filterTree.setPrefHeight(stage.getHeight());

            double height = stage.getHeight() * 0.75;
            progressPane.setPrefHeight(height);
            predownloadViewer.setPrefHeight(height);
            recordingDetailView.setPrefHeight(height);
        });

        VBox vbox = new VBox();

        // With a default font size of 12, the scene starts at 600 by 799.2 pixels, before the
        // stage size and maximize below take effect.
        Scene scene = new Scene(vbox, 50 * rem, 66.6 * rem);
        scene.getStylesheets().add(CssUtil.getStylesheetName());

        // set initial size to 75% of primary screen
        Screen screen = Screen.getMainScreen();
        // The stage is set to 75% of the main screen, e.g. 1440 by 810 on a 1920 by 1080 screen,
        // and is then maximized.
        stage.setHeight(screen.getHeight() * 0.75);
        stage.setWidth(screen.getWidth() * 0.75);
        stage.setMaximized(true);

        vbox.setSpacing(5);
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.getChildren().addAll(toolbar, mainPane);

        stage.setScene(scene);
        Window window = scene.getWindow();
        // Routes close requests to handle(WindowEvent), which may consume the event to keep the
        // window open.
        window.setOnCloseRequest(this);

        // Must exist before runRecordingsLoader, because the RecordingsLoader constructor binds
        // this bar's progress to its task.
        progressBar = new ProgressBar();
        progressBar.setMinWidth(scene.getWidth());

        stage.setTitle(APPLICATION_NAME + " : " + client.getTabloIpAddress());
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("tablo-download-medium.png")));

        // Loading runs on a background thread, so the stage is shown right away and fills as
        // recordings arrive.
        runRecordingsLoader(syncOnLoad);

        stage.show();

        // The default tile width is computed only after the screen is known, e.g. 153.6 for a
        // 1920-pixel-wide screen, and is written back to the settings.
        if (preferredSegmentTileWidth == 0.0) {
            preferredSegmentTileWidth = screen.getWidth() * 0.08;
            updatePreferredWidthSetting();
        }

        // Runs on the FX thread after the window is shown, so any error dialog appears over the
        // visible window.
        testSftpConnection();
    }

    /**
     * Runs only when the settings contain sftp.host: it connects, checks that the movie and series
     * directories exist, reports a missing directory or a failed connection in a dialog, and
     * closes the connection in every case; errors while loading settings are only logged.
     */
    private void testSftpConnection() {
        try {
            OrderedProperties settings = Settings.loadSettings();
            String hostProperty = "sftp.host";

            if (settings.containsKey(hostProperty)) {
                LOG.info("SFTP configuration found.");

                SftpUtil sftp = new SftpUtil();

                try {
                    sftp.connect();
                    boolean moviesExists = checkIfPathExists(settings, "sftp.movieDirectory", sftp);
                    // Both directories are checked even when the first is missing, so each missing
                    // one gets its own warning in the log.
                    boolean seriesExists = checkIfPathExists(settings, "sftp.seriesDirectory", sftp);

                    if (moviesExists && seriesExists) {
                        LOG.info("SFTP test successfull");
                    } else {
                        GuiUtils.showErrorMessage("Did not find SFTP directories. " +
                                "SFTP transfer will not function properly without valid directories for Movies and TV Shows");
                    }
                } catch (Exception e) {
                    // When a wrapped exception is caught, the message of its cause is shown
                    // instead, as it is usually the more specific one.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    String msg = "Error occured while connecting to SFTP server. " + cause.getMessage();
                    LOG.info(msg);
                    GuiUtils.showErrorMessage(msg);
                } finally {
                    sftp.closeSftp();
                }

            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Checks whether the directory named by the given property exists on the SFTP host.
     *
     * @return true if path exists
     * @throws IOException on SFTP errors
     */
    private boolean checkIfPathExists(OrderedProperties settings, String property, SftpUtil sftp) throws IOException {
        Path path = Paths.get(settings.getProperty(property));

        // Each check starts from the root directory, so the configured path is looked up from "/"
        // and not from wherever an earlier call left the session.
        sftp.cd(SftpPath.atRoot("/"));
        boolean exists = sftp.exists(SftpPath.of(path));

        if (!exists) {
            String msg = String.format("Directory '%s' not found in remove host", path);
            LOG.warn(msg);
        }

        return exists;
    }

    /**
     * Reloads the whole settings file before writing, so other keys are kept; a failure is only
     * logged, and the in-memory width stays in use.
     */
    protected void updatePreferredWidthSetting() {
        try {
            OrderedProperties settings = Settings.loadSettings();
            String key = "gui.preferredSegmentTileWidth";
            settings.put(key, Double.toString(preferredSegmentTileWidth));
            Settings.updateSettings(settings);
        } catch (IOException e) {
            String msg = String.format("Unable to update settings. %s", e.getMessage());
            LOG.error(msg);
        }
    }

    @Override
    public void handle(WindowEvent event) {
        // Counts the workflows that are not finished; with none the application exits at once.
        WorkflowManager workflows = LocalDownloadManager.getInstance().getWorkflowManager();

        // check if any work is in progress
        long count = workflows.getWorkFlows().stream().filter(e -> !e.isFinished()).count();

        // if any work in progress, ask for confirmation to exit
        if (count > 0) {
            Optional<ButtonType> opt = GuiUtils.showConfirmation("There are tasks in progress.  Are you sure you want to exit");
            // Any answer other than NO exits; NO, or closing the dialog without an answer (an
            // empty Optional), consumes the event and keeps the window open.
            if (opt.isPresent() && opt.get() != ButtonType.NO) {
                Platform.exit();
            } else {
                event.consume();
            }
        } else {
            Platform.exit();
        }
    }

    /**
     * On failure the fields keep their initial values: no sync on load, unset tile width and no
     * media server URL.
     */
    public void loadSettings() {
        try {
            Settings.configure(this, "gui");
        } catch (Exception e) {
            String msg = "Error loading settings.  Default values will be useed: " + e.getMessage();
            LOG.error(msg);
        }
    }

    private void createClient() throws RuntimeException {
        List<String> params = getParameters().getUnnamed();
        // The first unnamed launch argument is taken as the device address; with no arguments an
        // empty Optional is passed, and ClientBuider decides what to do then.
        Optional<String> ip = params.isEmpty() ? Optional.empty() : Optional.of(params.get(0));
        ClientBuider builder = new ClientBuider();
        client = builder.createClient(ip);
    }

    private void setupFiltersTree() {
        TreeItem rootItem = createFilterTreeRoots();

        filterTree = new TreeView(rootItem);
        filterTree.getStyleClass().add("table-column");

        // The new value is null when the selection is cleared, for example when the loader
        // replaces the tree root, and that case is skipped.
        filterTree.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            TreeItem item = (TreeItem) newValue;

            if (item != null) {
                filterRecordings(item);
            }
        });
    }

    private TreeItem createFilterTreeRoots() {
        TreeItem rootItem = new TreeItem("Recordings");
        rootItem.setExpanded(true);

        rootItem.getChildren().addAll(moviesNode, seriesNode);
        return rootItem;
    }

    /**
     * Rebuilds the table from the filter map in three cases: the root, whose value is a String,
     * shows every list; a node whose filter has a value shows that one list; a type node shows all
     * lists of its type, e.g. two series with 3 and 2 episodes give 5 rows; any error is shown in
     * a dialog.
     */
    private void filterRecordings(TreeItem filterNode) {
        try {
            recordingsModel.clear();
            if (filterNode.getValue() instanceof String) {
                filterRecordings.values().stream().flatMap(List::stream)
                        .forEach(e -> recordingsModel.add(e));
            } else {
                RecordingsFilter filter = (RecordingsFilter) filterNode.getValue();
                Optional<String> value = filter.getValue();

                if (value.isPresent()) {
                    // getOrDefault yields an empty list for a series node whose recordings have
                    // not arrived yet, so no rows are added.
                    filterRecordings.getOrDefault(filter, new ArrayList<>())
                            .forEach(e -> recordingsModel.add(e));
                } else {

                    filterRecordings.entrySet().stream()
                            .filter(e -> e.getKey().getType().equals(filter.getType()))
                            .flatMap(e -> e.getValue().stream())
                            .forEach(e -> recordingsModel.add(e));
                }
            }
        } catch (Exception e) {
            GuiUtils.showErrorMessage(e.getMessage());
        }
    }


    private void setupToolbar() {
        Button reloadButton = new Button("Reload");
        reloadButton.getStyleClass().add("button");
        // Reload reads the existing cache, while Sync forces a cache sync; both run the same
        // background loader.
        reloadButton.setOnAction(e -> runRecordingsLoader(false));

        Button syncButton = new Button("Sync");
        syncButton.getStyleClass().add("button");
        syncButton.setOnAction(e -> runRecordingsLoader(true));

        Button openSnapGrid = new Button("Segments");
        openSnapGrid.getStyleClass().add("button");
        openSnapGrid.setOnAction(e -> openRecordingSegmentTiles());


        SplitMenuButton downloadSelected = createWorkflowButtons();

        toolbar = new ToolBar();

        toolbar.getItems()
                .addAll(
                        reloadButton,
                        syncButton,
                        openSnapGrid,
                        downloadSelected,
                        new Separator(Orientation.VERTICAL));

        Button viewCurrentRecordings = new Button("View Current Recordings");
        // The button is hidden when no media server URL is configured, since the view it opens
        // needs that URL.
        viewCurrentRecordings.setVisible(mediaServerUrl != null && !mediaServerUrl.isEmpty());
        viewCurrentRecordings.setOnMouseClicked(e -> openCurrentRecordings());

        toolbar.getItems().addAll(new Separator(Orientation.VERTICAL), viewCurrentRecordings);

    }

    /**
     * The button runs the default workflow, taken from the loaded metadata or from the built-in
     * fallback; the other workflows become menu items, and each one stores its step-type list as
     * user data that startWorkflow reads back.
     */
    private SplitMenuButton createWorkflowButtons() {
        WorkflowMetaLoader loader = new WorkflowMetaLoader();
        loader.load();

        Optional<WorkflowMetadata> optDef = loader.getDefaultWorkflow();

        WorkflowMetadata def;

        if (optDef.isPresent()) {
            def = optDef.get();
        } else {
            def = createDefaultWorkflowDef();
        }

        // setup default menu button
        SplitMenuButton button = new SplitMenuButton();
        button.setText(def.getName());
        button.getStyleClass().add("button");
        button.setDisable(false);
        button.setUserData(def.getStepBuilderTypes());
        button.setTooltip(new Tooltip(def.getDescription()));
        button.setOnMouseClicked(e -> startWorkflow(e));


        // add the other workflows to menu items
        loader.getNonDefaultEntries().stream()
                .map(metaToMenuItem())
                .forEach(e -> button.getItems().add(e));

        return button;
    }

    /**
     * Fallback used when the loaded metadata has no default: six step types run in this order,
     * from downloading the playlist to purging the downloaded files.
     */
    private WorkflowMetadata createDefaultWorkflowDef() {
        // no default found, create multi-step download default
        WorkflowMetadata def = new WorkflowMetadata();
        def.setName("Download");
        def.setDescription("Pre-segment download with manual selection of segments to be merged");
        def.setStepBuilderTypes(Arrays.asList(
                "DOWNLOAD_PLAYLIST",
                "GENERATE_SEGMENT_IMAGES",
                "SEGMENT_SELECTION",
                "MERGE",
                "TRANSFER",
                "PURGE_DOWNLOAD_FILES"
        ));
        return def;
    }

    /**
     * Each item's content is a Label that carries the step-type list and the click handler, which
     * is why startWorkflow accepts a Label as its event source.
     */
    private Function<WorkflowMetadata, MenuItem> metaToMenuItem() {
        return meta -> {
            CustomMenuItem item = new CustomMenuItem(new Label(meta.getName()));
            item.getStyleClass().add("button");

            Tooltip tip = new Tooltip(meta.getDescription());
            Tooltip.install(item.getContent(), tip);
            item.getContent().setUserData(meta.getStepBuilderTypes());
            item.getContent().setOnMouseClicked(e -> startWorkflow(e));
            return item;
        };
    }

    /**
     * Starts a background task that loads the recordings, syncing the cache if the doSync argument is true.
     * The progress bar is bound to the task's progress.
     */
    private void runRecordingsLoader(boolean doSync) {
        Task<Void> task = new RecordingsLoader(doSync);

        task.setOnFailed(event -> {
            Throwable exception = task.getException();
            // Shows the cause's message when there is one, otherwise the message of the task's own
            // exception.
            Throwable root = exception.getCause() == null ? exception : exception.getCause();
            String msg = "Error Loading Recording data. " + root.getMessage();
            GuiUtils.showErrorMessage(msg);
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clears all caches and views, then streams recordings from the cache into the table, the
     * filter map and the series tree; every UI change is queued with Platform.runLater, in the
     * order it is made.
     */
    private class RecordingsLoader extends Task<Void> {
        private final boolean sync;
        private final RecordingsFilter moviesFilter = RecordingsFilter.forAllMovies();
        /**
         * Series names that already have a tree node, so each series is added to the tree only
         * once per load.
         */
        private final List<String> seriesNames = new ArrayList<>();

        public RecordingsLoader(boolean sync) {
            this.sync = sync;

            // Binding again replaces the binding of any earlier loader, so the bar follows the
            // newest task.
            progressBar.progressProperty().bind(progressProperty());
        }

        @Override
        protected Void call() throws Exception {
            LOG.info("Downloading recordings");
            // The toolbar stays disabled while loading, so Reload and Sync cannot start a second
            // load; the finally block enables it again.
            Platform.runLater(() -> toolbar.setDisable(true));

            try {
                // The clearing that clearModels queues on the FX thread is queued before any
                // recording is added, so runLater's order makes the clear happen first.
                clearModels();

                // reload aliases
                PlexAliases.getInstance().reload();

                CacheManager cache = new CacheManager(client, false);
                // When the cache root directory does not exist, a sync is done whatever the sync
                // flag says.
                boolean noCache = !Files.exists(cache.getRootPath());
                Consumer<Recording> consumer = recordingConsumer();

                if (sync || noCache) {
                    LOG.info("Synchronizing Cache");
                    cache.syncCache(consumer);
                } else {
                    LOG.info("Loading Cached Recordings");
                    cache.getRecordings(consumer);
                }

                // Queued after every add from the consumer, so the sort by recording name sees the
                // full list.
                Platform.runLater(() -> {
                    recordingsModel.sort((a, b) -> a.getRecordingName().compareTo(b.getRecordingName()));
                    LOG.info("Downloaded {} recordings", recordingsModel.size());

                    // have to manually trigger a refresh of the table
                    recordingsTable.refresh();

                    // kick off notice search
                    recordingsModel.forEach(noticeController::searchNotices);
                });

                // Cache errors do not stop loading; after the data is in, they are joined into one
                // message and thrown, so the task fails and onFailed shows "Error Loading
                // Recording data. Errors occured while loading recordings: a,b".
                Set<String> errors = cache.getErrors();

                if (!errors.isEmpty()) {
                    String string = errors.stream().collect(Collectors.joining(","));
                    String errorMsg = String.format("Errors occured while loading recordings: %s", string);
                    throw new Exception(errorMsg);
                }

            } catch (IOException e) {
                Throwable root = e.getCause() == null ? e : e.getCause();
                String msg = "Error Loading Recording data. " + root.getMessage();
                LOG.error(msg);
                // IOExceptions are logged here and rethrown; other exceptions go straight to the
                // task's failure handler without being logged.
                throw e;
            } finally {
                // Runs even after a failure, so the toolbar always becomes usable again and
                // whatever tree nodes were added are sorted by their filter's ordering.
                Platform.runLater(() -> {
                    toolbar.setDisable(false);

                    // sort filter nodes by name
                    moviesNode.getChildren().sort((a, b) -> a.getValue().compareTo(b.getValue()));
                    seriesNode.getChildren().sort((a, b) -> a.getValue().compareTo(b.getValue()));
                });
            }

            return null;
        }

        private void clearModels() {
            // These singleton caches are cleared on the loader thread, while the FX-bound state
            // below is cleared later on the FX thread.
            PlexCache.getInstance().clear();
            PlexAliases.getInstance().clear();
            noticeController.clearNoticeCache();
            PlaylistCache.getInstance().clear();

            // the table, the filters and the tree are changed on the FX thread
            Platform.runLater(() -> {
                filterRecordings.clear();
                recordingsModel.clear();
                recordingsTable.refresh();

                progressBar.setVisible(true);

                moviesNode.getChildren().clear();
                moviesNode.setExpanded(true);

                seriesNode.getChildren().clear();
                seriesNode.setExpanded(true);


                // A new root with the same movie and series nodes clears the tree selection, which
                // the selection listener ignores as a null value.
                TreeItem root = createFilterTreeRoots();
                filterTree.setRoot(root);
            });
        }

        /**
         * Movies all share one filter; each series episode gets a filter whose value is its series
         * name, and the first episode of a series also adds a tree node; any other type throws.
         */
        private Consumer<Recording> recordingConsumer() {
            return recording -> {
                RecordingsFilter filter;
                RecordingType type = recording.getType();
                if (type == RecordingType.MOVIE) {
                    filter = moviesFilter;
                } else if (type == RecordingType.SERIES) {
                    EpisodeRecording episode = (EpisodeRecording) recording;

                    // create filter for series name
                    String name = episode.getSeriesName();
                    filter = new RecordingsFilter(type, name, Optional.of(name));

                    if (!seriesNames.contains(name)) {
                        TreeItem item = new TreeItem(filter);
                        Platform.runLater(() -> seriesNode.getChildren().add(item));
                        seriesNames.add(name);
                    }
                } else {
                    throw new RuntimeException("Unknown recording type: " + type);
                }

                // Copied into an effectively final local so the lambda below can capture it.
                RecordingsFilter recordingFilter = filter;
                Platform.runLater(() -> {
                    // add recording to table
                    recordingsModel.add(recording);
                    // add recording to appropriate filter storage
                    List list = filterRecordings.computeIfAbsent(recordingFilter, e -> new ArrayList<>());
                    list.add(recording);
                });
            };
        }
    }

    /**
     * Opens the media info view for the selected row, or shows an error when no row is selected.
     */
    private void openCurrentRecordings() {
        Recording recording = recordingsTable.getSelectionModel().getSelectedItem();
        if (recording == null) {
            GuiUtils.showErrorMessage("No row selected");
        } else {
            MediaInfoView view = new MediaInfoView(mediaServerUrl, recording);
            view.show();
        }
    }

    /**
     * Keeps the video's aspect ratio: a width of 160 on a 1280 by 720 video gives a ratio of about
     * 1.78 and a height of 90; the result is empty when the preferred width is not positive.
     */
    private Optional<Rectangle> getPreferredTileSize(Recording recording) {
        Rectangle rect = null;
        if (preferredSegmentTileWidth > 0.0) {
            VideoDetails detail = recording.getVideoDetails();
            double aspectRatio = detail.getWidth() / (double) detail.getHeight();
            int height = (int) (preferredSegmentTileWidth / aspectRatio);
            rect = new Rectangle((int) preferredSegmentTileWidth, height);
        }
        return Optional.ofNullable(rect);
    }

    private void startWorkflow(MouseEvent event) {
        try {
            Recording recording = recordingsTable.getSelectionModel().getSelectedItem();

            // get workflow definition
            Object source = event.getSource();
            Object userData;
            // The source is the split button for the default workflow, or the Label content of a
            // menu item, and both carry the step list as user data.
            if (source instanceof SplitMenuButton) {
                userData = ((SplitMenuButton) source).getUserData();
            } else if (source instanceof Label) {
                userData = ((Label) source).getUserData();
            } else {
                throw new RuntimeException("Unable to find workflow definition");
            }

            // Unchecked cast; the user data is always the List of step types set in
            // createWorkflowButtons or metaToMenuItem.
            List<String> types = (List<String>) userData;

            Playlist playlist = client.getPlaylist(recording);

            Optional<Rectangle> tileSize = getPreferredTileSize(recording);

            PlaylistDownloadParam param = new PlaylistDownloadParam(playlist, tileSize);

            // Create Workflow
            StepBuilderHelper helper = new StepBuilderHelper();
            // The workflow is identified by the recording's id and is named after the recording.
            Identifier id = new IntegerIdentifier(recording.getId());

            Workflow workflow = helper.createWorkflow(types, id, recording.getRecordingName(), param);

            // start workflow
            LocalDownloadManager.getInstance().addWorkflow(workflow);

        } catch (RuntimeException e) {
            GuiUtils.showErrorMessage("Error occured while starting workflow: " + e.getMessage());
        }
    }

    /**
     * Unlike startWorkflow, this reads the playlist from PlaylistCache, which each load clears;
     * the viewer gets the "segmentViewer" settings before it is shown.
     */
    private void openRecordingSegmentTiles() {
        Recording recording = recordingsTable.getSelectionModel().getSelectedItem();
        if (recording == null) {
            GuiUtils.showErrorMessage("Could not get selected record information");
        } else {
            try {
                Playlist playlist = PlaylistCache.getInstance().getPlaylist(recording);
                RecordingSegmentViewer viewer = new RecordingSegmentViewer(client, playlist, mediaServerUrl);
                Settings.configure(viewer, "segmentViewer");
                viewer.show();
            } catch (Exception e) {
                GuiUtils.showErrorMessage(e.getMessage());
            }
        }
    }

    private void setupTableview(Stage stage) {
        recordingsTable.setEditable(false);
        recordingsTable.setMinWidth(stage.getWidth() * 0.9);
        recordingsTable.setMinHeight(stage.getHeight() * .8);

        // The table's preferred height follows the stage height, and a double-click on the table
        // opens the segment tiles of the selected row.
        recordingsTable.prefHeightProperty().bind(stage.heightProperty());

        recordingsTable.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2)
            {
                openRecordingSegmentTiles();
            }
        });

        // The detail view listens to selection changes, so it updates whenever the selected
        // recording changes.
        recordingsTable.getSelectionModel().selectedItemProperty().addListener(recordingDetailView);

        TableColumn<Recording, Integer> id = new TableColumn<>("ID");
        id.setMinWidth(30);
        id.getStyleClass().add("table-column");
        id.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Recording, String> name = new TableColumn<>("Name");
        name.setMinWidth(500);
        name.setCellValueFactory(new PropertyValueFactory<>("recordingName"));
        name.getStyleClass().add("table-column");


        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a");
        TableColumn<Recording, String> airDate = new TableColumn<>("Air Date");
        airDate.setMinWidth(105);
        // The air date is formatted like "2023-04-05 8:30 PM", using the pattern above.
        TemporalCellValueFactory<Recording> airDateValueFactory = new TemporalCellValueFactory<>(r -> r.getAirDate(), formatter);
        airDate.setCellValueFactory(airDateValueFactory);
        airDate.getStyleClass().add("table-column");

        TableColumn<Recording, Object> channel = new TableColumn<>("Channel");
        channel.setMinWidth(105);
        channel.setCellValueFactory(new PropertyValueFactory<>("channel"));
        channel.getStyleClass().add("table-column");

        TableColumn<Recording, String> state = new TableColumn<>("State");
        state.setMinWidth(90);
        GenericCellValueFactory<Recording, String> stateProp = new GenericCellValueFactory<>(r -> r.getVideoDetails().getState());
        state.setCellValueFactory(stateProp);
        state.getStyleClass().add("table-column");

        TableColumn<Recording, Notice> notices = new TableColumn<>("Notices");
        // Every cell the factory creates is registered as a notice listener, so cells can update
        // when notice searches finish.
        notices.setCellFactory(column -> {
            NoticeTableCell cell = new NoticeTableCell();
            cell.setId("notices");

            noticeController.addListener(cell);

            return cell;
        });

        // Shows the first notice for the recording's id, or a placeholder notice with an empty
        // description, so the cell always gets a non-null Notice.
        notices.setCellValueFactory(features -> {
            Recording recording = features.getValue();
            Identifier identifier = new IntegerIdentifier(recording.getId());
            List<Notice> list = noticeController.getNoticesById(identifier);

            Notice notice;
            if (list.isEmpty()) {
                notice = new Notice(identifier);
                notice.setDescription("");
            } else {
                notice = list.get(0);
            }

            return new ReadOnlyObjectWrapper<>(notice);
        });


        recordingsTable.getColumns().addAll(id, name, airDate, channel, state, notices);
        recordingsTable.setItems(recordingsModel);
        // The constrained policy fits the columns to the table width, with no horizontal
        // scrolling.
        recordingsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Called after the FX platform exits; shuts down the local download manager and its workflows.
     */
    @Override
    public void stop() throws Exception {
        super.stop();

        DownloadManager manager = LocalDownloadManager.getInstance();
        manager.shutdown();
    }

    public boolean isSyncOnLoad() {
        return syncOnLoad;
    }

    public void setSyncOnLoad(boolean syncOnLoad) {
        this.syncOnLoad = syncOnLoad;
    }

    public void setPreferredSegmentTileWidth(double preferredSegmentTileWidth) {
        this.preferredSegmentTileWidth = preferredSegmentTileWidth;
    }

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        this.mediaServerUrl = mediaServerUrl;
    }

    /**
     * The log configuration and the default GUI settings are applied before launch creates the
     * application instance and calls start.
     */
    public static void main(String[] args) {
        loadLog4j2ConfigIfPresent();
        GuiUtils.setDefaultGuiSettings();
        launch(args);
    }

    /**
     * Looks for log4j2.xml at the path that RecordingsIO gives; when it is missing or any error
     * occurs, the default logging configuration stays in place.
     */
    private static void loadLog4j2ConfigIfPresent() {
        try {
            Path path = RecordingsIO.getPath("log4j2.xml");
            if (Files.exists(path)) {
                Configurator.initialize(null, path.toFile().getAbsolutePath());
                System.out.printf("Initialized Log4j2 from '%s'\n", path);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
