/*
 * Sets up the "general.videoCommand" setting that names the ffmpeg executable. setupVideoCommand
 * picks a path by OS name. On Windows it downloads the ffmpeg distribution that matches the OS and
 * architecture into the recordings root and stores the path of the unpacked command. On other
 * systems it requires ffmpeg to already run from the PATH and stores the bare name "ffmpeg". Every
 * setting write loads the whole settings file, changes one property and writes the file back.
 */
package com.veldelia.tablo.ui;

import com.veldelia.ffmpeg.AppDistribution;
import com.veldelia.ffmpeg.FfmpegDownloader;
import com.veldelia.io.ProcessOutputReader;
import com.veldelia.properties.OrderedProperties;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.io.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;

public class VideoCommandSetupHelper {

    private static final Logger LOG = Logger.getLogger(VideoCommandSetupHelper.class.getSimpleName());
    public static final String VIDEO_COMMAND = "general.videoCommand";

    /**
     * Counts as set only when the value is non-null and non-empty, so a value of spaces alone
     * still counts as set.
     */
    public boolean isCommandSet() {
        Settings.GeneralSettings settings = Settings.getGeneralSettings();
        String cmd = settings.getVideoCommand();
        return cmd != null && !cmd.isEmpty();
    }

    public Path downloadFfmpegForOsNameAndArch(String osNameAndArch) throws IOException {

        FfmpegDownloader downloader = new FfmpegDownloader();
        List<AppDistribution> distros = downloader.getLatestDistroInfo(ffmpegFilter(osNameAndArch));
        // With no exact name and OS match, the user chooses from every ffmpeg distribution
        // instead; with several matches, the first one in list order is used.
        if (distros.isEmpty()) {
            return downloadFfmpegForUserSelection();
        }
        AppDistribution distro = distros.get(0);
        return downloadFfmpegCommand(downloader, distro);
    }

    private Path downloadFfmpegCommand(FfmpegDownloader downloader, AppDistribution distro) throws IOException {
        // Each download goes to <recordings root>/bin/ffmpeg, which is created with any missing
        // parents.
        Path dir = Paths.get(RecordingsIO.getRootPath().toString(), "bin", "ffmpeg");
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        downloader.downloadDistribution(distro, dir.toFile());
        // The executable is looked up only after the download has finished; if it is not found,
        // the method fails with an IOException rather than returning null.
        Optional<Path> cmdPath = downloader.getFfmpegCommandPath(dir);
        if (cmdPath.isPresent()) {
            return cmdPath.get();
        }
        throw new IOException("Unable to find path to FFMPEG command");
    }

    private Predicate<AppDistribution> ffmpegFilter(String os) {
        // Both the name and the OS string must match exactly, so a case difference excludes a
        // distribution.
        return app -> "ffmpeg".equals(app.getName()) && app.getOs().equals(os);
    }

    public Path downloadFfmpegForUserSelection() throws IOException {
        FfmpegDownloader downloader = new FfmpegDownloader();
        List<AppDistribution> distros = downloader.getLatestDistroInfo(e -> "ffmpeg".equals(e.getName()));
        Optional<AppDistribution> opt = GuiUtils.getUserSelection("Select an FFMPEG distribution", null, distros);
        if (opt.isPresent()) {
            return downloadFfmpegCommand(downloader, opt.get());
        }
        // An empty selection ends with an unchecked exception, not an IOException, so callers that
        // catch only IOException do not see it.
        throw new RuntimeException("No FFMPEG distribution found");
    }

    public boolean isWindowsOs() {
        String os = FfmpegDownloader.getCurrentOsName();
        // This is a plain substring test on the current OS name.
        return os.contains("win");
    }

    public void setVideoCommand(Path commandPath) throws IOException {
        OrderedProperties settings = Settings.loadSettings();
        settings.setProperty(VIDEO_COMMAND, commandPath.toString());
        Settings.updateSettings(settings);
    }

    public boolean isFfmpegInstalled() {
        return isFfmpegInstalled("ffmpeg");
    }

    public boolean isFfmpegInstalled(String command) {
        try {
            // Runs "<command> -version" and waits at most one minute; the result is true only when
            // stdout is non-empty and begins with "ffmpeg version" and stderr is empty.
            ProcessBuilder builder = new ProcessBuilder(command, "-version");
            Process process = builder.start();
            ProcessOutputReader reader = new ProcessOutputReader(process);
            process.waitFor(1, TimeUnit.MINUTES);
            String input = reader.getInput();
            boolean hasInput = input != null && !input.isEmpty();
            String errors = reader.getErrors();
            boolean hasErrors = errors != null && !errors.isEmpty();
            return !hasErrors && hasInput && input.startsWith("ffmpeg version");

        } catch (IOException | InterruptedException e) {
            // The cause's message is logged when one exists, and any failure is reported as "not
            // installed".
            Throwable root = e.getCause() == null ? e : e.getCause();
            String error = String.format("Error checking whether FFMPEG is installed. %s", root.getMessage());
            LOG.severe(error);
            return false;
        }
    }

    public void setupVideoCommand() throws IOException {

        String currentOs = FfmpegDownloader.getCurrentOsName();
        String osMsg = String.format("Setting up Video Command on '%s'", currentOs);
        LOG.info(osMsg);

        if (isWindowsOs()) {
            String os = FfmpegDownloader.getCurrentOsNameAndArch();
            Path path = downloadFfmpegForOsNameAndArch(os);
            setVideoCommand(path);
        } else {
            // Outside Windows nothing is downloaded, so a missing ffmpeg stops setup with an
            // unchecked exception.
            if (!isFfmpegInstalled()) {
                String msg = "FFMPEG utility not found. Please install and open Jack";
                throw new RuntimeException(msg);
            }

            setUnixFfmpegVideoCommand();
        }
    }

    private void setUnixFfmpegVideoCommand() throws IOException {
        OrderedProperties props = Settings.loadSettings();
        // Stores the bare command name, not an absolute path.
        props.setProperty(VIDEO_COMMAND, "ffmpeg");
        Settings.updateSettings(props);
    }
}
