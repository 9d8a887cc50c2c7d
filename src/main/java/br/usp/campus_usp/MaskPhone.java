/*
 * Formats phone numbers by laying characters into a template in which each '#' takes the next
 * input character and every other character is copied as is. unmask strips the separators, mask
 * applies a template once, and insert returns a TextWatcher that re-masks an EditText on every
 * edit. The watcher writes its result back with setText, which fires onTextChanged again, so it
 * keeps an isUpdating flag to skip that nested call and an old copy of the last unmasked text to
 * tell deletions from insertions.
 */
package br.usp.campus_usp;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class MaskPhone {
	
	public static String CELULAR_MASK = "(##) #####-####";
	
	/**
	 * Matches the same seven separators that unmask removes, so unmasked text never contains a
	 * character this accepts.
	 */
	public static boolean isASign(char c) {
		return c == '.' || c == '-' || c == '/' || c == '(' || c == ')' ||  c == ',' || c == ' ';
	}
	public static String unmask(String s) {
		return s.replaceAll("[.]", "").replaceAll("[-]", "")
				.replaceAll("[/]", "").replaceAll("[(]", "").replaceAll("[)]", "").replaceAll(" ", "").replaceAll(",", "");
	}
	/**
	 * Stops at the first '#' with no input left, so later literals are dropped; mask("(##)
	 * #####-####", "119") gives "(11) 9", and 11 digits give the full form.
	 */
	public static String mask(String mask, String text) {
		String maskedTextResult = "";
		int iText = 0;
		for (int iMask = 0; iMask < mask.toCharArray().length; iMask++) {
			char c = mask.toCharArray()[iMask];
			if (c == '#') {
				try {
					maskedTextResult = maskedTextResult + text.charAt(iText);
					iText++;
				} catch (Exception e) {
					break;
				}
			} else {
				maskedTextResult = maskedTextResult + c;
			}
		}
		return maskedTextResult;
	}
	
	public static TextWatcher insert(final String mask, final EditText ediTxt) {
		return new TextWatcher() {
			boolean isUpdating;
			String old = "";
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = MaskPhone.unmask(s.toString());
				String maskedTextResult = "";
				// Nested call caused by the setText below: it only records the unmasked text as
				// old and clears the flag.
				if (isUpdating) {
					old = str;
					isUpdating = false;
					return;
				}

				int i = 0;
				for (int iMask = 0; iMask < mask.length(); iMask++) {
					char m = mask.charAt(iMask);
					if ( m == '#') {
						try {
							maskedTextResult = maskedTextResult + str.charAt(i);
							i++;
						} catch (Exception e) {
							break;
						}
					} else {
						// A literal is written only while input remains, or when the text shrank,
						// so typing "11" yields "(11" rather than "(11) ".
						if ( i != str.length() || str.length() < old.length() ) {
							maskedTextResult = maskedTextResult + m;
						}
					}
				}
				if ( maskedTextResult.length() > 0 ) {
					char last = maskedTextResult.charAt(maskedTextResult.length() - 1);
					boolean isLastSign = false;
					// When the unmasked length equals the previous one, trailing separators are
					// trimmed, and if any were, one more character is dropped after the loop.
					while ( isASign(last) && str.length() == old.length() ) {
						maskedTextResult = maskedTextResult.substring(0, maskedTextResult.length() - 1);
						isLastSign = true;
						if ( maskedTextResult.length() == 0 ) {
							break;
						}
						last = maskedTextResult.charAt(maskedTextResult.length() - 1);
					}
					if ( maskedTextResult.length() > 0 && isLastSign ) {
						maskedTextResult = maskedTextResult.substring(0, maskedTextResult.length() - 1);
					}
				}
				// The flag must be set before setText so that the re-entrant callback takes the
				// early return.
				isUpdating = true;
				ediTxt.setText(maskedTextResult);
				ediTxt.setSelection(maskedTextResult.length());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			public void afterTextChanged(Editable s) {}

		};
	}
}
