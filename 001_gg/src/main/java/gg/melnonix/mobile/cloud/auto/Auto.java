package gg.melnonix.mobile.cloud.auto;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudWords;

import java.text.NumberFormat;
import java.util.Locale;

/** Shaping for the auto panels: fishing and mining read as the same machine through these. */
public final class Auto {

    /** Side page about limited servers, per language. */
    public static final String LIMITED_PATH_TR = "/sinirli-sunucular";
    public static final String LIMITED_PATH_EN = "/en/limited-servers";

    /** Compass presets and the yaw each one aims at, index for index. */
    public static final String[] DIRS = {"north", "east", "south", "west"};
    /**
     * Yaw follows Minecraft's convention: south 0, west 90, north 180, east -90. Keep each entry
     * at the same index as its name in DIRS, and within AutoOp.YAW_MAX.
     */
    public static final int[] DIR_YAW = {180, -90, 0, 90};

    /** Pitch presets and the pitch each one aims at, index for index. */
    public static final String[] TILTS = {"up", "ahead", "down"};
    /**
     * Negative pitch looks up, as in Minecraft. Entries pair with TILTS by index and stay within
     * AutoOp.PITCH_MAX.
     */
    public static final int[] TILT_PITCH = {-45, 0, 45};

    private Auto() {}

    /** The two auto modes; anything that is not "fishing" reads as mining. */
    public static boolean fishing(String mode) {
        // Null and any unknown mode fall through to mining, so every per-mode choice below has
        // exactly two outcomes.
        return "fishing".equals(mode);
    }

    /** Has host access and this service is offered on the account. Drives whether the tab exists. */
    public static boolean shows(CloudModel.Account a, String mode) {
        // A null host hides the tab whatever the feature flags say.
        return a.host != null && a.features.autoPanel(mode);
    }

    public static int tab(String mode) {
        return fishing(mode) ? R.string.projects_auto_fishing_tab : R.string.projects_auto_mining_tab;
    }

    public static int name(String mode) {
        return fishing(mode) ? R.string.projects_auto_fishing_name : R.string.projects_auto_mining_name;
    }

    public static int line(String mode) {
        return fishing(mode) ? R.string.projects_auto_fishing_line : R.string.projects_auto_mining_line;
    }

    /** The machine's current state: doing, paused, or waiting, each with its reason. */
    public static String state(Context ctx, String mode, AutoFrames.State s) {
        // A missing reason is matched as empty, so it lands on each switch's default text;
        // switching on a null String would throw.
        String reason = s.reason == null ? "" : s.reason;
        switch (s.state) {
            case "paused":
                switch (reason) {
                    case "window": return ctx.getString(R.string.projects_auto_paused_window);
                    case "moved": return ctx.getString(R.string.projects_auto_paused_moved);
                    case "player": return ctx.getString(R.string.projects_auto_paused_player);
                    case "trade": return ctx.getString(R.string.projects_auto_paused_trade);
                    default: return ctx.getString(R.string.projects_auto_paused_other);
                }
            case "waiting":
                switch (reason) {
                    case "no_tool": return ctx.getString(R.string.projects_auto_waiting_no_tool);
                    case "full": return ctx.getString(R.string.projects_auto_waiting_full);
                    case "tool_low": return ctx.getString(R.string.projects_auto_waiting_tool_low);
                    case "no_rod": return ctx.getString(R.string.projects_auto_waiting_no_rod);
                    case "rod_low": return ctx.getString(R.string.projects_auto_waiting_rod_low);
                    case "no_target": return ctx.getString(R.string.projects_auto_waiting_no_target);
                    case "no_water": return ctx.getString(R.string.projects_auto_waiting_no_water);
                    // "other" gets a mode-specific text, while an unrecognised reason gets the
                    // shared generic one.
                    case "other":
                        return ctx.getString(fishing(mode) ? R.string.projects_auto_waiting_other_fishing
                                : R.string.projects_auto_waiting_other_mining);
                    default: return ctx.getString(R.string.projects_auto_waiting_other);
                }
            case "on":
                if (!fishing(mode)) return ctx.getString(R.string.projects_auto_mining_on);
                // Fishing names the step it is on; an unknown step reads as plain "on".
                String doing = s instanceof AutoFrames.Fish ? ((AutoFrames.Fish) s).doing : null;
                if ("cast".equals(doing)) return ctx.getString(R.string.projects_auto_fishing_cast);
                if ("wait".equals(doing)) return ctx.getString(R.string.projects_auto_fishing_wait);
                if ("reel".equals(doing)) return ctx.getString(R.string.projects_auto_fishing_reel);
                return ctx.getString(R.string.projects_auto_fishing_on);
            default:
                // Any state not matched above is explained by its gating reason; off() accepts a
                // null reason.
                return off(ctx, mode, s.reason);
        }
    }

