/*
 * Maps a control's slug to the drawable that takes the place of its text label, or to 0 when there
 * is no icon, so a caller can choose between drawing an icon and drawing words.
 */
package gg.melnonix.mobile.controls;

import gg.melnonix.mobile.R;

/**
 * The icons that can stand in for a control's label, keyed by slug.
 */
final class ControlGlyphs {

    /**
     * The private constructor keeps the class from being instantiated outside itself; the lookup
     * is reached only through the static method.
     */
    private ControlGlyphs() {
    }


    /** A drawable resource, or 0 when the slug has no glyph. */
    static int drawable(String slug) {
        // A null slug is answered before the switch, because switching on a null String throws a
        // NullPointerException.
        if (slug == null) return 0;
        // Matching is exact and case-sensitive: "Menu" or " menu" falls through to the default and
        // yields 0, just as an unknown slug does.
        switch (slug) {
            case "menu": return R.drawable.projects_ctl_menu;
            case "keyboard": return R.drawable.projects_ctl_keyboard;
            case "inventory": return R.drawable.projects_ctl_inventory;
            case "drop": return R.drawable.projects_ctl_drop;
            case "swap": return R.drawable.projects_ctl_swap;
            case "chat": return R.drawable.projects_ctl_chat;
            case "talk": return R.drawable.projects_ctl_talk;
            case "mic": return R.drawable.projects_ctl_mic;
            case "players": return R.drawable.projects_ctl_players;
            case "back": return R.drawable.projects_ctl_back;
            case "pause": return R.drawable.projects_ctl_pause;
            case "sneak": return R.drawable.projects_ctl_sneak;
            case "zoom": return R.drawable.projects_ctl_zoom;
            case "map": return R.drawable.projects_ctl_map;
            case "mods": return R.drawable.projects_ctl_mods;
            case "attack": return R.drawable.projects_ctl_attack;
            case "pick": return R.drawable.projects_ctl_pick;
            case "use": return R.drawable.projects_ctl_use;
            case "jump": return R.drawable.projects_ctl_jump;
            case "sprint": return R.drawable.projects_ctl_sprint;
            case "debug": return R.drawable.projects_ctl_debug;
            case "bright": return R.drawable.projects_ctl_bright;
            case "waypoint": return R.drawable.projects_ctl_waypoint;
            case "mouse": return R.drawable.projects_ctl_mouse;
            case "hide": return R.drawable.projects_ctl_hide;
            case "show": return R.drawable.projects_ctl_show;
            case "shift": return R.drawable.projects_ctl_shift;
            case "leftclick": return R.drawable.projects_ctl_leftclick;
            case "rightclick": return R.drawable.projects_ctl_rightclick;
            case "hud": return R.drawable.projects_ctl_hud;
            case "view": return R.drawable.projects_ctl_view;
            case "more": return R.drawable.projects_ctl_more;
            case "close": return R.drawable.projects_ctl_close;
            // Android never issues 0 as a resource id, so a caller can compare the result with 0
            // to decide whether to fall back to a text label.
            default: return 0;
        }
    }
}
