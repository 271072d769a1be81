/*
 * Spaces out connection attempts per host: reserve returns the earliest time a new attempt to that
 * host may start and records it.
 */
package gg.melnonix.mobile.afk.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class AfkPacer {

    public static final long MIN_CONNECT_SPACING_MS = 4500;

    private final Map<String, Long> last = new HashMap<>();

    /**
     * Expired entries for this spacing are dropped first. Example: previous 1000, spacing 4500 and
     * now 2000 give 5500.
     */
    public long reserve(String host, long spacingMs, long now) {
        Iterator<Map.Entry<String, Long>> it = last.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() + spacingMs <= now) {
                it.remove();
            }
        }
        Long previous = last.get(host);
        long at = previous == null ? now : Math.max(previous + spacingMs, now);
        last.put(host, at);
        return at;
    }

    int size() {
        return last.size();
    }

    /**
     * Normalizes a host key, e.g. " Host.Lan. " gives "host.lan".
     */
    public static String destination(String host) {
        String d = host.trim();
        while (d.endsWith(".")) {
            d = d.substring(0, d.length() - 1);
        }
        return d.toLowerCase(Locale.ROOT);
    }
}
