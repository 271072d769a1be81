/*
 * Runs a sign-in and registration form with a name field, a password field and, in registration
 * mode, a confirmation field, all drawn and hit-tested from one shared layout. Keystrokes and
 * clicks move `focus` and edit the field it points to. Each focus change goes through `keyboard`,
 * which reports the focused field's rectangle to VeilMobileGame. `submit` validates the input,
 * then hands a copy of the password to a background thread that calls VeilTransport. That thread
 * reports back only through the volatile fields, and `f` acts once `canonical` is set.
 */
package unnamed;

import java.util.Arrays;

import org.lwjgl.input.Keyboard;

public final class GuiVeilLogin extends da {
	private String name = VeilMobileGame.savedName();
	/**
	 * Passwords live in fixed 64-char buffers rather than Strings, with `length` and
	 * `repeatLength` counting the used prefix; slots are zeroed on backspace, so Arrays.equals
	 * over both whole buffers compares the typed text plus trailing zeros.
	 */
	private final char[] password = new char[64];
	private final char[] confirmation = new char[64];
	private int length;
	private int repeatLength;
	/**
	 * Field index: 0 is the name, 1 the password, 2 the confirmation, which exists only while
	 * `register` is true.
	 */
	private int focus;
	private int left;
	private int top;
	private int width;
	private boolean register;
	/**
	 * These four fields are volatile because the sign-in thread writes them while the UI thread
	 * reads them on every draw.
	 */
	private volatile boolean busy;
	private volatile String notice =
			"\u041d\u0430\u0436\u043c\u0438 \u043d\u0430 \u043f\u043e\u043b\u0435 \u0438 \u0432\u0432\u0435\u0434\u0438 " +
			"\u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u041f\u0435\u043b\u0435\u043d\u044b.";
	private volatile String canonical;
	private volatile boolean warning;

	public GuiVeilLogin() {
		String savedPassword = VeilMobileGame.savedPassword();
		// A saved password is loaded only if it is 12 to 64 characters long, the same range
		// `submit` enforces and the buffer holds; otherwise the field starts empty.
		if (savedPassword.length() >= 12 && savedPassword.length() <= 64) {
			savedPassword.getChars(0, savedPassword.length(), password, 0);
			length = savedPassword.length();
		}
	}

	private void warn(String message) {
		warning = true;
		notice = message;
	}

	@Override
	public void b() {
		Keyboard.enableRepeatEvents(true);
		e.clear();
		// Example: with c = 320 the form is 296 wide at left 12; with d = 240, top = max(4, 8) =
		// 8.
		width = Math.min(300, super.c - 24);
		left = (super.c - width) / 2;
		top = Math.max(4, (d - 224) / 2);
		e.add(new ke(0, left, top + 173, width, 22, "\u0412\u043e\u0439\u0442\u0438"));
		e.add(new ke(1, left, top + 198, width - 70, 20, "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f"));
		e.add(new ke(2, left + width - 66, top + 198, 66, 20, "\u0412\u044b\u0445\u043e\u0434"));
	}

	@Override
	public void h() {
		keyboard(false);
		Arrays.fill(password, (char)0);
		Arrays.fill(confirmation, (char)0);
		repeatLength = 0;
		length = 0;
		Keyboard.enableRepeatEvents(false);
	}

	@Override
	public void f() {
		if (canonical != null) {
			b.k = new gr(canonical, "-");
			b.a(new ArtworkMainMenu());
		}
	}

	@Override
	public void a(int mouseX, int mouseY, float timer) {
		a(0, 0, super.c, d, 0xff0c1d16);
		a(g, "Minecraft The Veil", super.c / 2, top + 3, 0xe5e8d8);
		field("\u041d\u0438\u043a", name, 0, top + 23);
		field("\u041f\u0430\u0440\u043e\u043b\u044c", mask(length), 1, top + 60);
		if (register) {
			field("\u041f\u043e\u0432\u0442\u043e\u0440\u0438 \u043f\u0430\u0440\u043e\u043b\u044c", mask(repeatLength), 2, top + 97);
		}

		// Wraps the notice greedily by shrinking each line until it fits `width`; lines start at
		// top+139 and stop below top+170, so at most four lines show, and a single character wider
		// than the form ends the loop.
		String text = notice;
		int y = top + 139;
		while (!text.isEmpty() && y < top + 170) {
			int cut = text.length();
			while (cut > 0 && g.a(text.substring(0, cut)) > width) {
				cut--;
			}
			if (cut == 0) {
				break;
			}
			b(g, text.substring(0, cut), left, y, warning ? 0xff5555 : 0xc3d0b7);
			text = text.substring(cut);
			y += 10;
		}

		((ke)e.get(0)).e = busy ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f\u2026" :
				register ? "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" : "\u0412\u043e\u0439\u0442\u0438";
		((ke)e.get(1)).e = register ?
				"\u0423\u0436\u0435 \u0435\u0441\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442" : "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f";
		for (Object button : e) {
			((ke)button).g = !busy;
		}
		super.a(mouseX, mouseY, timer);
	}

