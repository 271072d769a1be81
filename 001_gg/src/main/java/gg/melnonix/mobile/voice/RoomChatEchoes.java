package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transient rendering stand-ins for own sends not yet shown as drafts.
 * They never join RoomChat and expire after {@link #KEEP_MS}.
 */
public final class RoomChatEchoes {
    public static final long KEEP_MS = 5_000;

    private final List<RoomChat.Line> echoes = new ArrayList<>();
    /**
     * Parallel to echoes index for index; every add and removal touches both.
     */
    private final List<Long> born = new ArrayList<>();
    private int seq;

    /** Maps a row id to the id of the row it replaced. */
    private final Map<String, String> alias = new HashMap<>();
    private final Set<String> seen = new HashSet<>();

    public RoomChat.Line add(String text, String sticker, String me, long nowMs) {
        RoomChat.Line echo = new RoomChat.Line();
        // Echo ids are local to this instance.
        echo.id = "e" + ++seq;
        echo.u = me;
        echo.text = sticker == null ? (text == null ? "" : text) : null;
        echo.st = sticker;
        echo.state = RoomChat.PENDING;
        echo.mine = true;
        echoes.add(echo);
        born.add(nowMs);
        return echo;
    }

    public List<RoomChat.Line> rows(RoomChat.View view, long nowMs) {
        List<RoomChat.Line> out = new ArrayList<>();
        if (view != null) {
            for (RoomChat.Line line : view.lines) {
                // Each unseen own row with at 0 is taken as the draft of the oldest echo, matched
                // by order only. That echo retires, and the draft inherits its key so the rendered
                // row keeps its identity.
                if (line.mine && line.at == 0 && !seen.contains(line.id)) {
                    seen.add(line.id);
                    if (!echoes.isEmpty()) {
                        alias.put(line.id, keyOf(echoes.get(0).id));
                        echoes.remove(0);
                        born.remove(0);
                    }
                }
                // A stored line inherits its draft's key, giving the chain stored to draft to
                // echo.
                if (line.was != null && !alias.containsKey(line.id)) alias.put(line.id, keyOf(line.was));
                out.add(line);
            }
        }
        // Expiry runs after matching, so an echo that just met its draft is not also expired.
        expire(nowMs);
        out.addAll(echoes);
        return out;
    }

    /** Drop echoes older than {@link #KEEP_MS}; true when any was dropped. */
    public boolean expire(long nowMs) {
        boolean changed = false;
        Iterator<Long> birth = born.iterator();
        Iterator<RoomChat.Line> row = echoes.iterator();
        while (birth.hasNext() && row.hasNext()) {
            long start = birth.next();
            row.next();
            // Example: born at 1000, at now 6000 it is dropped.
            if (nowMs - start >= KEEP_MS) {
                birth.remove();
                row.remove();
                changed = true;
            }
        }
        return changed;
    }

    public boolean waiting() { return !echoes.isEmpty(); }

    public String key(RoomChat.Line line) {
        return keyOf(line.id);
    }

    /** Follows the alias chain, at most four steps. */
    private String keyOf(String id) {
        // Four steps cover stored to draft to echo; an entry pointing at itself ends the walk.
        for (int i = 0; i < 4; i++) {
            String next = alias.get(id);
            if (next == null || next.equals(id)) return id;
            id = next;
        }
        return id;
    }

    public void clear() {
        echoes.clear();
        born.clear();
        alias.clear();
        seen.clear();
    }
}
