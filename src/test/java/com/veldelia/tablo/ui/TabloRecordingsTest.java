/*
 * Starts the whole JavaFX application on a separate thread against the Tablo data and drives its
 * main window. The test checks the recording list, a reload whose list changes must all arrive on
 * the FX thread, filtering through the tree, the detail view, and starting the default workflow
 * from the split button. The test reads and changes nodes through TestSupport.onFxThread, and
 * because the UI fills in asynchronously it waits with TestSupport.await before each check. The
 * helpers find nodes by type through lookupAll and take the first match.
 */
package com.veldelia.tablo.ui;

import com.veldelia.TestSupport;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.Recording;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TabloRecordingsTest {

	private static final String EPISODE = "Garden Talk - s01e02 - Tomatoes";

	@Test
	void firstStartListsTheRecordingsAndStartsTheDefaultWorkflow(@TempDir Path home) throws Exception {
		TestSupport.tabloData();
		// user.home is pointed at the empty temporary directory directly, not through
		// TestSupport.home.
		System.setProperty("user.home", home.toString());
		System.setProperty("javafx.preloader", JackPreloader.class.getName());
		// main runs on its own thread so the test thread can go on; its argument is the device
		// address.
		new Thread(() -> TabloRecordings.main(new String[] {"127.0.0.1"})).start();
		// The first wait ends once startup has stored ffmpeg as the video command.
		TestSupport.await(() -> "ffmpeg".equals(Settings.getGeneralSettings().getVideoCommand()));
		TestSupport.await(() -> TestSupport.onFxThread(() -> mainWindow().isPresent()));

		Stage stage = TestSupport.onFxThread(() -> mainWindow().get());
		assertEquals("Jack : 127.0.0.1", stage.getTitle());
		Scene scene = stage.getScene();
		TableView<Recording> table = TestSupport.onFxThread(() -> find(scene.getRoot(), TableView.class));
		ToolBar toolbar = TestSupport.onFxThread(() -> find(scene.getRoot(), ToolBar.class));
		// Three rows and an enabled toolbar mark the end of loading; checking earlier could see a
		// table that is only partly filled.
		TestSupport.await(() -> TestSupport.onFxThread(() -> table.getItems().size() == 3 && !toolbar.isDisabled()));
		assertEquals(List.of(101, 102, 201), TestSupport.onFxThread(() -> ids(table)));

		// A copy-on-write list is used because the listener adds to it on the FX thread while the
		// test thread reads it.
		List<Boolean> changesOnFxThread = new CopyOnWriteArrayList<>();
		TestSupport.onFxThread(() -> {
			// Each change records whether it ran on the FX thread, and a single false fails the
			// check below.
			table.getItems().addListener((ListChangeListener<Recording>) change ->
					changesOnFxThread.add(Platform.isFxApplicationThread()));
			((Button) toolbar.getItems().get(0)).fire();
			return table;
		});
		// At least four changes are awaited, and then the table must again hold three rows with
		// the toolbar enabled.
		TestSupport.await(() -> changesOnFxThread.size() >= 4
				&& TestSupport.onFxThread(() -> table.getItems().size() == 3 && !toolbar.isDisabled()));
		assertFalse(changesOnFxThread.contains(false));

		TreeView<Object> tree = TestSupport.onFxThread(() -> find(scene.getRoot(), TreeView.class));
		assertEquals(List.of(201), TestSupport.onFxThread(() -> {
			// Selecting the tree's first child must leave only recording 201 in the table.
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0));
			return ids(table);
		}));
		// Waits until no empty notice cell still shows a graphic.
		TestSupport.await(() -> TestSupport.onFxThread(() -> table.lookupAll("#notices").stream()
				.map(NoticeTableCell.class::cast).noneMatch(cell -> cell.isEmpty() && cell.getGraphic() != null)));
		RecordingDetailView details = TestSupport.onFxThread(() -> find(scene.getRoot(), RecordingDetailView.class));
		assertTrue(TestSupport.onFxThread(() -> {
			table.getSelectionModel().select(0);
			return texts(details).contains("The Long Test");
		}));

		TestSupport.onFxThread(() -> {
			// Selecting the tree root brings all rows back, so that recording 102 can be selected.
			tree.getSelectionModel().select(tree.getRoot());
			table.getSelectionModel().select(table.getItems().stream().filter(r -> r.getId() == 102).findFirst().get());
			return table;
		});
		// Clicking the split button runs the workflow for the selected episode, which must then
		// appear in both the progress pane and the predownload monitor.
		TestSupport.click(TestSupport.onFxThread(() -> find(toolbar, SplitMenuButton.class)));
		ProgressViewPane progress = TestSupport.onFxThread(() -> find(scene.getRoot(), ProgressViewPane.class));
		TestSupport.await(() -> TestSupport.onFxThread(() -> texts(progress).contains(EPISODE)));
		PredownloadMonitorView predownloads = TestSupport.onFxThread(() -> find(scene.getRoot(), PredownloadMonitorView.class));
		TestSupport.await(() -> TestSupport.onFxThread(() -> texts(predownloads).contains(EPISODE)));
		Hyperlink link = TestSupport.onFxThread(() -> {
			Hyperlink first = find(predownloads, Hyperlink.class);
			// applyCss is forced so that the stylesheet has set the link's text fill before it is
			// read.
			first.applyCss();
			return first;
		});
		assertEquals(EPISODE, link.getText());
		assertEquals(Color.web("#1a5fb4"), link.getTextFill());
	}

	/**
	 * Any window whose scene holds a TableView counts as the main one; the first one found is cast
	 * to Stage.
	 */
	private static Optional<Stage> mainWindow() {
		return Window.getWindows().stream().filter(window -> find(window.getScene().getRoot(), TableView.class) != null)
				.map(Stage.class::cast).findFirst();
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Node parent, Class<? super T> type) {
		return (T) parent.lookupAll("*").stream().filter(type::isInstance).findFirst().orElse(null);
	}

	private static List<String> texts(Node parent) {
		// Collects the text of every Labeled node under parent, with null for a label that has no
		// text.
		return parent.lookupAll("*").stream().filter(Labeled.class::isInstance).map(node -> ((Labeled) node).getText())
				.collect(Collectors.toList());
	}

	private static List<Integer> ids(TableView<Recording> table) {
		return table.getItems().stream().map(Recording::getId).collect(Collectors.toList());
	}
}
