package cn.velbelia.lib;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose setLetterSpacing puts a gap of spacing times a space's width between the
 * letters of its text.
 */
public class SpacingTextView extends TextView {

	public SpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setLetterSpacing(float spacing) {
		CharSequence text = getText();
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < text.length(); i++) {
			builder.append(text.charAt(i));
			if (i + 1 < text.length()) {
				builder.append('\u00A0');
				builder.setSpan(new ScaleXSpan(spacing), builder.length() - 1, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(builder, BufferType.SPANNABLE);
	}
}
