/*
 * Exercises the Tablo client against the data from TestSupport.tabloData(). The tests cover
 * finding and storing the device address, syncing recordings into the on-disk cache, reading a
 * cache that holds one broken file, and reading and caching a playlist before downloading one
 * segment. Each test passes its own temporary home to TestSupport.home before it uses a cache or
 * settings.
 */
package com.veldelia.tablo;

import com.veldelia.TestSupport;
import com.veldelia.media.RecordingType;
import com.veldelia.playlist.Playlist;
import com.veldelia.playlist.PlaylistCache;
import com.veldelia.tablo.io.CacheManager;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;
import com.veldelia.tablo.ui.ClientBuider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TabloClientTest {

	/**
	 * JUnit makes a new empty directory for each test and deletes it afterwards, so no cache or
	 * address file carries over between tests.
	 */
	@TempDir
	Path home;

	@Test
	void clientBuilderFindsTheTabloAndKeepsItsAddress() throws Exception {
		TestSupport.tabloData();
		// The finder setting names a lookup service on the local host, and the client built next
		// is expected to report the loopback address it returns.
		TestSupport.home(home, "finder.url=http://127.0.0.1:8885/assocserver/getipinfo/");

		RecordingsClient client = new ClientBuider().createClient(Optional.empty());
		assertEquals("127.0.0.1", client.getTabloIpAddress());
		// The found address is expected to be written to the .tablotv.ip file under the
		// RecordingsIO root.
		assertEquals("127.0.0.1", Files.readString(RecordingsIO.getPath(".tablotv.ip")));
		// Passing the address explicitly must give the same result as discovery.
		assertEquals("127.0.0.1", new ClientBuider().createClient(Optional.of("127.0.0.1")).getTabloIpAddress());
		assertFalse(RecordingsClient.isValidTabloIp("127.0.0.2"));
	}

	@Test
	void syncCachesTheRecordingsAndDropsTheUnlisted() throws Exception {
		RecordingsClient client = TestSupport.tablo();
		TestSupport.home(home);
		CacheManager cache = new CacheManager(client, false);
		Files.createDirectories(cache.getRootPath());
		// This cache file belongs to no recording the device lists, and it must not appear among
		// the recordings the sync reports.
		Files.writeString(cache.getRootPath().resolve("_recordings_gone_7.json"), "{}");

		List<Recording> recordings = new ArrayList<>();
		cache.syncCache(recordings::add);
		// Names are sorted before they are compared, so the order in which syncCache reports
		// recordings does not matter, but there must be exactly three.
		assertEquals(List.of("Garden Talk - s01e01 - Seeds", "Garden Talk - s01e02 - Tomatoes", "The Long Test (1999)"),
				recordings.stream().map(Recording::getRecordingName).sorted().collect(Collectors.toList()));
		assertTrue(cache.getErrors().isEmpty());

		// The cast requires recording 102 to load as an EpisodeRecording; any other subtype fails
		// with ClassCastException.
		EpisodeRecording episode = (EpisodeRecording) recordings.stream().filter(r -> r.getId() == 102).findFirst().get();
		assertEquals(LocalDate.of(2019, 5, 4), episode.getOriginalAirDate());
		assertEquals("5.1 KSTB", episode.getChannel());
		assertEquals(14, episode.getVideoDetails().getDuration());
		// Recording 201 must be typed as a movie, and its title leaves out the year that its
		// recording name carries.
		assertEquals(RecordingType.MOVIE, recordings.stream().filter(r -> r.getId() == 201).findFirst().get().getType());
		assertEquals("The Long Test", recordings.stream().filter(r -> r.getId() == 201).findFirst().get().getTitle());
	}

	@Test
	void aBrokenCachedRecordingIsReportedAndTheRestLoad() throws Exception {
		RecordingsClient client = TestSupport.tablo();
		TestSupport.home(home);
		CacheManager cache = new CacheManager(client, false);
		// A first sync fills the cache, and the consumer throws away what it receives.
		cache.syncCache(recording -> { });
		// This file is written after the sync and holds only an object_id, so it is expected to
		// fail when the cache is read back.
		Files.writeString(cache.getRootPath().resolve("broken.json"), "{\"object_id\": 9}");

		List<Recording> recordings = new ArrayList<>();
		// A second CacheManager only reads the cache without syncing, so the error count comes
		// from a fresh instance.
		CacheManager reader = new CacheManager(client, false);
		reader.getRecordings(recordings::add);
		// The three valid recordings still load, and exactly one error is recorded, prefixed with
		// the broken file's name.
		assertEquals(3, recordings.size());
		assertEquals(1, reader.getErrors().size());
		assertTrue(reader.getErrors().iterator().next().startsWith("broken.json: "));
	}

	@Test
	void playlistIsReadFromTheTabloAndCached() throws Exception {
		RecordingsClient client = TestSupport.tablo();
		TestSupport.home(home);
		Recording recording = TestSupport.tabloRecording(101);

		Playlist playlist = client.getPlaylist(recording);
		// Segment durations come in order: three of 4.0 and a last one of 2.0, 14 seconds in all.
		assertEquals(List.of(4.0, 4.0, 4.0, 2.0),
				playlist.getEntries().stream().map(Playlist.Entry::getDuration).collect(Collectors.toList()));
		// assertSame requires the playlist cache to hand back the very object the client returned,
		// not an equal copy.
		assertSame(playlist, PlaylistCache.getInstance().getPlaylist(recording));

		Path dir = Files.createDirectories(home.resolve("segments"));
		// Segment 3 is saved as 00003.ts, its number padded to five digits, and it must have the
		// same size as the source segment file.
		client.createDownloader(recording).downloadSegment(new RecordingSegment(3), dir.toFile());
		assertEquals(Files.size(TestSupport.tabloData().resolve("101/segs/00003.ts")), Files.size(dir.resolve("00003.ts")));
	}
}
