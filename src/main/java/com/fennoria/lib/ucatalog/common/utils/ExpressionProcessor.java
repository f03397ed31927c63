package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

/**
 * Expressions in settings-driven texts such as menu conditions: "${name}" stands for the
 * application setting of that name.
 */
public class ExpressionProcessor {

	private static final String EXPRESSION_START = "${";
	private static final String EXPRESSION_END = "}";

	public static boolean isExpression(String text) {
		return text != null && text.length() > EXPRESSION_START.length() + EXPRESSION_END.length()
				&& text.startsWith(EXPRESSION_START) && text.endsWith(EXPRESSION_END);
	}

	/**
	 * The value of the setting the expression names, or null when it is not set.
	 */
	public static String getExpressionValue(String expression) {
		return ApplicationProperties.getSystemProperty(expression.substring(EXPRESSION_START.length(), expression.length() - EXPRESSION_END.length()).trim());
	}
}
