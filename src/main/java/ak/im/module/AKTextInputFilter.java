package ak.im.module;

import android.text.InputFilter;
import android.text.Spanned;

/** Input filters that keep only the characters a field accepts and drop the others. */
public class AKTextInputFilter implements InputFilter {
	private final String allowedPattern;

	private AKTextInputFilter(String allowedPattern) {
		this.allowedPattern = allowedPattern;
	}

	/** Digits only. */
	public static InputFilter numberFilter() {
		return new AKTextInputFilter("[0-9]");
	}

	/** Chinese characters only. */
	public static InputFilter chineseWordFilter() {
		return new AKTextInputFilter("[\\u4e00-\\u9fa5]");
	}

	/** Identity card numbers: digits and the check letter X. */
	public static InputFilter idNumberFilter() {
		return new AKTextInputFilter("[0-9xX]");
	}

	/** Digits and Latin letters. */
	public static InputFilter numberAlphaBetFilter() {
		return new AKTextInputFilter("[0-9a-zA-Z]");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		boolean changed = false;
		for (int i = start; i < end; i++) {
			String c = String.valueOf(source.charAt(i));
			if (c.matches(allowedPattern)) kept.append(c);
			else changed = true;
		}
		return changed ? kept.toString() : null;
	}
}
