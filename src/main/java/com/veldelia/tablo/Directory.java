package com.veldelia.tablo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML index of files on the Tablo's disk (port 18080).
 */
public class Directory {

	private static final Pattern LINK = Pattern.compile("href=\"([^\"?/][^\"/]*)\"");

	private final URL url;

	public Directory(URL url) {
		this.url = url;
	}

	/**
	 * @return the names of the files that the index links to
	 */
	public List<String> getFiles() {
		try (InputStream is = url.openStream()) {
			Matcher matcher = LINK.matcher(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			List<String> files = new ArrayList<>();
			while (matcher.find()) {
				files.add(matcher.group(1));
			}
			return files;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
