package gg.melnonix.mobile.social.emoji;

import java.util.List;

/** Skin tones for emoji.
 *
 * A tone is "unset" (0) or one of the five Fitzpatrick tones (1 to 5).
 */
public final class EmojiTone {

	/** No tone: the emoji as it is. */
	public static final int DEFAULT = 0;

	/** Number of tone values, {@link #DEFAULT} included. */
	public static final int COUNT = 6;

	/** U+270B RAISED HAND. */
	private static final int HAND = 0x270B;

	private EmojiTone() {}

	/** The skin tone modifier (U+1F3FB SKIN TONE LIGHT to U+1F3FF SKIN TONE DARK).
	 *
	 * @param tone one of the five tones, 1 to 5 */
	public static int modifier(int tone) {
		if (tone < 1 || tone >= COUNT) throw new IllegalArgumentException("No skin tone " + tone);
		// Tone 1 gives U+1F3FB and tone 5 gives U+1F3FF; the range check above keeps the result
		// inside those five modifiers.
		return 0x1F3FB + tone - 1;
	}

	/** The emoji with the given skin tone. Without a tone, or for an emoji
	 * that takes none, this is the emoji itself.
	 */
	public static String withTone(EmojiData.Entry entry, int tone, EmojiData data) {
		// The tone is checked before the emoji, so an out-of-range tone throws even for an emoji
		// that takes none.
		if (!isSkinTone(tone)) throw new IllegalArgumentException("No skin tone " + tone);
		if (tone == DEFAULT || !entry.hasTones()) return entry.emoji;

		// Emoji whose toned forms are written out use those.
		List<String> written = entry.writtenTones();
		// Written forms are listed from tone 1, so tone 3 reads index 2; a list shorter than the
		// tone falls back to the untoned emoji.
		if (written != null) return tone - 1 < written.size() ? written.get(tone - 1) : entry.emoji;

		int modifier = modifier(tone);
		String emoji = entry.emoji;
		// Room for two modifiers, each a surrogate pair; with more bases the builder simply grows.
		StringBuilder out = new StringBuilder(emoji.length() + 4);
		for (int i = 0; i < emoji.length(); ) {
			int c = emoji.codePointAt(i);
			i += Character.charCount(c);
			out.appendCodePoint(c);
			if (!data.isToneBase(c)) continue;

			// Every tone base gets the same modifier, so a sequence with several people is toned
			// alike throughout.
			out.appendCodePoint(modifier);
			// The modifier takes the place of a VS16 following the base.
			if (i < emoji.length() && emoji.codePointAt(i) == 0xFE0F) i++;
		}
		return out.toString();
	}

	/** The raised hand with the given tone, or without one for {@link #DEFAULT}.
	 *
	 * @param tone one of the five tones, 1 to 5, or {@link #DEFAULT} */
	public static String hand(int tone) {
		if (!isSkinTone(tone)) throw new IllegalArgumentException("No skin tone " + tone);

		StringBuilder out = new StringBuilder().appendCodePoint(HAND);
		if (tone != DEFAULT) out.appendCodePoint(modifier(tone));
		return out.toString();
	}

	/** An emoji with its skin tone modifiers and VS16 selectors taken out.
	 *
	 * A string with neither comes back as it went in. */
	public static String bareEmoji(String emoji) {
		int length = emoji.length();
		StringBuilder out = null;
		// Copying starts at the first code point to drop, so most strings are returned untouched.
		for (int i = 0; i < length; ) {
			int c = emoji.codePointAt(i);
			i += Character.charCount(c);
			boolean tone = c == 0xFE0F || EmojiChars.isModifier(c);

			if (tone && out == null) out = new StringBuilder(emoji.substring(0, i - Character.charCount(c)));
			else if (!tone && out != null) out.appendCodePoint(c);
		}
		return out == null ? emoji : out.toString();
	}

	/** The skin tone in an emoji, or {@link #DEFAULT} if it has none. */
	public static int toneOf(String emoji) {
		for (int i = 0; i < emoji.length(); ) {
			int c = emoji.codePointAt(i);
			i += Character.charCount(c);
			// Only the first modifier counts; U+1F3FD gives tone 3.
			if (EmojiChars.isModifier(c)) return c - 0x1F3FB + 1;
		}
		return DEFAULT;
	}

	/** Whether this is {@link #DEFAULT} or one of the five tones. */
	public static boolean isSkinTone(int tone) {
		return tone >= DEFAULT && tone < COUNT;
	}
}
