/*
 * Runs a media server script from stubs over a temp library of four empty 2048-byte episode files,
 * then checks that searches by recording, by series and season, and through a series alias return
 * the expected files, and that the notice controller reports a library match only once a server
 * URL is set. The library and server are static and started once for all tests. Each test gets a
 * fresh home and reloads the aliases, so settings and aliases of one test do not reach the next.
 */
package com.veldelia.media.notice;

import com.veldelia.TestSupport;
import com.veldelia.plex.PlexAliases;
import com.veldelia.tablo.model.Recording;
import com.veldelia.util.IntegerIdentifier;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MediaServerTest {

	@TempDir
	static Path library;
	private static Process server;
	private static String url;

	@TempDir
	Path home;

	@BeforeAll
	static void startServer() throws Exception {
		// Names follow show, season and episode, then title; one file uses a show name with a
		// year, which plain show-name searches do not find, and one belongs to another show.
		for (String name : List.of("Garden Talk - s01e01 - Seeds.mp4", "Garden Talk - s01e03 - Soil.mp4",
				"Garden Talk (2019) - s01e02 - Tomatoes.mp4", "Other - s01e01.mp4")) {
			Files.write(Files.createDirectories(library.resolve("tv")).resolve(name), new byte[2048]);
		}
		int port;
		// Port 0 makes the OS choose a free port, which is closed again and passed to the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = TestSupport.run(TestSupport.javaCommand(), "stubs/mediaserver/MediaServerStub.java", library.toString(),
				Integer.toString(port));
		url = "http://127.0.0.1:" + port;
		// Any status below 500 on a search means the server is up.
		TestSupport.await(() -> TestSupport.answers(url + "/search?q=x"));
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.home(home);
		// Reloads after user.home moves, so the aliases match this test's fresh home.
		PlexAliases.getInstance().reload();
	}

	private static List<String> names(List<MediaInfo> found) {
		// Sorted, so the checks do not depend on the order the server returns.
		return found.stream().map(MediaInfo::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void mediaInfoSearchesFindTheEpisodeAndTheSeason() throws Exception {
		RecordingInfoClient client = new RecordingInfoClient(url);
		List<MediaInfo> episode = client.searchRecordings(TestSupport.tabloRecording(101));
		// Recording 101 of the sample data matches only the s01e01 file.
		assertEquals(List.of("Garden Talk - s01e01 - Seeds.mp4"), names(episode));
		// The size is that of the library file, 2048 bytes.
		assertEquals(2048, episode.get(0).getFileSize());
		assertEquals(List.of("Garden Talk - s01e01 - Seeds.mp4", "Garden Talk - s01e03 - Soil.mp4"),
				names(client.searchSeries("Garden Talk", 1)));
		// Recording 201 has no file in the library, so the search is empty.
		assertTrue(client.searchRecordings(TestSupport.tabloRecording(201)).isEmpty());
	}

	@Test
	void aliasNamesTheSeriesInTheLibrary() throws Exception {
		// Maps the recording's show name to the year-qualified library name; the .jack folder was
		// made by home in setUp.
		Files.write(home.resolve(".jack/aliases.properties"), List.of("Garden Talk=Garden Talk (2019)"));
		PlexAliases.getInstance().reload();
		assertEquals(List.of("Garden Talk (2019) - s01e02 - Tomatoes.mp4"),
				names(new RecordingInfoClient(url).searchRecordings(TestSupport.tabloRecording(102))));
		// Clears the singleton's aliases so later tests do not see this mapping.
		PlexAliases.getInstance().clear();
	}

	@Test
	void noticeControllerTellsItsListenersWhatTheLibraryHolds() throws Exception {
		MediaNoticeController controller = MediaNoticeController.getInstance(1);
		List<Notice> found = new CopyOnWriteArrayList<>();
		controller.addListener(found::add);
		Recording episode = TestSupport.tabloRecording(101);

		controller.searchNotices(episode);
		// With no server URL set no notice may arrive; the pause gives a search time to report
		// one.
		Thread.sleep(500);
		assertTrue(found.isEmpty());
		// Appends the URL to the same settings file, so the next search goes to the server.
		TestSupport.home(home, "gui.mediaServerUrl=" + url);
		controller.searchNotices(episode);
		TestSupport.await(() -> !found.isEmpty());
		// Waits a little longer so a duplicate notice would show in the size check.
		Thread.sleep(200);
		assertEquals(1, found.size());
		assertEquals(new IntegerIdentifier(101), found.get(0).getId());
		assertEquals("In library: Garden Talk - s01e01 - Seeds.mp4", found.get(0).getDescription());
		assertEquals(1, controller.getNoticesById(new IntegerIdentifier(101)).size());
		// Clearing the cache also empties the notices kept per id.
		controller.clearNoticeCache();
		assertTrue(controller.getNoticesById(new IntegerIdentifier(101)).isEmpty());
	}
}
