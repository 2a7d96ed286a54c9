package com.zentaria.client.communicationutil;

import com.zentaria.util.classes.EquationImage;

/**
 * Implementations write an equation image to a given path and describe the result.
 */
public interface ImportResultFactory {
	/**
	 * Renders an equation to an image file.
	 * 
	 * @param filePath				The image file to write
	 * @param equation				The equation to render
	 * @param dpi					The resolution in dots per inch
	 * @param argb					The colour as an ARGB value
	 * @return						The image's size, resolution and colour, or its error
	 */
     EquationImage createResult(String filePath, String equation, int dpi, int argb);
}
