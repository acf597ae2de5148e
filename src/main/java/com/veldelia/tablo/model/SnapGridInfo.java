/*
 * Holds an image count and an array of steps; setSteps keeps the array given and getSteps returns
 * that same array.
 */
package com.veldelia.tablo.model;

public class SnapGridInfo {

	private int totalImages;
	private double[] steps;

	public int getTotalImages() {
		return totalImages;
	}

	public void setTotalImages(int totalImages) {
		this.totalImages = totalImages;
	}

	public double[] getSteps() {
		return steps;
	}

	public void setSteps(double[] steps) {
		this.steps = steps;
	}
}
