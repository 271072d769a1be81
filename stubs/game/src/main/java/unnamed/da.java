package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: a game screen (game b, scaled size c x d, buttons e, font g). The game calls a(game,
 * w, h) when it opens, the input handlers for each key and mouse event, f() each tick, a(x, y, t)
 * each frame and h() when it closes.
 */
public class da extends ub {
    public Minecraft b;
    public int c, d;
    public List e = new ArrayList();
    public sj g;
    private ke pressed;

    public void a(Minecraft game, int width, int height) {
        this.b = game;
        this.g = game.q;
        this.c = width;
        this.d = height;
        this.e.clear();
        b();
    }

    /** Draws the buttons. */
    public void a(int mouseX, int mouseY, float partialTicks) {
        for (Object button : e) ((ke) button).a(b, mouseX, mouseY);
    }

    /** A typed key: Escape closes the screen. */
    protected void a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) b.a((da) null);
    }

    /** A mouse press: a pressed button clicks and acts. */
    protected void a(int x, int y, int button) {
        if (button != 0) return;
        for (int i = 0; i < e.size(); i++) {
            ke candidate = (ke) e.get(i);
            if (candidate.c(b, x, y)) {
                pressed = candidate;
                b.B.a("random.click", 1.0F, 1.0F);
                a(candidate);
            }
        }
    }

    /** A mouse move or release. */
    protected void b(int x, int y, int button) {
        if (pressed != null && button == 0) pressed = null;
    }

    protected void a(ke button) {}

    /** Opened. */
    public void b() {}

    /** Ticked. */
    public void f() {}

    /** Closed. */
    public void h() {}

    /** Pauses the game in single player. */
    public boolean c() {
        return true;
    }

    /** Screen background. */
    public void i() {
        a(0, 0, c, d, 0xC0101010, 0xD0101010);
    }

    /** Mouse events in screen coordinates. */
    public void d() {
        int x = Mouse.getEventX() * c / b.d, y = d - Mouse.getEventY() * d / b.e - 1;
        if (Mouse.getEventButtonState()) a(x, y, Mouse.getEventButton());
        else b(x, y, Mouse.getEventButton());
    }

    /** Keyboard events. */
    public void e() {
        if (Keyboard.getEventKeyState()) a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }
}
