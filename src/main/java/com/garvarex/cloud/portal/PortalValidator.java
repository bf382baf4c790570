package com.garvarex.cloud.portal;

/**
 * Rules for what the portal accepts from a user.
 */
public class PortalValidator {
	public static final int PASSWORD_MINLENGTH = 8;

	/**
	 * A strong password has at least 8 characters, with a lower-case letter, an upper-case letter
	 * and a digit.
	 */
	public static boolean CheckPasswordComplexity(String password) {
		boolean retval = false;

		if (password != null && password.length() >= PASSWORD_MINLENGTH) {
			retval = password.matches(".*[a-z].*") && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*");
		}

		return retval;
	}
}
