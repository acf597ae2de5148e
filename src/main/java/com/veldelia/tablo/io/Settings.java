/*
 * Reads and writes the settings file in the settings root and fills beans from it by reflection.
 * configure reloads the file on each call, picks the keys under a prefix, expands ${key}
 * references against the same settings, converts the text to the setter's parameter type and
 * invokes the setter. getGeneralSettings runs this for the "general" prefix; other beans, such as
 * the merge step, call configure with their own prefix.
 */
package com.veldelia.tablo.io;

import com.veldelia.properties.OrderedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings file, ~/.jack/settings.properties, and the beans configured from it.
 */
public final class Settings {

	/**
	 * Group 1 captures the key named inside ${...}; such a key can't contain a closing brace.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	private Settings() {
	}

	public static Path getSettingsFile() {
		return RecordingsIO.getPath("settings.properties");
	}

	public static OrderedProperties loadSettings() throws IOException {
		OrderedProperties settings = new OrderedProperties();
		Path file = getSettingsFile();
		// A missing file yields empty settings rather than an error, so configure leaves bean
		// defaults untouched.
		if (Files.exists(file)) {
			try (InputStream is = Files.newInputStream(file)) {
				settings.load(is);
			}
		}
		return settings;
	}

	public static void updateSettings(OrderedProperties settings) throws IOException {
		// Overwrites the whole file; getSettingsFile has already created its folder through
		// getRootPath.
		try (OutputStream os = Files.newOutputStream(getSettingsFile())) {
			settings.store(os, null);
		}
	}

	/**
	 * Sets each "prefix.name" setting through the bean's setter "setName", after expanding ${other.key}
	 * references. Settings with no setter are passed over.
	 */
	public static void configure(Object bean, String prefix) {
		OrderedProperties settings;
		try {
			settings = loadSettings();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String start = prefix + ".";
		for (String key : settings.stringPropertyNames()) {
			if (!key.startsWith(start)) {
				continue;
			}
			String name = key.substring(start.length());
			// Key general.videoCommand gives name videoCommand and setter setVideoCommand; only
			// the first letter is uppercased.
			String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
			// Matches on name and a single parameter only, taking the first such public method,
			// inherited ones included, that getMethods yields.
			Optional<Method> setter = Arrays.stream(bean.getClass().getMethods())
					.filter(m -> m.getName().equals(setterName) && m.getParameterCount() == 1)
					.findFirst();
			if (setter.isPresent()) {
				String value = expand(settings.getProperty(key), settings);
				try {
					setter.get().invoke(bean, convert(value, setter.get().getParameterTypes()[0]));
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					// A bad number for an int or double setter surfaces as NumberFormatException,
					// which is an IllegalArgumentException, and is rethrown naming the key and
					// value.
					throw new IllegalArgumentException(String.format("Invalid setting %s=%s", key, value), e);
				}
			}
		}
	}

	private static String expand(String value, OrderedProperties settings) {
		Matcher matcher = REFERENCE.matcher(value);
		StringBuilder expanded = new StringBuilder();
		while (matcher.find()) {
			// An unknown key expands to an empty string.
			String reference = settings.getProperty(matcher.group(1), "");
			// quoteReplacement keeps $ and \ in the referenced value literal, and the inserted
			// text is not scanned again, so references inside it stay unexpanded; with a=x and
			// b=${a}/y, b expands to x/y.
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(reference));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}

	private static Object convert(String value, Class<?> type) {
		// Only int, double and boolean, primitive or boxed, are converted, from trimmed text; any
		// other type, String included, gets the untrimmed value. parseBoolean yields true only for
		// "true" in any case.
		String trimmed = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(trimmed);
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(trimmed);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(trimmed);
		}
		return value;
	}

	public static GeneralSettings getGeneralSettings() {
		// Fields the file doesn't name keep their Java defaults: a null command and false flags.
		GeneralSettings settings = new GeneralSettings();
		configure(settings, "general");
		return settings;
	}

	/**
	 * The "general" settings.
	 */
	public static class GeneralSettings {
		private String videoCommand;
		private boolean replaceInvalidFileChars;
		private boolean createDirectoryStructure;

		public String getVideoCommand() {
			return videoCommand;
		}

		public void setVideoCommand(String videoCommand) {
			this.videoCommand = videoCommand;
		}

		public boolean isReplaceInvalidFileChars() {
			return replaceInvalidFileChars;
		}

		public void setReplaceInvalidFileChars(boolean replaceInvalidFileChars) {
			this.replaceInvalidFileChars = replaceInvalidFileChars;
		}

		public boolean isCreateDirectoryStructure() {
			return createDirectoryStructure;
		}

		public void setCreateDirectoryStructure(boolean createDirectoryStructure) {
			this.createDirectoryStructure = createDirectoryStructure;
		}
	}
}