	private void field(String label, String value, int current, int y) {
		b(g, label, left, y, 0x9fb3a4);
		a(left, y + 11, left + width, y + 33, current == focus ? 0xff46634c : 0xff243b2c);
		// Drops leading characters until the text fits, so the end where typing happens stays
		// visible.
		while (g.a(value) > width - 12 && !value.isEmpty()) {
			value = value.substring(1);
		}
		b(g, value + (current == focus && !busy ? "_" : ""), left + 6, y + 18, 0xe5e8d8);
	}

	private static String mask(int length) {
		char[] dots = new char[length];
		Arrays.fill(dots, '*');
		return new String(dots);
	}

	@Override
	protected void a(int x, int y, int button) {
		if (busy) {
			return;
		}
		// Field boxes are drawn at y+11 to y+33 with y = top+23+37*field, which gives exactly this
		// band, top+34+37*field up to top+56+37*field.
		if (button == 0 && x >= left && x < left + width) {
			for (int field = 0; field < (register ? 3 : 2); field++) {
				if (y >= top + 34 + field * 37 && y < top + 56 + field * 37) {
					focus = field;
					keyboard(true);
					return;
				}
			}
		}
		super.a(x, y, button);
	}

	@Override
	protected void a(ke pressed) {
		if (busy) {
			return;
		}
		if (pressed.f == 0) {
			submit();
		}
		if (pressed.f == 1) {
			keyboard(false);
			register = !register;
			focus = 0;
			Arrays.fill(confirmation, (char)0);
			repeatLength = 0;
			notice = "";
		}
		if (pressed.f == 2) {
			b.f();
		}
	}

	@Override
	protected void a(char character, int code) {
		if (busy) {
			return;
		}
		if (code == Keyboard.KEY_TAB) {
			// Tab cycles through two fields when signing in and three when registering.
			focus = (focus + 1) % (register ? 3 : 2);
			keyboard(true);
			return;
		}
		if (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_NUMPADENTER) {
			// Enter moves to the next field only from a valid name or, when registering, from a
			// password of at least 12 characters; otherwise it submits, which reports whatever is
			// still invalid.
			if ((focus == 0 && name.matches("[A-Za-z0-9_]{3,16}")) || (register && focus == 1 && length >= 12)) {
				focus++;
				keyboard(true);
			} else {
				submit();
			}
			return;
		}
		if (code == Keyboard.KEY_ESCAPE) {
			return;
		}
		if (code == Keyboard.KEY_BACK) {
			if (focus == 0 && !name.isEmpty()) {
				name = name.substring(0, name.length() - 1);
			}
			if (focus == 1 && length > 0) {
				password[--length] = 0;
			}
			if (focus == 2 && repeatLength > 0) {
				confirmation[--repeatLength] = 0;
			}
			return;
		}
		// Only the name is limited to letters, digits and underscore; password fields accept any
		// non-control character.
		if (Character.isISOControl(character) || character == 0) {
			return;
		}
		if (focus == 0 && name.length() < 16 && String.valueOf(character).matches("[A-Za-z0-9_]")) {
			name += character;
		}
		if (focus == 1 && length < 64) {
			password[length++] = character;
		}
		if (focus == 2 && repeatLength < 64) {
			confirmation[repeatLength++] = character;
		}
	}

	private void keyboard(boolean open) {
		// The flags passed are whether focus is off the name field and whether another field
		// follows it, plus the rectangle of the focused field's hit area.
		VeilMobileGame.keyboard(open, focus != 0, focus < (register ? 2 : 1), left,
				top + 34 + focus * 37, width, 30, super.c, d);
	}

	private void submit() {
		// Checks run in order name, password length, then confirmation; the first failure sets a
		// warning, moves focus to that field and stops.
		if (!name.matches("[A-Za-z0-9_]{3,16}")) {
			warn("\u041d\u0438\u043a: 3\u201316 \u043b\u0430\u0442\u0438\u043d\u0441\u043a\u0438\u0445 " +
					"\u0431\u0443\u043a\u0432, \u0446\u0438\u0444\u0440 \u0438\u043b\u0438 _.");
			focus = 0;
			keyboard(true);
			return;
		}
		if (length < 12) {
			warn("\u041f\u0430\u0440\u043e\u043b\u044c: \u043e\u0442 12 \u0434\u043e 64 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432.");
			focus = 1;
			keyboard(true);
			return;
		}
		if (register && (length != repeatLength || !Arrays.equals(password, confirmation))) {
			warn("\u041f\u0430\u0440\u043e\u043b\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442.");
			focus = 2;
			keyboard(true);
			return;
		}

		// Name, mode and a trimmed password copy are captured first, so edits made on the UI
		// thread cannot change the request in flight; the copy is zeroed in finally, whether the
		// call succeeds or fails.
		final char[] secret = Arrays.copyOf(password, length);
		final String requestedName = name;
		final boolean creating = register;
		keyboard(false);
		busy = true;
		warning = false;
		notice = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443\u2026";
		new Thread(() -> {
			try {
				String account = VeilTransport.check(requestedName, secret, creating);
				VeilMobileGame.saveAccount(account, secret);
				VeilTransport.credentials(account, secret);
				canonical = account;
			} catch (Exception e) {
				// Only failure clears `busy`, so input stays locked after success while `f` picks
				// up `canonical`.
				warn(VeilTransport.failureMessage(e));
				busy = false;
			} finally {
				Arrays.fill(secret, (char)0);
			}
		}, "Veil mobile sign-in").start();
	}
}
