package com.telbenor.lomag.scanner.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text is not a whole number between min and max, both
 * included.
 */
public class InputFilterMinMax implements InputFilter {
	private final int min;
	private final int max;

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		if (result.length() == 0) {
			return null;
		}
		try {
			int value = Integer.parseInt(result);
			if (value >= min && value <= max) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: refused below
		}
		return "";
	}
}
