/*
 * Stand-in for the Jimi filter of this name (Jimi is not served by any registry): scales an image
 * by area averaging, which the JDK's AreaAveragingScaleFilter does.
 */
package com.sun.jimi.core.filters;

import java.awt.image.AreaAveragingScaleFilter;

public class AreaAverageScaleFilter extends AreaAveragingScaleFilter {

	public AreaAverageScaleFilter(int width, int height) {
		super(width, height);
	}
}
