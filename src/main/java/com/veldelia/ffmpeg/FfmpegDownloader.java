/*
 * Fetches a JSON catalogue of the latest binary builds from a web API and turns each
 * operating-system/application pair into an AppDistribution, keeping only the ones the given
 * predicate accepts. A chosen distribution can then be downloaded as a zip archive into a
 * directory, extracted there, and the archive deleted. getFfmpegCommandPath then searches that
 * directory for the ffmpeg executable. currentOsDistributionFilter matches catalogue entries
 * against a key built from the JVM's os.name and os.arch properties.
 */
package com.veldelia.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FfmpegDownloader {

    private static final String FF_BINARIES = "https://ffbinaries.com/api/v1";
    
    private static final String LATEST = "latest";
    private static final String VERSION = "version";
    private static final String VERSIONS = "versions";
    
    public List<AppDistribution> getLatestDistroInfo() throws IOException {
       // A filter that accepts everything, so the result holds every application for every
       // operating system in the catalogue.
       return getLatestDistroInfo(app->true);
    }
    
    public List<AppDistribution> getCurrentOsLatestDistroInfo() throws IOException {
        return getLatestDistroInfo(currentOsDistributionFilter());
     }
    
    public List<AppDistribution> getLatestDistroInfo(Predicate<AppDistribution> filter) throws IOException {
        // Builds the catalogue URL by joining the base address with "version" and "latest".
        String spec = String.format("%s/%s/%s", FF_BINARIES, VERSION, LATEST);
        URL url = new URL(spec);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "Java");
        conn.setRequestMethod("GET");
        // The response body is parsed while the stream is open; try-with-resources closes it even
        // if parsing throws.
        try (InputStream is = conn.getInputStream()) {
            return parseAppDistributions(is, filter);
        }
    }
    
    protected List<AppDistribution> parseAppDistributions(InputStream is, Predicate<AppDistribution> filter){
        List<AppDistribution> list = new ArrayList<>();
        try (JsonReader reader = Json.createReader(is)) {
            JsonObject root = reader.readObject();
            // Expects "bin" to map each operating-system key to an object whose members map
            // application names to download URL strings; javax.json getString throws if a value is
            // not a string.
            JsonObject versions = root.getJsonObject("bin");
            for (String os : versions.keySet()) {
                JsonObject osApps = versions.getJsonObject(os);
                for (String app : osApps.keySet()) {
                    String downloadUrl = osApps.getString(app);
                    AppDistribution distro = new AppDistribution();
                    distro.setOs(os);
                    distro.setName(app);
                    distro.setUrl(downloadUrl);
                    // The full distribution is built before the filter runs, so the predicate can
                    // test its os, name or url.
                    if (filter.test(distro)) {
                        list.add(distro);
                    }
                }
            }
        }
        return list;
    }
    
    public void downloadDistribution(AppDistribution distro, File downloadDir) throws IOException {
        File output = downloadFile(distro.getUrl(), downloadDir);
        extract(output, downloadDir);
        // The archive is removed only after extraction succeeds; if extract throws, the zip stays
        // in downloadDir.
        Files.delete(output.toPath());
    }
    
    private File downloadFile(String fileUrl, File downloadDir) throws IOException {
        URL url = new URL(fileUrl);
        // The local file name is the last component of the URL's file part, so it keeps the
        // archive's remote name.
        String fileName = new File(url.getFile()).getName();
        // FileOutputStream replaces any existing file of the same name in downloadDir.
        File output = Paths.get(downloadDir.getAbsolutePath(), fileName).toFile();
        try (InputStream is = url.openStream()) {
            try (OutputStream os = new FileOutputStream(output)) {
                while (true) {
                    byte[] buff = new byte[1024];
                    int count = is.read(buff);
                    // read returns -1 at end of stream, which ends the copy.
                    if (count < 1)
                        break;
                    os.write(buff, 0, count);
                }
            }
        }
        return output;
    }

    protected void extract(File remoteFile, File downloadDir) throws IOException {
        try {
            ZipFile zip =new ZipFile(remoteFile);
            zip.extractAll(downloadDir.getAbsolutePath());
        } catch (ZipException ex) {
           throw new IOException(ex.getMessage(), ex);
        }
    }
    
    public Optional<Path> getFfmpegCommandPath(Path installDirectory) throws IOException {
        
        Predicate<Path> filter = p->{
            String name = p.getFileName().toString();
            int pos  = name.lastIndexOf(".");
            // Strips the text after the last dot, so "ffmpeg.exe" and "ffmpeg" both match. A name
            // whose only dot is at index 0, such as ".ffmpeg", is compared whole and does not
            // match.
            String withoutExt = pos>0?name.substring(0, pos):name;
            return "ffmpeg".equals(withoutExt);
        };
              
       // Files.list holds the directory open until the stream is closed, so it sits in
       // try-with-resources.
       try (Stream<Path> files = Files.list(installDirectory)) {
           // Only the directory's direct entries are searched, not subdirectories. If several
           // entries match, which one is returned depends on listing order, which Files.list does
           // not define.
           return files.filter(filter).findFirst();
       }
           
    }
    
    public static Predicate<AppDistribution> currentOsDistributionFilter(){
        return app -> {
            // The key is rebuilt from system properties each time the predicate is tested.
            String os = getCurrentOsNameAndArch();
            return os.equals(app.getOs());
        };
    }
    
    public static String getCurrentOsNameAndArch() {
        String osName = getCurrentOsName();
        // Removes every letter from the architecture, so "amd64" becomes "64" and "x86_64" becomes
        // "86_64". The key is then, for example, "linux-64".
        String osArch = System.getProperty("os.arch").replaceAll("[a-zA-Z]", "");
        return osName + "-" + osArch;
    }

    public static String getCurrentOsName() {
        // Lowercases the name and drops everything except a to z, so "Mac OS X" becomes "macosx".
        return System.getProperty("os.name").toLowerCase().replaceAll("[^a-z]", "");
    }
    
}
