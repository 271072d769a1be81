/*
 * Represents one immutable console line for an account, with sequence number, time, kind, plain
 * text, styled spans, sender and a mention flag.
 */
package gg.melnonix.mobile.afk.api;

import java.util.Collections;
import java.util.List;

/**
 * One line of an account's console.
 */
public final class AfkLine {

	/**
	 * The style flags are distinct powers of two, so BOLD | UNDERLINED is 5, and each flag can be
	 * tested with a bitwise AND.
	 */
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int UNDERLINED = 4;
	public static final int STRIKETHROUGH = 8;
	public static final int OBFUSCATED = 16;

	public static final int NO_COLOR = -1;

	public enum Kind {
		CHAT, PRIVATE, SYSTEM,
		OWN,
		NOTICE
	}

	/** A styled run of {@link #text}. */
	public static final class Span {
		/**
		 * These are offsets into the enclosing line's text, and the constructor does not check
		 * them against its length.
		 */
		public final int start;
		public final int end;
		/** ARGB, or {@link #NO_COLOR}. */
		public final int color;
		public final int style;

		public Span(int start, int end, int color, int style) {
			this.start = start;
			this.end = end;
			this.color = color;
			this.style = style;
		}
	}

	public final String accountId;
	public final long seq;
	public final long time;
	public final Kind kind;

	/** Never null. */
	public final String text;
	public final List<Span> spans;

	public final String sender;
	public final boolean mentioned;

	public AfkLine(String accountId, long seq, long time, Kind kind, String text, List<Span> spans, String sender,
		boolean mentioned) {
		this.accountId = accountId;
		this.seq = seq;
		this.time = time;
		// A null kind falls back to SYSTEM.
		this.kind = kind == null ? Kind.SYSTEM : kind;
		this.text = text == null ? "" : text;
		// The spans are wrapped in a read-only view rather than copied, so a null list becomes
		// empty.
		this.spans = spans == null ? Collections.<Span>emptyList() : Collections.unmodifiableList(spans);
		this.sender = sender;
		this.mentioned = mentioned;
	}

	@Override
	public String toString() {
		return kind + ": " + text;
	}
}
