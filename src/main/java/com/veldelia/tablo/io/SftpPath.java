package com.veldelia.tablo.io;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A path on the SFTP host, with '/' separators whatever the local system.
 */
public final class SftpPath {

	private final boolean absolute;
	private final List<String> names;

	private SftpPath(boolean absolute, List<String> names) {
		this.absolute = absolute;
		this.names = names;
	}

	/**
	 * @return the path from the root
	 */
	public static SftpPath atRoot(String path) {
		return new SftpPath(true, split(path));
	}

	/**
	 * @return the path of a local path's names, from the root when the local path has one
	 */
	public static SftpPath of(Path path) {
		List<String> names = new ArrayList<>();
		path.forEach(name -> names.addAll(split(name.toString())));
		return new SftpPath(path.getRoot() != null, names);
	}

	public SftpPath resolve(String name) {
		List<String> resolved = new ArrayList<>(names);
		resolved.addAll(split(name));
		return new SftpPath(absolute, resolved);
	}

	/**
	 * @return the parent, or null for the root or a single relative name
	 */
	public SftpPath getParent() {
		return names.isEmpty() || (!absolute && names.size() == 1)
				? null
				: new SftpPath(absolute, names.subList(0, names.size() - 1));
	}

	private static List<String> split(String path) {
		return Arrays.stream(path.split("[/\\\\]")).filter(name -> !name.isEmpty()).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return (absolute ? "/" : "") + String.join("/", names);
	}
}
