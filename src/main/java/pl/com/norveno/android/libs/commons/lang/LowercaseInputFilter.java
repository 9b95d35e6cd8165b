/*
 * Lower-cases each inserted text range with the default locale, keeping its spans where the length
 * is unchanged.
 */
package pl.com.norveno.android.libs.commons.lang;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Turns typed text into lower case.
 */
public class LowercaseInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence part = source.subSequence(start, end);
		String lower = part.toString().toLowerCase(Locale.getDefault());
		// Returning null lets InputFilter accept the input as typed.
		if (lower.equals(part.toString())) {
			return null;
		}
		// Spans are copied only when lower-casing kept the length, because their offsets are
		// reused one for one.
		if (source instanceof Spanned && lower.length() == part.length()) {
			SpannableString spannable = new SpannableString(lower);
			TextUtils.copySpansFrom((Spanned) source, start, end, null, spannable, 0);
			return spannable;
		}
		return lower;
	}
}
