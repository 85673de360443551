/*
 * Holds a log-line separator and a test for null or zero-length strings.
 */
package app.core;

public class StringUtils {
	/** Separates the parts of a log line. */
	public static final String SEPARATOR = " | ";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
