/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util;

public class StringUtils {
	public static String replace(String text, String target, String replacement) {
		if (text == null || target == null || target.isEmpty() || replacement == null) {
			return text;
		}
		return text.replace(target, replacement);
	}
}
