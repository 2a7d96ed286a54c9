package com.zentaria.util.classes;

/**
 * An image of an equation written to a file, with its size, resolution and color, or the error that stopped it.
 */
public class EquationImage {

	private final int width;
	private final int height;
	private final int resolution;
	private final int argb;
	private final String error;

	/**
	 * All values are fixed here and the class has no setters. The size, resolution and color are
	 * kept even when an error is given.
	 */
	public EquationImage(int width, int height, int resolution, int argb, String error) {
		this.width = width;
		this.height = height;
		this.resolution = resolution;
		this.argb = argb;
		this.error = error;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getResolution() {
		return resolution;
	}

	public int getArgb() {
		return argb;
	}

	public String getError() {
		return error;
	}
}
