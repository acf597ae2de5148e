/*
 * Checks that settings written to the home directory are loaded with ${...} references expanded,
 * and that they are applied to a bean's setters by key prefix. It also checks that saved keys keep
 * their insertion order in the settings file.
 */
package com.veldelia.tablo.io;

import com.veldelia.TestSupport;
import com.veldelia.media.CommercialSegmentTileSelector;
import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.ui.GuiUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

	@TempDir
	Path home;

	@Test
	void defaultsAreWrittenAndConfigureABean() throws Exception {
		// selector.videoFileExtension refers to general.extension, so the bean must receive mkv.
		// selector.noSuchSetter matches no setter, and configure must not fail on it.
		TestSupport.home(home, "general.extension=mkv", "selector.videoFileExtension=${general.extension}",
				"selector.testFramesPerSeconds=12", "selector.noSuchSetter=1");
		GuiUtils.setDefaultGuiSettings();

		CommercialSegmentTileSelector selector = new CommercialSegmentTileSelector();
		Settings.configure(selector, "selector");
		assertEquals("mkv", selector.getVideoFileExtension());
		assertEquals(12, selector.getTestFramesPerSeconds());
		// merger.options is not among the given settings, so this value can only come from the
		// defaults that GuiUtils wrote.
		assertEquals("-c:v libx264 -crf 23 -c copy", Settings.loadSettings().getProperty("merger.options"));
		assertEquals("", Settings.getGeneralSettings().getVideoCommand());
	}

	@Test
	void keysKeepTheirOrder() throws Exception {
		TestSupport.home(home);
		GuiUtils.setDefaultGuiSettings();
		OrderedProperties settings = Settings.loadSettings();
		settings.setProperty("zeta.last", "1");
		settings.setProperty("alpha.first", "2");
		Settings.updateSettings(settings);

		// The three general keys come first, and the two keys set last come at the end in the
		// order they were set, zeta before alpha, so the order follows insertion, not the
		// alphabet.
		List<String> keys = new ArrayList<>(Settings.loadSettings().stringPropertyNames());
		assertEquals(List.of("general.replaceInvalidFileChars", "general.videoCommand", "general.createDirectoryStructure"),
				keys.subList(0, 3));
		assertEquals(List.of("zeta.last", "alpha.first"), keys.subList(keys.size() - 2, keys.size()));
		// Comment lines are dropped and each other line is cut at its first '=' to get the key;
		// the file must list the same keys in the same order.
		List<String> lines = Files.readAllLines(Settings.getSettingsFile()).stream()
				.filter(line -> !line.startsWith("#")).map(line -> line.split("=")[0]).collect(Collectors.toList());
		assertEquals(keys, lines);
		assertTrue(Files.isDirectory(RecordingsIO.getRootPath()));
	}
}
