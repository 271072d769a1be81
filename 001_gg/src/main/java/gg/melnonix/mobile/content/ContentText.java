package gg.melnonix.mobile.content;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Whitespace and control-character rules for text taken from content. Trimming
 * covers Unicode whitespace such as non-breaking, ideographic and line/paragraph
 * separators, which {@code String.trim()} leaves in place. Lengths count code points.
 */
public final class ContentText {

	private ContentText() {
	}

	/**
	 * Strips whitespace as defined by {@link #isWhitespace} at the start and end.
	 * Interior whitespace is kept. Returns an empty string for null.
	 */
	public static String trim(String value) {
		if (value == null) {
			return "";
		}

		int start = 0;
		int end = value.length();
		while (start < end) {
			int cp = value.codePointAt(start);
			if (!isWhitespace(cp)) {
				break;
			}

			// Stepping by charCount keeps a surrogate pair together, so a supplementary character
			// is never split.
			start += Character.charCount(cp);
		}

		// The bound stops at start, so an all-whitespace string ends with start == end and yields
		// "".
		while (end > start) {
			int cp = value.codePointBefore(end);
			if (!isWhitespace(cp)) {
				break;
			}

			end -= Character.charCount(cp);
		}

		return value.substring(start, end);
	}

	/** Whether the value is null, empty, or only whitespace. */
	public static boolean isBlank(String value) {
		return trim(value).isEmpty();
	}

	/** Whether the value exceeds {@code limit} Unicode code points. */
	public static boolean longerThan(String value, int limit) {
		// Null is never longer. A surrogate pair counts once, so an emoji of two chars counts as
		// one.
		return value != null && value.codePointCount(0, value.length()) > limit;
	}

	/**
	 * Ordering by Unicode code point. {@code String.compareTo} orders by UTF-16 code
	 * unit instead, which differs for characters above U+FFFF versus U+E000..U+FFFF.
	 */
	public static int compare(String a, String b) {
		int i = 0;
		int j = 0;

		while (i < a.length() && j < b.length()) {
			int ca = a.codePointAt(i);
			int cb = b.codePointAt(j);
			if (ca != cb) {
				return ca < cb ? -1 : 1;
			}

			i += Character.charCount(ca);
			j += Character.charCount(cb);
		}

		// When one string is a prefix of the other, the longer one sorts after it.
		boolean amore = i < a.length();
		boolean bmore = j < b.length();
		if (amore == bmore) {
			return 0;
		}

		return amore ? 1 : -1;
	}

	private static boolean containsWhitespace(String value) {
		int i = 0;
		while (i < value.length()) {
			int cp = value.codePointAt(i);
			if (isWhitespace(cp)) {
				return true;
			}

			i += Character.charCount(cp);
		}

		return false;
	}

	/**
	 * Whether {@code url} is acceptable as a link: untrimmed text and control
	 * characters are rejected; a {@code projects://} route needs a non-empty target
	 * without whitespace; otherwise it must be an {@code https} URI with a host and
	 * no user info.
	 */
	public static boolean isSafeLink(String url) {
		if (url == null || url.isEmpty() || !url.equals(trim(url))) {
			return false;
		}

		for (int i = 0; i < url.length();) {
			int cp = url.codePointAt(i);
			if (isControl(cp)) {
				return false;
			}

			i += Character.charCount(cp);
		}

		if (url.startsWith("projects://")) {
			String target = url.substring("projects://".length());
			return !target.isEmpty() && !containsWhitespace(target);
		}

		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String userInfo = uri.getRawUserInfo();
			// The scheme is compared ignoring case here. A URI without a server-based authority
			// has a null host and is refused.
			return "https".equalsIgnoreCase(scheme) && host != null && !host.isEmpty()
					&& (userInfo == null || userInfo.isEmpty());
		} catch (URISyntaxException ignored) {
			return false;
		}
	}

	/** Whether a link is safe and starts with {@code https://}; {@code projects://} routes are excluded. */
	public static boolean isHttpsLink(String url) {
		return isSafeLink(url) && url.startsWith("https://");
	}

	public static boolean isControl(int cp) {
		// Covers C0 (tab, CR and LF included), DEL and the C1 range.
		return cp <= 0x1F || (cp >= 0x7F && cp <= 0x9F);
	}

	public static boolean isWhitespace(int cp) {
		switch (cp) {
			case 0x9 : // horizontal tab
			case 0xA : // line feed
			case 0xB : // vertical tab
			case 0xC : // form feed
			case 0xD : // carriage return
			case 0x20 : // space
			case 0x85 : // next line
			case 0xA0 : // no-break space
			case 0x1680 : // ogham space mark
			case 0x2028 : // line separator
			case 0x2029 : // paragraph separator
			case 0x202F : // narrow no-break space
			case 0x205F : // medium mathematical space
			case 0x3000 : // ideographic space
				return true;
			default :
				// The range U+2000..U+200A ends before U+200B, so zero-width space is not treated
				// as whitespace.
				return cp >= 0x2000 && cp <= 0x200A;
		}
	}
}