    /** Off means gated: say which reason keeps the service off; unknown reasons read as the service being off. */
    public static String off(Context ctx, String mode, String reason) {
        boolean fishing = fishing(mode);
        // A null reason is matched as empty and so reads as the service being off.
        switch (reason == null ? "" : reason) {
            case "slots":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_slots
                        : R.string.projects_auto_mining_off_slots);
            case "limited":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_limited
                        : R.string.projects_auto_mining_off_limited);
            case "not_running":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_not_running
                        : R.string.projects_auto_mining_off_not_running);
            case "setting":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_setting
                        : R.string.projects_auto_mining_off_setting);
            case "version":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_version
                        : R.string.projects_auto_mining_off_version);
            case "restart":
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_restart
                        : R.string.projects_auto_mining_off_restart);
            default:
                return ctx.getString(fishing ? R.string.projects_auto_fishing_off_service
                        : R.string.projects_auto_mining_off_service);
        }
    }

    /** Whether the current pause or wait is something the player has to resolve. */
    public static boolean needsPlayer(AutoFrames.State s) {
        // Among pauses only "moved" counts. Every wait counts except "no_target", including a wait
        // with no reason.
        if (s.paused()) return "moved".equals(s.reason);
        if (s.waiting()) return !"no_target".equals(s.reason);
        return false;
    }

    /** Whether the on/off switch must not be offered. */
    public static boolean switchLocked(CloudModel.AutoFeature f, boolean on, boolean starting) {
        // A limited account may switch its service off, never on.
        if (f.limited != null) return !on;
        // Otherwise the switch is offered while on or starting. While off, a non-null slot locks
        // it.
        return !on && !starting && f.slot != null;
    }

    /** Why no slot is free: another session of the player, or no slot at all. */
    public static String slot(Context ctx, String mode, String reason) {
        if ("player".equals(reason)) return ctx.getString(R.string.projects_auto_slot_player);
        return ctx.getString(fishing(mode) ? R.string.projects_auto_fishing_no_slot
                : R.string.projects_auto_mining_no_slot);
    }

    /** Why the slot could not be taken; for the player limit, max is how many accounts may run at once. */
    public static String limit(Context ctx, String mode, String reason, long max) {
        boolean fishing = fishing(mode);
        // Any reason other than "player" gets the no-slot text and ignores max.
        if (!"player".equals(reason)) {
            return ctx.getString(fishing ? R.string.projects_auto_fishing_no_slot
                    : R.string.projects_auto_mining_no_slot);
        }
        // max is cast to int for the plural text. 3 gives the several-accounts message, while 1, 0
        // or a negative value gives the single-account one.
        if (max > 1) {
            return ctx.getString(fishing ? R.string.projects_auto_fishing_max_accounts
                    : R.string.projects_auto_mining_max_accounts, (int) max);
        }
        return ctx.getString(fishing ? R.string.projects_auto_fishing_one_account
                : R.string.projects_auto_mining_one_account);
    }

    /** The server's own sentence about the limit, in the player's language; the generic one when blank. */
    public static String limited(Context ctx, String mode, CloudModel.Localized l) {
        String sentence = l == null ? null : l.in(CloudWords.lang(ctx));
        // A whitespace-only sentence counts as blank.
        if (sentence == null || sentence.trim().isEmpty()) return off(ctx, mode, "limited");
        return sentence;
    }

    /** The side page about limited servers in the player's language. */
    public static String limitedPath(Context ctx) {
        // Every language but "en" gets the Turkish page.
        return "en".equals(CloudWords.lang(ctx)) ? LIMITED_PATH_EN : LIMITED_PATH_TR;
    }

    /** The text for an error code worth showing; null for every code without one. */
    public static String refusal(Context ctx, String mode, AutoFrames.Error e, boolean switching) {
        switch (e.code) {
            case "rate_limited":
                return ctx.getString(R.string.projects_auto_error_slow);
            case "busy_trade":
                // The same busy_trade code reads as a failed switch while toggling, and as the
                // trade pause otherwise.
                return ctx.getString(switching ? R.string.projects_auto_error_trade
                        : R.string.projects_auto_paused_trade);
            case "not_running":
                return ctx.getString(R.string.projects_auto_error_not_running);
            case "auto_off":
                return off(ctx, mode, e.reason);
            case "host_offline":
            case "not_found":
                return ctx.getString(R.string.projects_feat_inv_unreachable);
            default:
                // Codes without text return null, so callers must handle it.
                return null;
        }
    }

    /**
     * The text for a settings issue; mode is "mining" or "fishing", optionally followed by ".field".
     * Null when there is no text for it.
     */
    public static String issue(Context ctx, String mode, String reason) {
        // Only the prefix decides the base: anything not starting with "mining" is fishing, "x"
        // included.
        String base = mode.startsWith("mining") ? "mining" : "fishing";
        int dot = mode.indexOf('.');
        // "mining" gives theme "" and "mining.keep" gives "keep". Everything after the first dot
        // is the theme.
        String theme = dot < 0 ? "" : mode.substring(mode.indexOf('.') + 1);
        switch (theme) {
            case "blocks":
                return ctx.getString(R.string.projects_auto_blocks_none);
            case "":
                if ("off".equals(reason)) return off(ctx, base, "service");
                if ("limited".equals(reason)) return off(ctx, base, "limited");
                if ("other".equals(reason))
                    return ctx.getString(fishing(base) ? R.string.projects_auto_other_first_fishing
                            : R.string.projects_auto_other_first_mining);
                // "player/<max>" carries the account limit; an unreadable one counts as 1.
                if (reason.startsWith("player/")) {
                    long max;
                    // substring(7) skips "player/": "player/3" gives 3, while "player/" or
                    // "player/x" falls back to 1.
                    try { max = Long.parseLong(reason.substring(7)); } catch (NumberFormatException e) { max = 1; }
                    return limit(ctx, base, "player", max);
                }
                // A non-"player" reason makes limit() return the no-slot text, so the 0 is never
                // read.
                if ("host".equals(reason)) return limit(ctx, base, "host", 0);
                return null;
            case "keep":
                return ctx.getString(R.string.projects_auto_keep_range);
            case "every":
                return ctx.getString(R.string.projects_auto_idle_range);
            case "command":
                if ("empty".equals(reason)) return ctx.getString(R.string.projects_auto_command_empty);
                if ("secret".equals(reason)) return ctx.getString(R.string.projects_auto_command_secret);
                return null;
            default:
                return null;
        }
    }

    /** A rate in the player's locale: one decimal below 10, whole numbers above. */
    public static String rate(Context ctx, double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(
                "en".equals(CloudWords.lang(ctx)) ? Locale.ENGLISH : new Locale("tr", "TR"));
        // The digit count is chosen from the value before rounding. 9.96 keeps one decimal and
        // shows as 10, 12.4 shows as 12, and 4.56 shows as 4.6, or 4,6 in Turkish.
        nf.setMaximumFractionDigits(value < 10 ? 1 : 0);
        // No trailing zero: 5.0 shows as 5.
        nf.setMinimumFractionDigits(0);
        return nf.format(value);
    }

    /** Whether an item gets the enchanted mark; enchanted books never do. */
    public static boolean enchantedMark(String id, boolean glint) {
        return glint && !"minecraft:enchanted_book".equals(id);
    }

    /** 4,500 → "4.5k", 10,000 → "10k"; tr picks the comma as decimal separator. */
    public static String slotCount(long n, boolean tr) {
        // Below 1,000 the count is shown in full, negatives included.
        if (n < 1000) return String.valueOf(n);
        long tenths = n / 100;  // 4,500 → 45 tenths of a thousand; 10,000 → 100.
        long h = tenths / 10;
        long t = tenths % 10;
        // From 100k up the tenth is dropped: 123,456 gives 1,234 tenths and shows as 123k.
        // Division truncates, so 1,250 shows as 1.2k, or 1,2k with tr.
        return t == 0 || h >= 100 ? h + "k" : h + (tr ? "," : ".") + t + "k";
    }

    public static String slotCount(Context ctx, long n) {
        // Every language but "en" uses the comma.
        return slotCount(n, !"en".equals(CloudWords.lang(ctx)));
    }

    public static String count(Context ctx, long n) {
        // Grouping follows the locale: 12345 shows as 12,345 in English and 12.345 in Turkish.
        return NumberFormat.getIntegerInstance(
                "en".equals(CloudWords.lang(ctx)) ? Locale.ENGLISH : new Locale("tr", "TR")).format(n);
    }

    /** The name of a compass preset; unknown ones read as south. */
    public static String dir(Context ctx, String dir) {
        // dir must be non-null; switching on a null String throws.
        switch (dir) {
            case "north": return ctx.getString(R.string.projects_feat_move_north);
            case "east": return ctx.getString(R.string.projects_feat_move_east);
            case "west": return ctx.getString(R.string.projects_feat_move_west);
            default: return ctx.getString(R.string.projects_feat_move_south);
        }
    }

    /** The name of a pitch preset; unknown ones read as ahead. */
    public static String tilt(Context ctx, String tilt) {
        switch (tilt) {
            case "up": return ctx.getString(R.string.projects_auto_tilt_up);
            case "down": return ctx.getString(R.string.projects_auto_tilt_down);
            default: return ctx.getString(R.string.projects_auto_tilt_ahead);
        }
    }
}
