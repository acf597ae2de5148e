/*
 * Holds one piece of work's progress; the fields are volatile since steps set them on worker
 * threads while listeners read them elsewhere.
 */
package com.veldelia.tablo.progress;

import com.veldelia.util.Identifier;

/**
 * The progress of a recording's work: a message and a value of a maximum.
 */
public class ProgressModel {

	private final Identifier<?> id;
	private final String name;
	private volatile String message = "";
	private volatile double value;
	private volatile double maxValue;
	private volatile boolean finished;

	public ProgressModel(Identifier<?> id, String name) {
		this.id = id;
		this.name = name;
	}

	public Identifier<?> getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return the progress in percent
	 */
	public double getProgress() {
		// Value 30 of max 120 gives 25.0; a max of 0 or less gives 0, and a value past the max is
		// capped at 100.
		return maxValue > 0 ? Math.min(100.0, value * 100.0 / maxValue) : 0.0;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
