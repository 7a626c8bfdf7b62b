package com.dorvinix.printerlib.util;

import java.util.regex.Pattern;

public class StringUtil {
	/** Splits at each occurrence of the literal separator, e.g. "ip:port" at ":". */
	public static String[] split(String value, String separator) {
		return value.split(Pattern.quote(separator));
	}
}
