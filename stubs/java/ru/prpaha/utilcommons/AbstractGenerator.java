/*
 * Stand-in for the maker's utilcommons library, which no registry serves: random strings for
 * names and ids.
 */
package ru.prpaha.utilcommons;

import java.security.SecureRandom;

public abstract class AbstractGenerator {
	/**
	 * Characters of mode 0, the only mode the app asks for.
	 */
	private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	protected static String doGenerate(int length, int mode) {
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			result.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
		}
		return result.toString();
	}
}
