/*
 * Checks that, with an empty video command, the setup helper finds ffmpeg reliably, stores it as
 * the command, and reports a command that does not exist as not installed.
 */
package com.veldelia.tablo.ui;

import com.veldelia.TestSupport;
import com.veldelia.tablo.io.Settings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoCommandSetupHelperTest {

	@Test
	void firstStartFindsTheInstalledFfmpegEachTime(@TempDir Path home) throws Exception {
		TestSupport.home(home, "general.videoCommand=");
		VideoCommandSetupHelper helper = new VideoCommandSetupHelper();
		assertFalse(helper.isCommandSet());
		// The check runs 100 times so that an occasional miss shows up, and the message names the
		// run that failed.
		for (int i = 0; i < 100; i++) {
			assertTrue(helper.isFfmpegInstalled(), "ffmpeg missed on check " + i);
		}
		helper.setupVideoCommand();
		assertEquals("ffmpeg", Settings.getGeneralSettings().getVideoCommand());
		assertFalse(helper.isFfmpegInstalled("no-such-ffmpeg"));
	}
}
