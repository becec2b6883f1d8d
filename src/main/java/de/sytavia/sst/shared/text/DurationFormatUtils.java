package de.sytavia.sst.shared.text;

public class DurationFormatUtils {

	private DurationFormatUtils() {
	}

	/**
	 * Formats a duration in the unit that suits its size, for example "250 ms", "1.500 s",
	 * "2:05 min" or "1:00:00 h".
	 */
	public static String autoFormatDuration(long millis) {
		if (millis < 1000) {
			return millis + " ms";
		}
		String format = millis < 60 * 1000 ? "s.SSS' s'" : millis < 60 * 60 * 1000 ? "m:ss' min'" : "H:mm:ss' h'";
		return org.apache.commons.lang3.time.DurationFormatUtils.formatDuration(millis, format);
	}
}
