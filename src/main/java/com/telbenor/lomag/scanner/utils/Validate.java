package com.telbenor.lomag.scanner.utils;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of input fields. Neither method sets an error on the field; the callers do.
 */
public class Validate {
	public static boolean hasText(EditText editText) {
		return editText.getText().toString().trim().length() > 0;
	}

	/**
	 * An empty field passes only when the address is not required.
	 */
	public static boolean isEmailAddress(EditText editText, boolean required) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0) {
			return !required;
		}
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
