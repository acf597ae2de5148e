/*
 * Reads a recording's state, duration, width and height from its video_details JSON.
 */
package com.veldelia.tablo.model;

import javax.json.JsonObject;

public class VideoDetails {

	private final String state;
	private final long duration;
	private final int width;
	private final int height;

	public VideoDetails(JsonObject json) {
		this.state = json.getString("state", "");
		// The duration has no default, so a missing value throws; longValue drops any fraction,
		// 12.9 becoming 12.
		this.duration = json.getJsonNumber("duration").longValue();
		// Width and height fall back to 0, the state to empty text.
		this.width = json.getInt("width", 0);
		this.height = json.getInt("height", 0);
	}

	public String getState() {
		return state;
	}

	/**
	 * @return the duration in whole seconds
	 */
	public long getDuration() {
		return duration;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
