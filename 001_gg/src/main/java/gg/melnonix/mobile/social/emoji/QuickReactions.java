package gg.melnonix.mobile.social.emoji;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The row of quick reactions: the user's own reactions first, then the
 * defaults, without duplicates.
 */
public final class QuickReactions {
	private QuickReactions() {}

	/** The default width of the row. */
	public static final int COUNT = 6;

	private static String text(int... codepoints) {return new String(codepoints, 0, codepoints.length);}

	/** The row before the user has reacted with anything: thumbs up, red heart,
	 tears of joy, loudly crying, fire and open mouth. */
	public static final List<String> DEFAULTS = Collections.unmodifiableList(Arrays.asList(
		text(0x1F44D),
		text(0x2764, 0xFE0F),
		text(0x1F602),
		text(0x1F62D),
		text(0x1F525),
		text(0x1F62E)
	));

	private static String withoutVs16(String emoji) {
		if (emoji.indexOf(0xFE0F) < 0) return emoji;
		StringBuilder out = new StringBuilder(emoji.length());
		for (int i = 0; i < emoji.length(); i++) {
			char c = emoji.charAt(i);
			// VS16 lies in the Basic Multilingual Plane, so comparing single chars is enough.
			if (c != '\uFE0F') out.append(c);
		}
		return out.toString();
	}

	/** Whether two emoji are the same once VS16 selectors are ignored. */
	public static boolean sameEmoji(String a, String b) {
		return withoutVs16(a).equals(withoutVs16(b));
	}

	/** Whether the emoji starts with the middle finger, which is never offered. */
	public static boolean isRefused(String emoji) {
		// The count check keeps an empty string from reaching codePointAt(0), which would throw.
		return emoji.codePointCount(0, emoji.length()) > 0 && emoji.codePointAt(0) == 0x1F595;
	}

	public static List<String> of(List<String> mine) {
		return of(mine, null, COUNT);
	}

	/** The row, given the emoji this account has reacted with.

	 @param mine the emoji this account has reacted with, in order
	 @param data the catalogue giving canonical forms, or null */
	public static List<String> of(List<String> mine, EmojiData data) {
		return of(mine, data, COUNT);
	}

	public static List<String> of(List<String> mine, EmojiData data, int width) {
		List<String> candidates = new ArrayList<>(mine.size() + DEFAULTS.size());
		for (String emoji : mine) {
			if (emoji != null && !emoji.isEmpty()) {
				// Use the catalogue's canonical form where there is one.
				String toned = data == null ? null : data.canonical(emoji);
				candidates.add(toned != null ? toned : emoji);
			}
		}
		candidates.addAll(DEFAULTS);

		// A negative width makes this constructor throw; a width of 0 gives an empty row.
		List<String> out = new ArrayList<>(width);
		for (String emoji : candidates) {
			if (out.size() >= width) break;

			boolean seen = false;
			// Comparing without VS16 lets a plain heart and a VS16 heart count once; the earlier
			// entry, so the user's own form, is the one kept.
			for (String kept : out) seen |= sameEmoji(kept, emoji);
			// A refused emoji is skipped without taking a slot, so the defaults fill in behind it.
			if (!seen && !isRefused(emoji)) out.add(emoji);
		}

		return Collections.unmodifiableList(out);
	}
}
