package com.fennoria.lib.ucatalog.common.utils;

import java.math.BigDecimal;

/**
 * Number helpers.
 */
public class NumberUtils {

	/**
	 * The sum of two doubles taken in decimal, so that 0.1 + 0.2 gives 0.3.
	 */
	public static double sumDoubleValues(double value1, double value2) {
		return BigDecimal.valueOf(value1).add(BigDecimal.valueOf(value2)).doubleValue();
	}
}
