package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.os.SystemClock;

import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.PhoneAfk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * WHICH ACCOUNTS ARE CURRENTLY ON AFK DUTY — FOR READING ONLY,
 * NEVER FOR AN ACTION. one question ("is this bot running on THIS
 * phone right now?") with one answer for every presentation.
 */
public final class AfkMarks {

    private AfkMarks() {}

    /**
     * How long a read set of names is reused before it is read
     * again.
     */
    private static final long FRESH_MS = 1_500L;

    /**
     * Starting at -FRESH_MS means the first call always reads, since now - sReadAt >= FRESH_MS for
     * any now >= 0.
     */
    private static long sReadAt = -FRESH_MS;
    private static Set<String> sNames = Collections.emptySet();

    /**
     * TRUE WHEN [name] RUNS HERE RIGHT NOW.
     *
     * names compare case-insensitively; a running state of the
     * bot counts, not only being in game.
     */
    public static boolean afk(Context cx, String name) {
        if (name == null) return false;
        // This is checked before the cache, so unsupported phones never read the statuses.
        if (!PhoneAfk.phoneSupported()) return false;
        long now = SystemClock.uptimeMillis();
        // One set serves every name for 1.5 s, so an answer can lag the real state by up to that
        // long.
        if (now - sReadAt >= FRESH_MS) {
            sReadAt = now;
            sNames = names(cx);
        }
        // Both sides are lower-cased with Locale.ROOT, so the match does not depend on the
        // device's language.
        return sNames.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * THE LOWER-CASED NAMES OF EVERY ACCOUNT ON AFK DUTY HERE,
     * empty when AFK is unavailable.
     */
    private static Set<String> names(Context cx) {
        if (!AfkUi.available(cx)) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (AfkStatus s : PhoneAfk.get(cx).statuses()) {
            // Any running state counts, not only IN_GAME.
            if (s.state.running()) out.add(s.name.toLowerCase(Locale.ROOT));
        }
        return out;
    }

}
