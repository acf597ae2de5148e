/*
 * Two kinds of recording: a movie or a series.
 */
package com.veldelia.media;

public enum RecordingType {
	MOVIE, SERIES
}
