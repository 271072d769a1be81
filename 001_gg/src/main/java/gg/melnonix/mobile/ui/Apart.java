package gg.melnonix.mobile.ui;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

/**
 * Joins two texts into one line, separated by {@link #GAP}, each part optionally tinted with a
 * colour resource.
 */
public final class Apart
{
	/** U+2002, an en space. */
	public static final String GAP = String.valueOf((char) 0x2002);

	/** No colour: the text keeps its own colour. */
	public static final int OWN = 0;

	private Apart() {}

	/** The label in its own colour, the value in {@code color}. */
	public static CharSequence of(Context context, CharSequence label, CharSequence value, int color)
	{
		return of(context, label, OWN, value, color);
	}

	public static CharSequence of(Context context, CharSequence label, int labelColor, CharSequence value, int valueColor)
	{
		// The gap is never tinted and is added even when either part is empty.
		SpannableStringBuilder b = new SpannableStringBuilder();
		tone(context, b, label, labelColor);
		b.append(GAP);
		tone(context, b, value, valueColor);
		return b;
	}

	/** Appends {@code s} to {@code b}, tinted with the colour resource {@code color} unless it is {@link #OWN}. */
	public static void tone(Context context, SpannableStringBuilder b, CharSequence s, int color)
	{
		int start = b.length();
		b.append(s);
		// Skipping empty text matters: setSpan throws for a zero-length SPAN_EXCLUSIVE_EXCLUSIVE
		// span.
		if (color != OWN && b.length() > start) {
			// EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the gap or the value, out of
			// this colour.
			b.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
