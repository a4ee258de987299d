package ak.im.module;

import im.utils.AkeyChatUtils;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a field to maxLength characters. Input beyond the limit is cut off, and the hint that
 * tells the limit shows as a toast (getHint; lastInputCut tells when it applies).
 */
public class AKTextLengthInputFilter implements InputFilter {
	private final int maxLength;
	private final String hint;
	private boolean lastInputCut;

	public AKTextLengthInputFilter(int maxLength, String hint) {
		this.maxLength = maxLength;
		this.hint = hint;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int keep = maxLength - (dest.length() - (dend - dstart));
		if (keep >= end - start) {
			lastInputCut = false;
			return null;
		}
		lastInputCut = true;
		AkeyChatUtils.showToast(hint);
		if (keep <= 0) return "";
		return source.subSequence(start, start + keep);
	}

	public String getHint() { return hint; }
	public boolean isLastInputCut() { return lastInputCut; }
	public int getMaxLength() { return maxLength; }
}
