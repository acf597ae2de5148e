/*
 * Runs an in-process Apache MINA SSHD server on the loopback host that serves a temporary
 * directory over SFTP to one password login. Against it the tests check the workflow's transfer
 * step, SftpUtil's connect and exists, and how SftpPath builds slash-separated paths. startServer
 * gives each test a fresh server and host key, and stopServer shuts it down. Uploads and
 * connections are expected to work only after the settings name the server and its host key is
 * written to .ssh/known_hosts under the test home.
 */
package com.veldelia.tablo.io;

import com.veldelia.TestSupport;
import com.veldelia.tablo.model.MergeData;
import com.veldelia.tablo.model.Recording;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpTest {

	@TempDir
	Path home;
	@TempDir
	Path remote;
	private SshServer server;

	@BeforeEach
	void startServer() throws IOException {
		// The remote root starts with media/movies and media/tv, the folders the settings below
		// name as the movie and series directories.
		Files.createDirectories(remote.resolve("media/movies"));
		Files.createDirectories(remote.resolve("media/tv"));
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// The host key is generated into the test home, and trustServer reads it back through the
		// same provider.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey")));
		// Only user jack with password secret gets in.
		server.setPasswordAuthenticator((user, password, session) -> "jack".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The virtual file system roots each SFTP session at the remote directory, so the remote
		// path /media/tv maps to remote/media/tv.
		server.setFileSystemFactory(new VirtualFileSystemFactory(remote));
		server.start();
	}

	@AfterEach
	void stopServer() throws IOException {
		server.stop(true);
	}

	private void settings(String password) throws IOException {
		TestSupport.home(home, "sftp.host=127.0.0.1", "sftp.port=" + server.getPort(), "sftp.user=jack",
				"sftp.password=" + password, "sftp.movieDirectory=/media/movies", "sftp.seriesDirectory=/media/tv");
	}

	private void trustServer() throws Exception {
		// The server's public key is written as a known_hosts entry keyed by the bracketed
		// [host]:port form, which carries the server's port.
		KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
		Files.write(Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts"),
				List.of("[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key.getPublic())));
	}

	@Test
	void transferStepUploadsTheEpisodeIntoItsSeasonFolder() throws Exception {
		Recording episode = TestSupport.episode(701, "Uploaded");
		Path video = Files.write(home.resolve("video.mp4"), new byte[300_000]);
		MergeData data = new MergeData(episode, video.toFile(), home.toFile());

		TestSupport.home(home);
		// With a bare home and no SFTP settings, the transfer step is expected to leave the remote
		// side untouched.
		TestSupport.runWorkflow(List.of("TRANSFER"), episode, data);
		assertFalse(Files.exists(remote.resolve("media/tv/Garden Talk")));

		settings("secret");
		trustServer();
		// Once the server is configured and trusted, the episode lands under the series directory,
		// the show name and a two-digit season folder, keeping its local file name.
		TestSupport.runWorkflow(List.of("TRANSFER"), episode, data);
		assertArrayEquals(Files.readAllBytes(video),
				Files.readAllBytes(remote.resolve("media/tv/Garden Talk/Season 01/video.mp4")));
	}

	@Test
	void startCheckFindsTheFoldersAndMissesAMissingOne() throws Exception {
		settings("secret");
		// The host key is not trusted yet, so connect must throw IOException.
		assertThrows(IOException.class, () -> new SftpUtil().connect());
		trustServer();
		SftpUtil sftp = new SftpUtil();
		sftp.connect();
		sftp.cd(SftpPath.atRoot("/"));
		assertTrue(sftp.exists(SftpPath.of(Paths.get("/media/movies"))));
		assertFalse(sftp.exists(SftpPath.of(Paths.get("/media/films"))));
		sftp.closeSftp();

		settings("wrong");
		// A wrong password must also make connect throw.
		assertThrows(IOException.class, () -> new SftpUtil().connect());
	}

	@Test
	void remotePathsUseSlashesWhateverTheLocalSystem() {
		// atRoot turns backslashes into slashes and adds a leading slash; of keeps a relative path
		// relative; getParent gives null at the root and for a single relative name.
		assertEquals("/", SftpPath.atRoot("/").toString());
		assertEquals("/media/tv/Season 01", SftpPath.atRoot("media\\tv").resolve("Season 01").toString());
		assertEquals("/media/movies", SftpPath.of(Paths.get("/media/movies")).toString());
		assertEquals("media/movies", SftpPath.of(Paths.get("media", "movies")).toString());
		assertEquals("/media", SftpPath.of(Paths.get("/media/movies")).getParent().toString());
		assertNull(SftpPath.atRoot("/").getParent());
		assertNull(SftpPath.of(Paths.get("media")).getParent());
	}
}
