package com.garvarex.cloud.calendar.google;

/**
 * Base64 with the flag arguments of the callers: NO_PADDING drops the trailing '=', NO_WRAP
 * writes one line; decoding accepts line breaks.
 */
public class Base64 {
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;

	public static String encodeToString(byte[] data, int flags) {
		// The standard encoder never wraps, so NO_WRAP needs nothing more
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		if ((flags & NO_PADDING) != 0) {
			encoder = encoder.withoutPadding();
		}
		return encoder.encodeToString(data);
	}

	public static byte[] decode(String str, int flags) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
