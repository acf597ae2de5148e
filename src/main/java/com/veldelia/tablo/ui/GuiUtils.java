/*
 * Static helpers that build and show JavaFX dialogs with the shared "dialog" style class, plus a
 * routine that merges default GUI settings into the stored settings. Some helpers block with
 * showAndWait and return the user's answer, while others show the dialog and return at once.
 */
package com.veldelia.tablo.ui;

import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.io.Settings;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DialogPane;

public final class GuiUtils {

	/**
	 * Private constructor
	 */
	private GuiUtils() {
	}

	/**
	 * Blocks until the dialog closes and returns the chosen item, or empty if it is cancelled.
	 * Only this helper adds the OS-specific stylesheet from CssUtil.
	 */
	public static <T> Optional<T> getUserSelection(String title, T defaultSelection, List<T> options) {
		ChoiceDialog<T> dialog = new ChoiceDialog<>(defaultSelection, options);
		dialog.setHeaderText(title);
		DialogPane pane = dialog.getDialogPane();
		// Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the pane's minimum height
		// follows its preferred height and long text is not cut off.
		pane.setMinHeight(Double.NEGATIVE_INFINITY);
		pane.getStylesheets().add(CssUtil.getStylesheetName());
		pane.getStyleClass().add("dialog");
		return dialog.showAndWait();
	}

	/**
	 * Shows an error message without waiting for the user to acknowledge it.
	 */
	public static void showErrorMessage(String message) {
		showErrorMessage(message, false);
	}

	public static void showErrorMessageAndWait(String message) {
		showErrorMessage(message, true);
	}

	/**
	 * When wait is true the alert uses showAndWait, which blocks the caller until the alert is
	 * closed; otherwise it uses show, which returns immediately.
	 */
	private static void showErrorMessage(String message, boolean wait) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Jack");
		alert.setContentText(message);
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY); 
		alert.getDialogPane().getStyleClass().add("dialog");
		if (wait) {
			alert.showAndWait();
		} else {
			alert.show();
		}
	}

	public static Optional<ButtonType> showConfirmation(String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
		alert.setTitle("Jack");
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		alert.getDialogPane().getStyleClass().add("dialog");
		return alert.showAndWait();
	}

	public static void showMessage(String message) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
		alert.setTitle("Jack");
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		alert.getDialogPane().getStyleClass().add("dialog");
		alert.showAndWait();
	}
	
	public static void setDefaultGuiSettings() {
		OrderedProperties defaultSettings = new OrderedProperties();
		String replaceFlag = isWindows() ? "true" : "false";
		defaultSettings.setProperty("general.replaceInvalidFileChars", replaceFlag);
		defaultSettings.setProperty("general.videoCommand", "");
		defaultSettings.setProperty("general.createDirectoryStructure", "false");
		defaultSettings.setProperty("gui.syncOnLoad", "true");
		defaultSettings.setProperty("gui.preferredSegmentTileWidth", "0");
		defaultSettings.setProperty("segmentViewer.tilesPerRow", "8");
		defaultSettings.setProperty("segmentViewer.tilesPerPage", "650");
		defaultSettings.setProperty("segmentViewer.lookForCommercialBreaks", "true");
		
		// The merger, video extractor and image extractor commands hold a ${general.videoCommand}
		// reference rather than a copy of the command.
		defaultSettings.setProperty("merger.command", "${general.videoCommand}");
		defaultSettings.setProperty("merger.options", "-c:v libx264 -crf 23 -c copy");
		defaultSettings.setProperty("merger.logOutput", "true");
		
		defaultSettings.setProperty("videoExtractor.command", "${general.videoCommand}");
		
		defaultSettings.setProperty("imageExtractor.command", "${general.videoCommand}");
		defaultSettings.setProperty("imageExtractor.framesPerSecond", "2");
		
		try {
			OrderedProperties currentSettings = Settings.loadSettings();
			// Defaults are added only for keys missing from the stored settings, so values the
			// user already set are kept. The settings file is rewritten only when at least one key
			// was added.
			boolean dirty = false;
			for (String key : defaultSettings.stringPropertyNames()) {
				if (!currentSettings.containsKey(key)) {
					currentSettings.setProperty(key, defaultSettings.getProperty(key));
					dirty = true;
				}
			}
			
			if (dirty) {
				Settings.updateSettings(currentSettings);
			}
			
		} catch (IOException e) {
			// A read or write failure is only reported on stderr, and the application carries on
			// without the defaults being stored.
			System.err.println("Unable to store the default settings: " + e.getMessage());
		}
		
		
	}

	private static boolean isWindows() {
		// Characters that are not letters are removed before the prefix test, so "Windows 10"
		// becomes "windows" and matches.
		String os = System.getProperty("os.name").toLowerCase().replaceAll("[^a-z]", "");
		return os.startsWith("win");
	}

}
