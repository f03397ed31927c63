package com.fennoria.lib.ucatalog.common.utils.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * SHA-256 digests, hex output and salted password hashes.
 * A password hash is hex(salt + SHA-256(salt + password UTF-8)), the salt being random bytes from
 * a SecureRandom; matching takes the salt back from the stored hash, so any salt length checks.
 */
public class CryptoModule {

	private static final String DIGEST_ALGORITHM = "SHA-256";
	private static final int DIGEST_LENGTH = 32;
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static final CryptoModule instance = new CryptoModule();

	private final SecureRandom secureRandom = new SecureRandom();

	private CryptoModule() {
	}

	public static CryptoModule getInstance() {
		return instance;
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException exc) {
			throw new IllegalStateException(exc);
		}
	}

	/**
	 * SHA-256 of the given bytes.
	 */
	public byte[] getDigest(byte[] data) {
		return newDigest().digest(data);
	}

	/**
	 * SHA-256 of the file content.
	 */
	public byte[] createChecksum(File file) throws IOException {
		MessageDigest digest = newDigest();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		}
		return digest.digest();
	}

	/**
	 * Lower-case hex digits of the bytes, two per byte.
	 */
	public char[] toHex(byte[] data) {
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			hex[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return hex;
	}

	/**
	 * Salted SHA-256 hash of the password for storing, with a new random salt of saltLength bytes.
	 */
	public String mutateSHA256(String password, int saltLength) {
		byte[] salt = new byte[saltLength];
		secureRandom.nextBytes(salt);
		byte[] hash = saltedDigest(salt, password);
		byte[] stored = new byte[salt.length + hash.length];
		System.arraycopy(salt, 0, stored, 0, salt.length);
		System.arraycopy(hash, 0, stored, salt.length, hash.length);
		return new String(toHex(stored));
	}

	/**
	 * Whether the password gives the stored hash made by mutateSHA256. A null or malformed stored
	 * hash matches nothing.
	 */
	public boolean matchesSHA256(String password, String storedHash) {
		if (password == null || storedHash == null || storedHash.length() % 2 != 0 || storedHash.length() / 2 < DIGEST_LENGTH) {
			return false;
		}
		byte[] stored = new byte[storedHash.length() / 2];
		for (int i = 0; i < stored.length; i++) {
			int high = Character.digit(storedHash.charAt(2 * i), 16);
			int low = Character.digit(storedHash.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return false;
			}
			stored[i] = (byte) ((high << 4) | low);
		}
		byte[] salt = new byte[stored.length - DIGEST_LENGTH];
		byte[] hash = new byte[DIGEST_LENGTH];
		System.arraycopy(stored, 0, salt, 0, salt.length);
		System.arraycopy(stored, salt.length, hash, 0, DIGEST_LENGTH);
		return MessageDigest.isEqual(hash, saltedDigest(salt, password));
	}

	private byte[] saltedDigest(byte[] salt, String password) {
		MessageDigest digest = newDigest();
		digest.update(salt);
		return digest.digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
