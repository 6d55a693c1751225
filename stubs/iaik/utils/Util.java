/*
 * Stand-in for IAIK's Base64 helpers, over java.util.Base64. Decoding takes text with line breaks.
 */
package iaik.utils;

import java.util.Base64;

public class Util {
	public static byte[] Base64Encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] Base64Decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
