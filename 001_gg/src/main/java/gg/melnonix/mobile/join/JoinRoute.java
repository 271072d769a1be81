/*
 * Picks the route for a Play press: no pack gives vanilla when allowed, else as-is when vanilla is
 * possible, else needs content; a dropped pack goes as-is; any other choice uses the pack.
 */
package gg.melnonix.mobile.join;

import gg.melnonix.mobile.content.PackChoice;

/**
 * Which way a Play press goes, decided without the worker.
 */
public final class JoinRoute {
    
    public enum Kind { PACK, AS_IS, VANILLA, NEEDS_CONTENT }

    private JoinRoute() {}


    public static Kind of(final boolean vanillaAllowed, final PackChoice.Kind packKind, final boolean vanillaCapable) {
        switch (packKind) {
            case NONE:
                if (vanillaAllowed) return Kind.VANILLA;
                return vanillaCapable ? Kind.AS_IS : Kind.NEEDS_CONTENT;
            case DROPPED:
                return Kind.AS_IS;
            default:
                return Kind.PACK;
        }
    }

}
