package com.fennoria.lib.ucatalog.common.utils.crypto;

/**
 * Hex encoding of strings, e.g. for field names that must pass as tag names.
 */
public class StringUtils {

	/**
	 * Lower-case hex digits of the bytes, two per byte.
	 */
	public static String getHexString(byte[] bytes) {
		return new String(CryptoModule.getInstance().toHex(bytes));
	}

	/**
	 * Reverse of getHexString: every digitsPerByte hex digits give one byte, and the bytes are
	 * read in the platform charset (as String.getBytes() wrote them).
	 */
	public static String hexToString(String hex, int digitsPerByte) {
		byte[] bytes = new byte[hex.length() / digitsPerByte];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * digitsPerByte, (i + 1) * digitsPerByte), 16);
		}
		return new String(bytes);
	}
}
