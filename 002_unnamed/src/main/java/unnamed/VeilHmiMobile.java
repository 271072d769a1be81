package unnamed;

/**
 * On mobile, a first tap with button 0 only arms the item; a second tap on the
 * same item and damage within 550 ms opens its recipe. Other buttons, and all
 * clicks when not on mobile, open the recipe immediately.
 */
public final class VeilHmiMobile {
    private static int lastItem = -1;
    private static int lastDamage = -1;
    private static long lastTap;

    private VeilHmiMobile() {}

    public static void pushRecipe(da parent,
                                  iz item,
                                  boolean showUsage,
                                  int button) {
        if (!Boolean.getBoolean("veil.mobile")) {
            mod_HowManyItems.pushRecipe(parent, item, showUsage);
            return;
        }
        if (button != 0) {
            clear();
            mod_HowManyItems.pushRecipe(parent, item, showUsage);
            return;
        }
        long now = System.currentTimeMillis();
        int id = item == null ? 0 : item.c;
        int damage = item == null ? 0 : item.i();
        boolean accepted = item != null
                && id == lastItem
                && damage == lastDamage
                && now - lastTap <= 550;
        if (accepted) {
            clear();
            mod_HowManyItems.pushRecipe(parent, item, showUsage);
            return;
        }
        lastItem = id;
        lastDamage = damage;
        lastTap = now;
    }

    private static void clear() {
        lastItem = -1;
        lastDamage = -1;
        lastTap = 0;
    }
}
