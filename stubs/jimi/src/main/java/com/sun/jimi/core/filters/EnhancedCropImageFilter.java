/*
 * Stand-in for the Jimi filter of this name (Jimi is not served by any registry): cuts the
 * rectangle x, y, width, height out of an image, which the JDK's CropImageFilter does.
 */
package com.sun.jimi.core.filters;

import java.awt.image.CropImageFilter;

public class EnhancedCropImageFilter extends CropImageFilter {

	public EnhancedCropImageFilter(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
