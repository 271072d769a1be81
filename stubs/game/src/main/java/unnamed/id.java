package unnamed;

/**
 * Stand-in: a container screen: panel size a x i, open container. Each frame it draws its slots
 * (the patched screen lets the mod draw a compass), the hovered item's name, the mod's seal
 * lines over it, then the recipe viewer's item panel.
 */
public class id extends da {
    public int a = 176, i = 166;
    public dw j;
    /** The item renderer of container screens. */
    public static final bb l = new bb();

    public void a(int mouseX, int mouseY, float partialTicks) {
        super.a(mouseX, mouseY, partialTicks);
        if (j == null) return;
        // the slots of the player's own inventory belong to the player
        sn owner = b.h instanceof dc && j == ((dc) b.h).d ? b.h : null;
        for (int slot = 0; slot < j.e.size(); slot++) {
            iz stack = j.b(slot).a();
            int x = (c - a) / 2 + 8 + slot % 9 * 18, y = (d - i) / 2 + 18 + slot / 9 * 18;
            if (!PatchHooks.run("VeilCompass", "slot", l, g, b.p, stack, x, y, owner, this)) l.a(g, b.p, stack, x, y);
            l.b(g, b.p, stack, x, y);
        }
        iz hovered = hovered(mouseX, mouseY);
        if (hovered != null && b.h.c.i() == null) b(g, nh.a().b(hovered.l()), mouseX + 12, mouseY - 12, 0xFFFFFF);
        PatchHooks.call("VeilRitualTooltip", "overlay", this, mouseX, mouseY);
        mod_HowManyItems.itemPanel(this);
    }

    /**
     * A click on a slot: in the recipe viewer an item shows its own recipes (right button: its
     * uses), through the mod's touch filter; elsewhere the player controller clicks the window.
     */
    protected void a(int x, int y, int button) {
        super.a(x, y, button);
        iz stack = hovered(x, y);
        if (j instanceof hmi.ContainerRecipeViewer) {
            if (stack != null && PatchHooks.has("VeilHmiMobile")) PatchHooks.call("VeilHmiMobile", "pushRecipe", this, stack, button == 1, button);
            else if (stack != null) mod_HowManyItems.pushRecipe(this, stack, button == 1);
        } else if (j != null && b.h != null && slot(x, y) >= 0) {
            b.c.a(j.f, slot(x, y), button, false, b.h);
        }
    }

    private int slot(int x, int y) {
        int column = (x - (c - a) / 2 - 8) / 18, row = (y - (d - i) / 2 - 18) / 18;
        int slot = row * 9 + column;
        return column < 0 || column >= 9 || row < 0 || slot >= j.e.size() ? -1 : slot;
    }

    /** The stack under a point: slots are laid out in rows of 9, 18 pixels apart, from (8, 18). */
    public iz hovered(int x, int y) {
        return j == null || slot(x, y) < 0 ? null : j.b(slot(x, y)).a();
    }
}
