/*
 * A window that lists stored media matching a recording, fetched from a RecordingInfoClient at the
 * given service endpoint. The constructor builds a three-column table of name, last-modified date
 * and size, adds Update and Load Season buttons, and loads once straight away. Each load replaces
 * the table contents with a sorted result.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.notice.MediaInfo;
import com.veldelia.media.notice.RecordingInfoClient;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.Recording;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MediaInfoView extends Stage {

	private final TableView<MediaInfo> mediaInfoTable = new TableView<MediaInfo>();
	private final Recording recording;
	private final String serviceEndPoint;

	public MediaInfoView(String serviceEndPoint, Recording recording) {
		this.serviceEndPoint = serviceEndPoint;
		this.recording = recording;
		setTitle("My Current Recordings: " + recording.getTitle());
		initTable();
		Button refresh = new Button("Update");
		refresh.setOnMouseClicked(event -> loadRecordings(false));
		Button bySeason = new Button("Load Season");
		bySeason.setOnMouseClicked(event -> loadRecordings(true));
		ToolBar toolbar = new ToolBar(refresh, bySeason);
		VBox vbox = new VBox(toolbar, mediaInfoTable);
		Scene scene = new Scene(vbox);
		scene.getStylesheets().add(CssUtil.getStylesheetName());
		setScene(scene);
		// The minimum window width is the sum of the column minimums: 800 + 200 + 150 = 1150.
		double minWidth = mediaInfoTable.getColumns().stream().mapToDouble(e -> e.getMinWidth()).sum();
		setMinWidth(minWidth);

		loadRecordings(false);
	}

	/**
	 * A new client is created for every load. Season search applies only to episode recordings;
	 * for any other recording, Load Season runs the same search as Update.
	 */
	private void loadRecordings(boolean searchSeason) {
		try {
			RecordingInfoClient client = new RecordingInfoClient(serviceEndPoint);
			List<MediaInfo> list;
			if (searchSeason && recording instanceof EpisodeRecording) {
				EpisodeRecording er = ((EpisodeRecording) recording);
				list = client.searchSeries(er.getSeriesName(),  er.getSeasonNumber());
			} else {
				list = client.searchRecordings(recording);
			}

			// Sorts in place by name, then by last-modified time for equal names, so the list
			// returned by the client must be modifiable.
			list.sort(Comparator.comparing(MediaInfo::getName)
					.thenComparing(MediaInfo::getLastModified));
			mediaInfoTable.getItems().clear();
			mediaInfoTable.getItems().addAll(list);
		} catch (IOException e) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Jack");
			alert.setContentText("Error occured while looking existing recordings: " + e.getMessage());
			alert.show();
		}
	}

	private void initTable() {
		TableColumn<MediaInfo, String> name = new TableColumn<MediaInfo, String>("Name");
		name.setCellValueFactory(new PropertyValueFactory<MediaInfo, String>("name"));
		name.setMinWidth(800);

		TableColumn<MediaInfo, String> modDate = new TableColumn<MediaInfo, String>("Last Modified");

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
		TemporalCellValueFactory<MediaInfo> dateFactory = new TemporalCellValueFactory<MediaInfo>(
				MediaInfo::getLastModified, formatter);
		modDate.setCellValueFactory(dateFactory);
		modDate.setMinWidth(200);

		// Bytes are divided by 1024 twice, so 5,242,880 bytes shows as "5.00 MB".
		Function<MediaInfo, String> sizeFunc = m -> String.format("%.02f MB",
				m.getFileSize() / 1024.0 / 1024.0);
		GenericCellValueFactory<MediaInfo, String> sizeFactory = new GenericCellValueFactory<>(sizeFunc);
		TableColumn<MediaInfo, String> size = new TableColumn<MediaInfo, String>("Size");
		size.setCellValueFactory(sizeFactory);
		size.setMinWidth(150);

		mediaInfoTable.getColumns().addAll(name, modDate, size);
		
		// Shown while the table is empty, including after a search that finds no matches.
		String msg = String.format("No Current Recordings for '%s'", recording.getRecordingName());
		mediaInfoTable.setPlaceholder(new Label(msg));

		// Constrained resizing spreads the available width across the three columns instead of
		// leaving an empty filler column.
		mediaInfoTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

	}

}
