/*
 * Creates and checks credentials: random passwords that mix letters and digits, a fixed string
 * derived from a user name, SHA-256 hex digests, and a string comparison that accepts nulls. Every
 * method is static, and the only shared state is the constant allAllowed alphabet.
 */
package com.melrorel.vpn.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class PasswordHelper {
	/**
	 * 58 symbols: lowercase letters, then uppercase letters without H, I, O and Q, then digits.
	 * generatePassword draws from it at random and createPassword indexes into it with a modulo.
	 */
	static private final char[] allAllowed = "abcdefghijklmnopqrstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789".toCharArray();

	/**
	 * A maxLength below 4 is replaced by 6, and the result always has exactly maxLength
	 * characters.
	 */
	public static String generatePassword(int maxLength) {
		if (maxLength < 4)
			maxLength = 6;

		char[] allSmallLetters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		char[] allBigLetters = "ABCDEFGJKLMNPRSTUVWXYZ".toCharArray();
		char[] allNumbers = "0123456789".toCharArray();

		Random rand = new SecureRandom();

		StringBuilder password = new StringBuilder();
		// Fills maxLength-3 slots so that the three inserts below bring the length to maxLength;
		// for example, 8 gives 5 random characters plus 3 inserted ones.
		for (int i = 0; i < maxLength-3; ++i)
			password.append(allAllowed[rand.nextInt(allAllowed.length)]);

		// Insert one character of each required class at a random position (the end included)
		password.insert(rand.nextInt(password.length() + 1), allSmallLetters[rand.nextInt(allSmallLetters.length)]);
		password.insert(rand.nextInt(password.length() + 1), allBigLetters[rand.nextInt(allBigLetters.length)]);
		password.insert(rand.nextInt(password.length() + 1), allNumbers[rand.nextInt(allNumbers.length)]);
		return password.toString();
	}

	public static String createPassword(String userName) {
		StringBuffer bufPassword = new StringBuffer(userName.length());
		char chars[] = userName.toCharArray();
		int iteration = 0;
		for (char c : chars) {
			// Index is the character code times (position + 2), mod 58. For example, "ab" gives
			// 97*2%58=20 -> 'u' and 98*3%58=4 -> 'e', so "ue"; the same name always yields the
			// same result.
			bufPassword.append(allAllowed[(c*(iteration+2)) % allAllowed.length]);
			iteration += 1;
		}
		return bufPassword.toString();
	}

	private static String bytesToHexString(byte[] arrayBytes) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < arrayBytes.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff". Values under
			// 16 get a leading '0', for example 10 -> "0a".
			String hex = Integer.toHexString(0xFF & arrayBytes[i]);
			if (hex.length() == 1) {
				stringBuffer.append('0');
			}
			stringBuffer.append(hex);
		}
		return stringBuffer.toString();
	}

	public static String encodeSHA256(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The 32-byte digest of the UTF-8 bytes becomes a 64-character lowercase hex string.
			byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
			return bytesToHexString(hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when SHA-256 is unavailable.
		return "";
	}

	/**
	 * Two nulls count as equal and one null as unequal; otherwise the strings are compared
	 * ignoring case.
	 */
	static public boolean stringEqu(String L, String R) {
		if (L == null)
			return R == null;

		if (R == null)
			return false;

		return L.equalsIgnoreCase(R);
	}
}
