/*
 * Connects to the SFTP host named in the sftp.* settings, then changes directory, checks paths,
 * makes directories and uploads files over one channel. connect must succeed before any other
 * call, since they all use the channel it opens. closeSftp ends both the channel and the session.
 */
package com.veldelia.tablo.io;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.veldelia.properties.OrderedProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BiPredicate;

/**
 * An SFTP connection to the host of the "sftp" settings.
 */
public class SftpUtil {

	private static final int TIMEOUT_MILLIS = 10000;

	private Session session;
	private ChannelSftp sftp;

	public void connect() throws IOException {
		OrderedProperties settings = Settings.loadSettings();
		try {
			JSch jsch = new JSch();
			// the host's key is checked against ~/.ssh/known_hosts
			jsch.setKnownHosts(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString());
			// sftp.port defaults to 22 and is trimmed. A non-numeric value throws
			// NumberFormatException, which is not turned into an IOException.
			session = jsch.getSession(settings.getProperty("sftp.user"), settings.getProperty("sftp.host"),
					Integer.parseInt(settings.getProperty("sftp.port", "22").trim()));
			session.setPassword(settings.getProperty("sftp.password", ""));
			// With strict checking, a host that is missing from known_hosts, or whose key has
			// changed, makes connect fail instead of being added.
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect(TIMEOUT_MILLIS);
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(TIMEOUT_MILLIS);
		} catch (JSchException e) {
			// Drops whatever part of the connection was opened before the failure.
			closeSftp();
			throw new IOException(e.getMessage(), e);
		}
	}

	public void cd(SftpPath path) throws IOException {
		try {
			sftp.cd(path.toString());
		} catch (SftpException e) {
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}

	public boolean exists(SftpPath path) throws IOException {
		try {
			sftp.stat(path.toString());
			return true;
		} catch (SftpException e) {
			// Only "no such file" means absent. Other errors, such as a denied permission, are
			// raised.
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return false;
			}
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Makes the directory and the missing ones above it.
	 */
	public void mkdirs(SftpPath path) throws IOException {
		if (path == null || exists(path)) {
			return;
		}
		// Parents are made first, top down. For /a/b/c with only /a present, the recursion stops
		// at /a, then makes /a/b and /a/b/c. It also stops at null, which is the root or a lone
		// relative name.
		mkdirs(path.getParent());
		try {
			sftp.mkdir(path.toString());
		} catch (SftpException e) {
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Uploads the file into the directory, telling the progress (bytes sent, of all) that says whether to go on.
	 */
	public void put(File file, SftpPath directory, BiPredicate<Long, Long> progress) throws IOException {
		String target = directory.resolve(file.getName()).toString();
		// The total is the local file's length, taken before the upload starts.
		long total = file.length();
		try {
			sftp.put(file.getAbsolutePath(), target, new SftpProgressMonitor() {
				private long sent;

				@Override
				public void init(int op, String src, String dest, long max) {
					sent = 0;
				}

				@Override
				public boolean count(long count) {
					sent += count;
					// JSch stops the transfer when count returns false, so the predicate can
					// cancel the upload.
					return progress.test(sent, total);
				}

				@Override
				public void end() {
					// One last report when the transfer ends. Its answer is ignored.
					progress.test(sent, total);
				}
			});
		} catch (SftpException e) {
			throw new IOException(target + ": " + e.getMessage(), e);
		}
	}

	public void closeSftp() {
		if (sftp != null) {
			sftp.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}
}
