package com.veldelia.media;

import java.io.File;

/**
 * Looks for a commercial break in a part of a video.
 */
public interface CommercialBreakDetector {

	/**
	 * @return true when the part of the video holds a break
	 */
	boolean hasBreak(File video, ExtractTimeData timeData);

	/**
	 * @return the start of the last break found, in seconds from the start of the time data
	 */
	double getLastBreakStartPosition();

	/**
	 * @return the end of the last break found, in seconds from the start of the time data
	 */
	double getLastBreakEndPosition();
}
