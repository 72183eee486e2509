package cn.gardario.common;

import java.text.MessageFormat;

public class DataTool {

	/**
	 * Fills the placeholders {0}, {1}, ... of the format with the arguments in order.
	 */
	public static String formatString(String format, Object... args) {
		return MessageFormat.format(format, args);
	}
}
