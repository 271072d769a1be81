package unnamed;

/** Stand-in: the in-game menu (pause screen); the patched screen lets the tab client show the player's ping and the server's TPS on it. */
public class oz extends da {
    public void a(int mouseX, int mouseY, float partialTicks) {
        i();
        super.a(mouseX, mouseY, partialTicks);
        PatchHooks.call("VeilTabClient", "renderPause", b, c, d);
    }
}
