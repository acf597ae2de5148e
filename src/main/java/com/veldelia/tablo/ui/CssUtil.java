package com.veldelia.tablo.ui;

final class CssUtil {

	/**
	 * Private Constructor
	 */
	private CssUtil() {
	}

	/**
	 * Get the name of the appropriate OS dependent StyleSheet.
	 */
	public static String getStylesheetName() {
		// Only an os.name equal to "linux", in any case, gives style-linux.css. Every other value
		// gives style.css.
		String osName = System.getProperty("os.name").toLowerCase();
		String version = "";
		switch (osName) {
		case "linux":
			version = "-linux";
			break;
		default:
			version = "";
		}
		return String.format("style%s.css", version);
	}

}
