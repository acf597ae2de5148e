/*
 * Shows a recording's segments as a grid of image tiles, lets the user choose segments, and hands
 * that choice to a download or merge workflow. The constructor builds a segment model bound to the
 * grid, then init builds the toolbar and scroll pane, moves files from the "original" folder back
 * into the download folder, and asks the model to load tiles. During loading only tiles on the
 * first page are placed. When loading finishes, page buttons are added if there are more tiles
 * than tilesPerPage, and the toolbar is enabled. Grid cells come from tilesPerRow and the page
 * offset, and tiles are added to the grid on the FX thread through Platform.runLater.
 */
package com.veldelia.tablo.ui;

import com.veldelia.playlist.Playlist;
import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.ImageFileListSegmentLoader;
import com.veldelia.tablo.LocalDownloadManager;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.SegmentDownloader;
import com.veldelia.tablo.SegmentModelProvider;
import com.veldelia.tablo.SnapGridHelper;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.DownloadTaskParam;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.util.Pair;
import com.veldelia.workflow.Step;
import com.veldelia.workflow.StepBuilderHelper;
import com.veldelia.workflow.Workflow;
import com.veldelia.workflow.WorkflowManager;
import com.veldelia.workflow.ui.GuiStepType;
import com.veldelia.workflow.ui.SegmentSelectionTask;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class RecordingSegmentViewer extends Stage {

	private final RecordingsClient client;
	private final Recording recording;
	private final Playlist playlist;

	private final GridPane tilesContainer = new GridPane();
	private ToolBar toolbar;
	private final ToggleGroup modeGroup = new ToggleGroup();

	/**
	 * Number of grid columns, used by getCoordinates; the selection handler is given the value
	 * once, in the constructor, so the setter changes only later tile placement.
	 */
	private int tilesPerRow = 8;
	/**
	 * At 1.0 tile images are used as loaded; any other value rescales each image as its tile is
	 * built.
	 */
	private double tileScaleFactor = 1.0d;
	/**
	 * Defaults to false; init passes it to the selection handler, and the setter passes each later
	 * change.
	 */
	private boolean lookForCommercialBreaks;
	/**
	 * Largest number of tiles shown at once, and also the step between page offsets, so 650 gives
	 * pages starting at 0, 650, 1300.
	 */
	private int tilesPerPage = 650;
	private final ToggleGroup tilePages = new ToggleGroup();

	private final SegmentModelProvider segmentModel;

	/**
	 * Holds the main toolbar at index 0 and the scroll pane at index 1; createPageButtons inserts
	 * a page toolbar at index 1, which pushes the scroll pane down.
	 */
	final VBox mainContainer = new VBox();

	private final String mediaServerUrl;

	private Button preDownloadButton;

	private Button startMergeButton;

	private Button downloadSelected;

	public RecordingSegmentViewer(RecordingsClient client, Playlist playlist, String mediaServerUrl) {
		this.mediaServerUrl = mediaServerUrl;
		this.client = client;
		this.recording = playlist.getRecording();
		this.playlist = playlist;
		// The model must exist before init runs, because init reads its selection handler and
		// starts tile loading through it.
		this.segmentModel = SegmentModelProvider.create(playlist, client, tilesContainer);
		this.segmentModel.createSelectionHandler(tilesPerRow, modeGroup);
		setTitle("Jack - " + this.recording.getRecordingName());
		init();
	}

	private void init() {
		Settings.configure(this, "segmentViewer");
		SegmentSelectionHandler selectionHandler = segmentModel.getSelectionHandler();
		selectionHandler.setLookForCommercialBreaks(this.lookForCommercialBreaks);
		Scene scene = new Scene(mainContainer);

		scene.getStylesheets().add(CssUtil.getStylesheetName());
		setMinHeight(600);
		setMinWidth(800);
		setMaximized(true);

		Button reload = new Button("Reload");
		reload.getStyleClass().add("button");
		reload.setDisable(true);
		reload.setOnAction(e -> {
			// The daemon thread lets the JVM exit even if a reload is still running.
			Thread thread = new Thread(new GridLoaderTask());
			thread.setDaemon(true);
			thread.start();
		});
		this.preDownloadButton = new Button("Pre-Download Segments");
		this.startMergeButton = new Button("Merge");
		this.startMergeButton.setOnMouseClicked(e -> startMerge());
		// Hidden until tile loading completes; setPreDownloadModeToolbar makes it visible.
		this.startMergeButton.setVisible(false);

		this.downloadSelected = new Button("Download Selected");
		this.downloadSelected.setOnAction(e -> startSegmentDownloader());
		this.downloadSelected.getStyleClass().add("button");
		

		Button saveSelection = new Button("Save Selection");
		saveSelection.getStyleClass().add("button");
		saveSelection.setOnAction(e -> segmentModel.save());

		ToggleButton selector = new ToggleButton("Select");
		selector.setToggleGroup(modeGroup);
		// Each mode button carries its pointer object as user data; modeGroup was given to the
		// selection handler at construction.
		selector.setUserData(new SelectSegmentPointer());
		selector.setSelected(true);
		selector.getStyleClass().add("button");

		ToggleButton player = new ToggleButton("Play");
		player.getStyleClass().add("button");
		player.setToggleGroup(modeGroup);
		// An exception from the client becomes an empty Optional, so Play mode still gets built
		// when no downloader can be made.
		Optional<SegmentDownloader> downloader = createSegmentDownloader();
		player.setUserData(new PlayerSegmentPointer(downloader,this.recording));
		
		
		Label label = new Label("Select Mode");
		
		this.toolbar = new ToolBar();
		this.toolbar.getItems().addAll(reload,downloadSelected, startMergeButton, saveSelection, new Separator(Orientation.VERTICAL), label,
				selector, player);
		
		Button showRecordings = new Button("View Current Recordings");
		// Shown only when a non-empty media server URL was passed in.
		showRecordings.setVisible(this.mediaServerUrl!=null && !this.mediaServerUrl.isEmpty());
		showRecordings.setOnMouseClicked(e -> openMediaInfoView());
		this.toolbar.getItems().addAll(new Separator(Orientation.VERTICAL), showRecordings);
		
		// Stays disabled until tile loading completes, so no selection can be saved or submitted
		// before tiles exist.
		this.toolbar.setDisable(true);
		ScrollPane scroll = new ScrollPane(tilesContainer);

		scroll.setFitToHeight(true);
		scroll.setFitToWidth(true);

		selectionHandler.attachKeyPressHandler(scroll);

		this.mainContainer.setSpacing(5);
		this.mainContainer.setPadding(new Insets(10, 0, 0, 10));
		this.mainContainer.getChildren().addAll(this.toolbar, scroll);
		setScene(scene);
		getIcons().add(new Image(this.getClass().getResourceAsStream("tablo-download-medium.png")));
		// Runs before tile loading, so files moved aside earlier are back in the recording's
		// download folder first.
		restoreOriginalSegmentFiles();
		// onSegmentAdded receives each tile index as it is created; onSegmentTileLoadSucceed runs
		// once all tiles are loaded.
		segmentModel.loadSegmentTiles(this::onSegmentAdded, this::onSegmentTileLoadSucceed, tileScaleFactor);
	}
	
	private void onSegmentAdded(int index) {
		// Only first-page tiles are placed, at offset 0; with 650 per page, index 700 is kept in
		// the model but shown only after Page 02 is chosen.
		if(index < this.tilesPerPage) {
			insertTile(index, 0);
		}
	}
	
	private void onSegmentTileLoadSucceed(WorkerStateEvent event) {
		int count = segmentModel.getTiles().size();
		// For example, 1300 tiles with 650 per page gives the buttons Page 01 and Page 02.
		if (count > this.tilesPerPage) {
			createPageButtons(count);
		}
		setPreDownloadModeToolbar(Cursor.DEFAULT);
	
	}

	private Optional<SegmentDownloader> createSegmentDownloader() {
		try {
			
			return Optional.of(client.createDownloader(recording));
		}
		catch(Exception e) {
			return Optional.empty();
		}
	}

	// Moves any segment files kept in the "original" folder back into the recording's download folder.
	private void restoreOriginalSegmentFiles() {
		try {
			// Resolves to the user's Downloads folder plus the recording id, for example
			// ~/Downloads/42.
			String rootDir = Paths.get(System.getProperty("user.home"), "Downloads", Integer.toString(recording.getId())).toString();
			Path originalsDir = Paths.get(rootDir, "original");
			if (!Files.exists(originalsDir, LinkOption.NOFOLLOW_LINKS))
				return;
			
			try(Stream<Path> stream = Files.list(originalsDir)){
				List<Path> originals = stream.collect(Collectors.toList());
			for (Path original : originals) {
				Path restore = Paths.get(rootDir, original.getFileName().toString());
				// A file of the same name in the download folder is overwritten; an empty
				// "original" folder moves nothing and is left in place.
				Files.move(original, restore, StandardCopyOption.REPLACE_EXISTING);
			}
			}
		} catch (IOException e) {
			// Files moved before the failure stay where they were moved to.
			GuiUtils.showErrorMessage("Error occured while restorying original video segments: " + e.getMessage());
		}
	}

	private File[] getTileImageFiles() {
		File dir = Paths
				.get(System.getProperty("user.home"), "Downloads", Integer.toString(this.recording.getId()), "tiles")
				.toFile();
		// Gives an empty array when the tiles folder does not exist.
		return !dir.exists() ? new File[0] : dir.listFiles();
	}

	private void runGridLoaderTask() {

		GridLoaderTask gridTask = new GridLoaderTask();
		

		// Task event handlers run on the FX thread, so the alert can be shown directly here.
		gridTask.setOnFailed(e -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Jack");
			alert.setContentText(gridTask.getException().getMessage());
			alert.show();
		});

		Thread thread = new Thread(gridTask);
		thread.setDaemon(true);
		thread.start();

	}

	private void openMediaInfoView() {
		MediaInfoView view = new MediaInfoView(this.mediaServerUrl, this.recording);
		view.showAndWait();
		
	}
	
	private void startMerge() {
		try {
			
			// Saving first makes the selected-segments file match the current grid state.
			segmentModel.save();
			File selectedSegmentsFile = segmentModel.createSelectedSegmentsFile();
			Identifier id = new IntegerIdentifier(recording.getId());
			WorkflowManager wm = LocalDownloadManager.getInstance().getWorkflowManager();
			// The workflow is looked up by the recording id, the same id startSegmentDownloader
			// registers it under.
			Optional<Workflow> optWorkflow = wm.find(id);
			
			if(optWorkflow.isPresent()) {
			Workflow workflow = optWorkflow.get();
				Step step = workflow.getCurrentStep();
				// Only a workflow paused at its segment selection step is resumed; any other step
				// means the merge is already under way.
				if(step.getType().equals(GuiStepType.SEGMENT_SELECTION)) {
					completeSegmentSelection(step, selectedSegmentsFile, id, segmentModel.getSelectedSegmentDuration());
				}
				else {
					GuiUtils.showErrorMessage("Invalid workflow state.  Merge may have already started");
				}
			}
			else {
				GuiUtils.showErrorMessage("Unable to find recoding workflow to resume");
			}
			
		} catch (Exception e) {
			GuiUtils.showErrorMessage("Error submitting recording to merge: " + e.getMessage());
		}
	}

	private void completeSegmentSelection(Step step, File selectedSegmentsFile, Identifier id, double duration) {

		// The step's action is expected to be a SegmentSelectionTask; setFinished hands it the
		// selection file and the total selected duration.
		SegmentSelectionTask task = (SegmentSelectionTask) step.getAction();
		task.setFinished(selectedSegmentsFile, duration);
	}

	private void loadPageTiles(int offset) {
		Cursor currentCursor = getScene().getCursor();
		getScene().setCursor(Cursor.WAIT);
		// false keeps the tile cache, so paging reuses tiles already built instead of reloading
		// them.
		clearTiles(false);
		getSelectedSegments();

		
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Requests a full page; insertTile ignores indices past the tile count, so the
				// last page may hold fewer tiles.
				int max = offset + tilesPerPage;
				
				for (int i = offset; i < max; i++) {
					// Passing the offset makes each page start at row 0: with offset 650 and 8 per
					// row, index 700 is relative index 50, which is column 2, row 6.
					insertTile(i,offset);
				}
				return null;
			}
		};
		task.setOnFailed(e -> {
			GuiUtils.showErrorMessage("Error loading grid.  " + task.getException().getMessage());
			
		});
		
		// Puts back the cursor from before the WAIT cursor and enables the toolbar.
		task.setOnSucceeded(e -> setPreDownloadModeToolbar(currentCursor));

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void generateSegmentTiles(File[] tilesImageFiles) {
		Cursor currentCursor = getScene().getCursor();
		getScene().setCursor(Cursor.WAIT);
		clearTiles(false);
		Map<Integer, RecordingSegment> selected = getSelectedSegments();

		int count = tilesImageFiles.length;
		double totalDuration = recording.getVideoDetails().getDuration();
		// Every tile gets the same share of the total, for example 3600 s over 360 image files
		// gives 10 s each.
		double segmentDuration = totalDuration / count;

		double[] durations = DoubleStream.generate(() -> segmentDuration).limit(count).toArray();
		BiConsumer<BufferedImage, Integer> consumer = createGridLoadConsumer(count, selected, durations);
		Task<Void> task = new ImageFileListSegmentLoader(consumer, tilesImageFiles);
		task.setOnFailed(e -> {
			GuiUtils.showErrorMessage("Error loading grid.  " + task.getException().getMessage());
			
		});
		task.setOnSucceeded(e -> {
			if (tilesImageFiles.length > tilesPerPage) {
				createPageButtons(tilesImageFiles.length);
			}
			setPreDownloadModeToolbar(currentCursor);
		});

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private Map<Integer, RecordingSegment> getSelectedSegments() {
		Map<Integer, RecordingSegment> selected;
		try {
			Path path = RecordingsIO.getSegmentSelectionPath(this.recording);
			
			
			// A saved selection is used when present, keyed by segment number.
			if (Files.exists(path)) {
				selected = RecordingsIO.loadSegmentSelection(this.recording).stream()
						.collect(Collectors.toMap(e -> e.getNumber(), e -> e));
			} else {
				// With no saved selection, the user picks a file in the folder where the selection
				// would have been saved; each line is parsed into one segment.
				FileChooser fc = new FileChooser();
				fc.setInitialDirectory(path.getParent().toFile());
				
				File file = fc.showOpenDialog(this);
				if (file == null) {
					// Cancelling gives an empty map, which createGridLoadConsumer treats as every
					// tile selected.
					selected = new HashMap<>();
				}
				else {
					selected = Files.readAllLines(file.toPath()).stream().map(e -> RecordingSegment.parse(e))
							.collect(Collectors.toMap(RecordingSegment::getNumber, e -> e));
				}

			}

		} catch (IOException e) {
			// A read failure is treated like an empty selection.
			selected = new HashMap<>();
		}
		return selected;
	}

	

	private void setPreDownloadModeToolbar(Cursor cursor) {
		getScene().setCursor(cursor);
		this.toolbar.setDisable(false);
		this.preDownloadButton.setDisable(true);
		this.startMergeButton.setVisible(true);
		// After this call Download Selected stays disabled and Merge is visible.
		this.downloadSelected.setDisable(true);
	}

	private void startSegmentDownloader() {
		
		LocalDownloadManager manager = LocalDownloadManager.getInstance();
		Identifier<Integer> id = new IntegerIdentifier(this.recording.getId());
		 
		// Only one workflow per recording id is allowed; this check runs before anything is saved.
		if(manager.getWorkflowManager().exists(id)) {
			GuiUtils.showErrorMessage("Download has already started");
			return;
		}
		
		segmentModel.save();
		// The current selection is read after the save, from the model.
		List<RecordingSegment> selected = segmentModel.getSelectedSegments();
		List<String> types = getPreselectedDownloadStepTypes();
		
		DownloadTaskParam param = new DownloadTaskParam(this.recording, selected);
		StepBuilderHelper helper = new StepBuilderHelper();
		Workflow workflow = helper.createWorkflow(types, id, this.recording.getRecordingName(),param);
		
		boolean added = manager.addWorkflow(workflow);
		// addWorkflow can still refuse, for example when the same id was registered after the
		// check above.
		if(!added) {
			GuiUtils.showErrorMessage("This recording is already in progress and cannot be submitted agian.");
		}
	}

	private List<String> getPreselectedDownloadStepTypes() {
		// Steps in order: download segments, merge, an optional transfer, then purge of downloaded
		// files.
		List<String> types = new ArrayList<>();
		types.add("DOWNLOAD_SEGMENTS");
		types.add("MERGE");
		boolean hasSftp = checkIfSftpIsSetup();
		// TRANSFER is added only when the settings hold a non-empty sftp.host.
		if(hasSftp) {
			types.add("TRANSFER");
		}
		types.add("PURGE_DOWNLOAD_FILES");
		return types;
	}
	

	private boolean checkIfSftpIsSetup() {
		try {
			OrderedProperties settings = Settings.loadSettings();
			String sftp = settings.getProperty("sftp.host");
			return sftp != null && !sftp.isEmpty();
		} catch (IOException e) {
			
		}
		
		return false;
	}
	
	private void insertTile(int index, int offset) {
		// Indices past the end of the tile list are ignored, which lets callers ask for full
		// pages.
		if (index >= segmentModel.getTiles().size()) {
			return;
		}
		Pair<Integer, Integer> coordinates = getCoordinates(index,offset);
		SegmentTile tile = segmentModel.getTiles().get(index);
		
		
		// Callers include background tasks, so handler attachment and the grid add are pushed onto
		// the FX thread.
		Platform.runLater(() -> {
			segmentModel.attachSelectionMouseClickHandler(tile);
			try {
				this.tilesContainer.add(tile, coordinates.getLeft(), coordinates.getRight());
			}
			catch(Exception e) {
				
			}
		});

	}

	private void createPageButtons(int childCount) {
		ToolBar pagesToolbar = new ToolBar(new Label("Tile Pages:"), new Separator(Orientation.VERTICAL));
		Platform.runLater(() -> mainContainer.getChildren().add(1, pagesToolbar));
		// One button per block of tilesPerPage tiles; 1400 tiles with 650 per page gives offsets
		// 0, 650 and 1300, labelled Page 01 to Page 03.
		for (int i = 0; i < childCount; i = i + this.tilesPerPage) {
			int page = i / this.tilesPerPage + 1;
			String label = String.format("Page %02d", page);
			ToggleButton button = new ToggleButton(label);
			// The block's start offset is kept as user data and handed to loadPageTiles on click.
			button.setUserData(i);
			button.setToggleGroup(this.tilePages);
			// Only the first page starts selected, matching the tiles placed during loading.
			button.setSelected(i == 0);
			button.getStyleClass().add("button");
			button.setOnMouseClicked(e -> {
				ToggleButton source = (ToggleButton) e.getSource();
				int offset = (int) source.getUserData();
				loadPageTiles(offset);

			});
			// Queued after the toolbar insertion above, so the toolbar is in the window before its
			// buttons are added.
			Platform.runLater(() -> pagesToolbar.getItems().add(button));
			

		}

	}

	private void clearTiles(boolean clearTileCache) {

		// true is used for a full reload by GridLoaderTask, false when switching pages.
		this.segmentModel.clear(clearTileCache);
	}
	
	
	
	private BiConsumer<BufferedImage, Integer> createGridLoadConsumer(
			int tileCount, Map<Integer, RecordingSegment> selectedTiles, double[] durations){
		return (image, index) -> {
			
			// Image indices start at 0 while segment numbers start at 1; numbers outside
			// 1..tileCount are dropped.
			int number = index + 1;
			if (number > 0 && number <= tileCount) {
				RecordingSegment model = selectedTiles.get(number);

				boolean selected = true;
				if (model == null) {
					// A segment listed in the saved selection is marked selected; others are
					// selected only when the selection is empty. With saved numbers 3 and 5, only
					// tiles 3 and 5 start selected.
					selected = selectedTiles.isEmpty();
					model = new RecordingSegment(number);
				}
				double segmentDuration = 0;
				// An index past the durations array gets a duration of 0.
				if (index < durations.length) {
					segmentDuration = durations[index];
				}
				model.setDuration(segmentDuration);
				BufferedImage scaled = getScaledImage(image, tileScaleFactor);
				model.setSelected(selected);
				SegmentTile tile = new SegmentTile(model, scaled);
				// The tile is appended, so its list position equals its index only when images
				// arrive in index order starting at 0.
				segmentModel.getTiles().add(tile);
				

				if (index < tilesPerPage) {
					insertTile(index,0);
				}
			}

		};
	}

	private Pair<Integer,Integer> getCoordinates(int actualIndex, int offset){
		// With 8 per row and offset 0, index 19 maps to column 3, row 2.
		int index = actualIndex - offset;
		int x = index % tilesPerRow;
		int y = index / tilesPerRow;
		
		return new Pair<>(x,y);
	}
	
	private BufferedImage getScaledImage(BufferedImage image, double scaleFactor) {
		// A factor of exactly 1.0 returns the same image instance without copying.
		if (scaleFactor == 1.0d) {
			return image;
		}

		// Sizes are truncated to whole pixels, so 320x180 at 0.5 becomes a 160x90 ARGB image drawn
		// with bilinear filtering.
		int width = (int) (image.getWidth() * scaleFactor);
		int height = (int) (image.getHeight() * scaleFactor);
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		AffineTransform trans = new AffineTransform();
		trans.scale(scaleFactor, scaleFactor);
		AffineTransformOp scaleOp = new AffineTransformOp(trans, AffineTransformOp.TYPE_BILINEAR);
		return scaleOp.filter(image, scaled);
	}

	public int getTilesPerPage() {
		return tilesPerPage;
	}

	public void setTilesPerPage(int tilesPerPage) {
		// Affects later loads and page switches only; page buttons already built keep their old
		// offsets.
		this.tilesPerPage = tilesPerPage;
	}

	public int getTilesPerRow() {
		return tilesPerRow;
	}

	public void setTilesPerRow(int tilesPerRow) {
		this.tilesPerRow = tilesPerRow;
	}

	public double getTileScaleFactor() {
		return tileScaleFactor;
	}

	public boolean isLookForCommercialBreaks() {
		return lookForCommercialBreaks;
	}

	public void setLookForCommercialBreaks(boolean lookForCommercialBreaks) {
		this.lookForCommercialBreaks = lookForCommercialBreaks;
		// Unlike tilesPerRow, this change is passed on to the selection handler right away.
		segmentModel.getSelectionHandler().setLookForCommercialBreaks(lookForCommercialBreaks);
	}

	public void setTileScaleFactor(double tileScaleFactor) {
		// Applies only to tiles built after the change.
		this.tileScaleFactor = tileScaleFactor;
	}
	
	/**
	 * Performs a full reload: clears tiles and cache, reads the selection, fetches grid info,
	 * builds tiles from playlist entries, and adds page buttons when needed.
	 */
	private class GridLoaderTask extends Task<Void>{
		@Override
		protected Void call() throws Exception {
			createSegmentTiles();
			
			return null;
		}
		
		private void createSegmentTiles() {
			Cursor currentCursor = getScene().getCursor();
			getScene().setCursor(Cursor.WAIT);
			try {
				clearTiles(true);
				Map<Integer, RecordingSegment> selectedTiles = getSelectedSegments();
		
				SnapGridHelper helper = client.createSnapGridHelper(recording);
				helper.downloadAndStoreGridInfo();
				// The playlist decides the tile count and the per-tile durations, one entry per
				// tile.
				int tileCount = playlist.getEntries().size();
				File infoDir = RecordingsIO.getSnapGridPath(recording).toFile();
				if (!infoDir.exists()) {
					// If the snap grid folder still does not exist after the first download, grid
					// info is downloaded a second time.
					helper.downloadAndStoreGridInfo();
				}
		
				double[] durations = playlist.getEntries().stream().mapToDouble(e -> e.getDuration()).toArray();
				BiConsumer<BufferedImage, Integer> imageConsumer = createGridLoadConsumer(tileCount,selectedTiles, durations);
				// Each generated image goes through the consumer, which builds the tile and places
				// first-page tiles.
				helper.generateHighDefinitionSnapGridTiles(imageConsumer);
		
				int childCount = segmentModel.getTiles().size();
				if (childCount > tilesPerPage) {
					createPageButtons(childCount);
				}
				
				toolbar.setDisable(false);
			} catch (IOException e) {
				// Wrapping the IOException makes the task fail, so a failure handler such as the
				// one in runGridLoaderTask can report it.
				throw new RuntimeException("Error generating tiles. " + e.getMessage(), e);
			} finally {
				// The cursor is restored whether loading succeeded or failed.
				getScene().setCursor(currentCursor);
			}
	}
	}

}
