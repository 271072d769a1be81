/*
 * Shows a player-list panel supplied by the server while a key is held, plus a small ping and TPS
 * readout on a pause screen. tick and receive both call sync first, which starts a fresh session
 * whenever the connection, world or player object changes. tick polls the key and, through input,
 * sends at most one Q query at a time. receive runs a handshake (O, H, A), answers P pings, and
 * builds one reply from B, R and E messages into an Assembly, then a Snapshot. render draws that
 * snapshot through a cached GL display list. All protocol state is static and shared by these
 * paths; the single painter instance holds the layout cache.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class VeilTabClient extends ub {
    public static final qb key = new qb("Список игроков The Veil", 15);
    /**
     * All durations are nanoseconds compared against System.nanoTime(): SECOND is 1 s, PONG_PERIOD
     * 0.5 s, TIMEOUT 5 s for a query, FOCUS_GRACE 3 s before pings are shown as stale, and
     * LOCAL_GRACE 5 s before tick drops the snapshot.
     */
    private static final long SECOND = 1000000000L, PONG_PERIOD = 500000000L;
    private static final long TIMEOUT = 5000000000L, FOCUS_GRACE = 3000000000L, LOCAL_GRACE = 5000000000L;
    /**
     * Single instance owning the layout cache and display list, so static paths such as forgetView
     * can invalidate them.
     */
    private static final VeilTabClient painter = new VeilTabClient();
    private static Minecraft mc;
    private static nb connection;
    private static fd world;
    private static dc player;
    /**
     * epoch tags every message of one session; pending is the sequence of the query awaiting a
     * reply (0 means none) and deadline is when it expires.
     */
    private static long epoch, sequence, pending, deadline, nextQuery, nextHello, nextPong, nextNotice;
    /**
     * supported is set by O, ready by A, failed after a render exception, selfUiFailed after a
     * pause readout exception; reset clears them all.
     */
    private static boolean supported, ready, held, failed, selfUiFailed;
    private static Snapshot snapshot;
    private static Assembly assembly;
    /**
     * rawWidth starts at -1 so the first layout call never matches the cache.
     */
    private int rawWidth = -1, rawHeight, guiScale, width, height, cols, shown, rows, rowsPerColumn,
            panelWidth, left, bottom, cellWidth;
    private boolean clipped;
    private Snapshot layoutData;
    private sj layoutFont;
    private String clippedText;
    private String[] labels = new String[0];
    private int[] pingWidths = new int[0];
    private int displayList, headTexture;
    /**
     * compiledVersion -1 marks the display list as invalid; layoutVersion increases on every
     * relayout, and draw compares the two.
     */
    private long layoutVersion, compiledVersion = -1L;
    private boolean compiledStale;

    public static final class Row {
        public final String name, role, pingText;
        public final int ping, color;
        Row(String name, String role, int ping) {
            this.name = name; this.role = role; this.ping = ping;
            // For example, a ping of 120 gives "120 ms" and the 100–249 colour band; a negative
            // ping shows "--" in grey.
            this.pingText = ping < 0 ? "--" : ping + " ms";
            color = ping < 0 ? 0x87978F : ping < 100 ? 0x88CF94 : ping < 250 ? 0xE2C36E : 0xEC7777;
        }
    }

    public static final class Snapshot {
        public final List<Row> rows;
        public final int online, maximum, tps;
        public final long received;
        final String footer;
        Snapshot(Assembly source, long received) {
            ArrayList<Row> sorted = new ArrayList<Row>(source.rows.values());
            // Admins ("a") before players ("p"), then by name ignoring case.
            Collections.sort(sorted, new Comparator<Row>() {
                @Override
                public int compare(Row left, Row right) {
                    int order = left.role.compareTo(right.role);
                    return order != 0 ? order : left.name.compareToIgnoreCase(right.name);
                }
            });
            rows = Collections.unmodifiableList(sorted);
            online = source.online; maximum = source.maximum; tps = source.tps; this.received = received;
            // tps arrives in hundredths, so 1850 prints as "18.5"; -1 prints "--".
            footer = "Онлайн: " + online + "/" + maximum + "    TPS (30 с): "
                    + (tps < 0 ? "--" : String.format(Locale.ROOT, "%.1f", Double.valueOf(tps / 100.0)));
        }
    }

    private static final class Assembly {
        final long id; final int online, maximum, tps, count;
        /**
         * Keyed by player name so receive can reject duplicate R rows; insertion order is kept
         * until Snapshot sorts.
         */
        final Map<String, Row> rows = new LinkedHashMap<String, Row>();
        Assembly(long id, int online, int maximum, int tps, int count) {
            this.id = id; this.online = online; this.maximum = maximum; this.tps = tps; this.count = count;
        }
    }

    private static void reset() {
        // The epoch wraps to 1 instead of leaving the 1..999999999999999 range that receive checks
        // with number(). Changing it makes replies to the previous session fail that check.
        epoch = epoch >= 999999999999998L ? 1L : epoch + 1L;
        sequence = pending = deadline = nextQuery = nextHello = nextPong = 0L;
        VeilEscPing.reset();
        selfUiFailed = supported = ready = held = failed = false;
        // Zeroed timers let the next query and hello go out at once.
        forgetView();
    }

    private static void forgetView() {
        snapshot = null;
        assembly = null;
        if (painter.layoutData != null) {
            painter.layoutData = null;
            painter.labels = new String[0];
            painter.pingWidths = new int[0];
            // -1 forces the next draw to recompute layout even if the screen and font are
            // unchanged.
            painter.rawWidth = -1;
        }
        painter.releaseGeometry();
    }

    private void releaseGeometry() {
        if (displayList != 0) {
            GL11.glDeleteLists(displayList, 1);
            displayList = 0;
        }
        // Forces draw to compile a new list before it is called again.
        compiledVersion = -1L;
    }

    // Starts a new session whenever the connection, world or player changes.
    private static void sync(Minecraft client) {
        mc = client;
        // When client.h is not a tk, connection becomes null and both tick and receive return
        // early.
        nb nextConnection = client.h instanceof tk
                ? ((tk)client.h).bN : null;
        // Identity comparisons, so a new object with equal content still starts a new session.
        if (connection != nextConnection || world != client.f || player != client.h) {
            reset();
            connection = nextConnection;
            world = client.f;
            player = client.h;
        }
    }

    public static void tick(Minecraft client) {
        sync(client);
        if (connection == null || world == null) return;
        long now = System.nanoTime();
        VeilEscPing.tick(connection,
                client.r instanceof oz && !selfUiFailed);
        // A query unanswered within TIMEOUT is abandoned, so input may send another one.
        if (pending != 0L && now >= deadline) {
            pending = 0L;
            assembly = null;
        }
        // Snapshots older than LOCAL_GRACE are dropped, so the panel falls back to its waiting
        // text.
        if (snapshot != null && now - snapshot.received >= LOCAL_GRACE) forgetView();
        if (!VeilAdminClient.allowed()) {
            held = false;
            forgetView();
            pending = 0L;
        }
        // Keyboard is only queried for key.b values from 1 to 255.
        boolean pressed = Keyboard.isCreated() && key.b > 0 && key.b < 256
                && Keyboard.isKeyDown(key.b);
        input(pressed, client.N, now);
    }

    private static void input(boolean pressed, boolean focused, long now) {
        // Releasing the key, or failing any condition, clears pending and the partial assembly.
        // Late list replies then fail the held or pending checks in receive.
        boolean hold = pressed && focused && mc.r == null && VeilAdminClient.allowed()
                && ready && !failed;
        if (!hold) {
            held = false;
            pending = 0L;
            assembly = null;
            return;
        }
        held = true;
        // One query at a time, and at most one every 1.1 s. If a press at t=0 is answered at 0.2
        // s, receive pushes nextQuery to 1.2 s.
        if (pending == 0L && now >= nextQuery) {
            pending = ++sequence;
            deadline = now + TIMEOUT;
            nextQuery = now + 1100000000L;
            send("Q|" + epoch + "|" + pending);
        }
    }

    private static void send(String text) {
        if (connection != null) connection.b(new pe("/vt1|" + text));
    }

    // Server messages: O/X toggle support, A/N/P handshake and ping, B/R/E carry one player list.
    public static void receive(Minecraft client, nb source, String text) {
        sync(client);
        // Messages from another connection, or longer than 106 characters, are ignored before
        // parsing.
        if (source != connection || connection == null || world == null
                || text.length() > 106) return;
        long now = System.nanoTime();
        String[] part;
        try {
            if (text.equals("O")) {
                // Hellos are throttled to one per SECOND and not sent after a render failure.
                if (now >= nextHello && !failed) {
                    supported = true;
                    nextHello = now + SECOND;
                    send("H|" + epoch);
                }
                return;
            }
            if (text.equals("X")) {
                supported = ready = held = false; pending = 0L;
                VeilEscPing.disable();
                forgetView(); return;
            }
            // The -1 limit keeps trailing empty fields, so a trailing '|' changes the field count
            // and fails the length checks.
            part = text.split("\\|", -1);
            if (part.length < 2 || part.length > 7) return;
            // A malformed epoch field throws, so the catch block also abandons any query in
            // flight.
            if (number(part[1], 1L, 999999999999999L) != epoch || !supported) return;
            if (part[0].equals("A") && part.length == 2) {
                ready = true;
                return;
            }
            if (!ready) return;
            if (part[0].equals("N") && part.length == 2) {
                VeilEscPing.enable(connection);
                return;
            }
            if (part[0].equals("P") && part.length == 3) {
                // Pong tokens must be 1–16 lowercase hex characters; at most one C reply is sent
                // per PONG_PERIOD, and extra P messages are dropped.
                if (now >= nextPong && part[2].matches("[a-f0-9]{1,16}")) {
                    nextPong = now + PONG_PERIOD;
                    send("C|" + epoch + "|" + part[2]);
                }
                return;
            }

            // These checks return instead of throwing, so a reply to an older or expired query is
            // ignored without cancelling the current one.
            if (!held || !VeilAdminClient.allowed() || pending == 0L || now >= deadline
                    || part.length < 3) return;
            long querySequence = number(part[2], 1L, 999999999999999L);
            if (querySequence != pending) return;
            if (part[0].equals("B") && part.length == 7) {
                // A second B while a reply is being built is rejected. For
                // B|epoch|seq|online|max|tps|total, online 140 requires total 100.
                if (assembly != null) throw new IllegalArgumentException();
                int online = (int)number(part[3], 0L, 100000L);
                int maximum = (int)number(part[4], 0L, 100000L);
                int tps = (int)number(part[5], -1L, 2000L);
                int total = (int)number(part[6], 0L, 100L);
                if (total != Math.min(100, online)) throw new IllegalArgumentException();
                assembly = new Assembly(querySequence, online, maximum, tps, total);
                return;
            }
            if (part[0].equals("R") && part.length == 6) {
                // R|epoch|seq|name|role|ping is rejected if no B came first, all expected rows
                // have already arrived, the name fails the pattern, the role is not a or p, or the
                // name repeats.
                if (assembly == null || assembly.rows.size() >= assembly.count
                        || !part[3].matches("[A-Za-z0-9_]{3,16}") || (!part[4].equals("a") && !part[4].equals("p"))
                        || assembly.rows.containsKey(part[3])) throw new IllegalArgumentException();
                assembly.rows.put(part[3], new Row(part[3], part[4], (int)number(part[5], -1L, 5000L)));
                return;
            }
            // Any other tag, or E with extra fields, abandons the reply.
            if (!part[0].equals("E") || part.length != 3) throw new IllegalArgumentException();
            if (assembly == null || assembly.rows.size() != assembly.count) throw new IllegalArgumentException();
            snapshot = new Snapshot(assembly, now);
            assembly = null;
            pending = 0L;
            // After a complete list, the next query waits at least one second.
            nextQuery = Math.max(nextQuery, now + SECOND);
        } catch (IllegalArgumentException ignored) {
            // A malformed list message discards the partial reply but keeps the previous snapshot,
            // and delays the retry by a second.
            assembly = null;
            pending = 0L;
            nextQuery = Math.max(nextQuery, now + SECOND);
        }
    }

    private static long number(String text, long minimum, long maximum) {
        // Fifteen characters at most, so Long.parseLong cannot overflow. A lone "-" passes the
        // loop, but parseLong then throws NumberFormatException, which is an
        // IllegalArgumentException and is handled the same way.
        if (text.length() == 0 || text.length() > 15) throw new IllegalArgumentException();
        for (int i = text.charAt(0) == '-' ? 1 : 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') throw new IllegalArgumentException();
        }
        long value = Long.parseLong(text);
        if (value < minimum || value > maximum) throw new IllegalArgumentException();
        return value;
    }

    public static boolean visible() {
        // Re-checks the hold conditions at render time, because focus or the open screen may have
        // changed since tick.
        return held && ready && !failed && mc != null && mc.N && mc.r == null
                && VeilAdminClient.allowed();
    }

    public static Snapshot current() { return snapshot; }
    public static int ownPing() { return VeilEscPing.value(); }
    public static int ownTps() { return VeilEscPing.tpsValue(); }

    public static void renderPause(Minecraft client, int width, int height) {
        sync(client);
        // Drawn only while client.r is an oz. After one failure the readout stays off and
        // VeilEscPing is disabled until reset.
        if (connection == null || world == null || !(client.r instanceof oz)) return;
        if (selfUiFailed) return;
        try {
            drawOwnPing(client, width, height);
        } catch (RuntimeException ignored) {
            selfUiFailed = true;
            VeilEscPing.disable();
        }
    }

    private static void drawOwnPing(Minecraft client, int width, int height) {
        int ping = ownPing();
        String pingText = ping < 0 ? "Пинг: —" : "Пинг: " + ping + " мс";
        int tps = ownTps();
        String tpsText = tps < 0 ? "TPS: —"
                : String.format(Locale.ROOT, "TPS: %.1f", Double.valueOf(tps / 100.0));
        int pingColor = ping < 0 ? 0x87978F : ping < 100 ? 0x88CF94
                : ping < 250 ? 0xE2C36E : 0xEC7777;
        // TPS is in hundredths: 1800 and above is the best band, 1500–1799 the middle one.
        int tpsColor = tps < 0 ? 0x87978F : tps >= 1800 ? 0x88CF94
                : tps >= 1500 ? 0xE2C36E : 0xEC7777;
        int separator = client.q.a("   ");
        // Right-aligns ping, separator and TPS with an 8-pixel margin, but never starts left of
        // x=8.
        int x = Math.max(8, width - client.q.a(pingText) - separator
                - client.q.a(tpsText) - 8);
        int y = Math.max(8, height - 16);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glPushMatrix();
        try {
            // Translating to (width-4, y+11), scaling by 0.75 and translating back keeps that
            // corner fixed, so the readout shrinks toward the bottom right.
            GL11.glTranslatef(width - 4, y + 11, 0.0F);
            GL11.glScalef(0.75F, 0.75F, 1.0F);
            GL11.glTranslatef(4 - width, -y - 11, 0.0F);
            GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            painter.a(x - 4, y - 3, width - 4, y + 11, 0x991A2420);
            painter.b(client.q, pingText, x, y, pingColor);
            painter.b(client.q, tpsText, x + client.q.a(pingText) + separator, y, tpsColor);
        } finally { GL11.glPopMatrix(); GL11.glPopAttrib(); }
    }

    public static void render(Minecraft client) {
        if (!visible()) return;
        try { painter.draw(client, System.nanoTime()); }
        catch (RuntimeException ignored) {
            // Any draw exception hides the panel until the next session. The chat notice is
            // limited to once per 60 seconds.
            failed = true;
            held = false;
            forgetView();
            pending = 0L;
            if (System.nanoTime() >= nextNotice) {
                nextNotice = System.nanoTime() + 60L * SECOND;
                client.v.a("§cПанель Tab недоступна до переподключения.");
            }
        }
    }

    private void text(String value, int x, int y, int color) { b(mc.q, value, x, y, color); }
    private void centered(String value, int center, int y, int color) {
        // Integer halving, so odd widths shift the text half a pixel left.
        text(value, center - mc.q.a(value) / 2, y, color);
    }

    private void layout(Minecraft client, Snapshot source) {
        // The cache key is the raw size, client.z.I, the snapshot identity and the font. A new
        // snapshot therefore always relayouts.
        if (rawWidth == client.d && rawHeight == client.e && guiScale == client.z.I
                && layoutData == source && layoutFont == client.q) return;
        rawWidth = client.d; rawHeight = client.e; guiScale = client.z.I;
        layoutData = source; layoutFont = client.q; layoutVersion++;
        qq scaled = new qq(client.z, client.d, client.e);
        width = scaled.a(); height = scaled.b();
        int total = source == null ? 0 : source.rows.size();
        // Example: scaled height 240 gives (240-85)/15 = 10 rows per column. Width 480 fits
        // (464)/230 = 2 columns, and 25 rows need 3. cols is therefore 2, shown 20, rows 10,
        // panelWidth 460, and bottom 59+150+13 = 222, because the list is clipped.
        rowsPerColumn = Math.max(1, (height - 85) / 15);
        int fitCols = Math.max(1, (width - 16) / 230);
        int needed = Math.max(1, (total + rowsPerColumn - 1) / rowsPerColumn);
        cols = Math.max(1, Math.min(fitCols, needed));
        shown = Math.min(total, rowsPerColumn * cols);
        rows = (shown + cols - 1) / cols;
        panelWidth = Math.min(width - 16, Math.max(270, cols * 230));
        left = (width - panelWidth) / 2;
        bottom = 59 + rows * 15;
        // Clipping is also flagged when the server sent fewer rows than are online, since B caps
        // total at 100.
        clipped = total > shown || source != null && source.online > total;
        cellWidth = panelWidth / cols;
        if (clipped) bottom += 13;
        clippedText = clipped ? "Показано " + shown + " из " + source.online : "";
        labels = new String[shown]; pingWidths = new int[shown];
        for (int i = 0; i < shown; i++) {
            Row row = source.rows.get(i);
            String line = (row.role.equals("a") ? "§cAdmin " : "§7Player ") + "§f" + row.name;
            // Trim the label until it leaves room for the ping column.
            while (line.length() > 0 && client.q.a(line) > cellWidth - 92)
                line = line.substring(0, line.length() - 1);
            labels[i] = line; pingWidths[i] = client.q.a(row.pingText);
        }
    }

    private void draw(Minecraft client, long now) {
        Snapshot source = snapshot;
        // Snapshots older than FOCUS_GRACE show "--" pings; after LOCAL_GRACE tick removes them
        // entirely.
        boolean stale = source != null && now - source.received > FOCUS_GRACE;
        layout(client, source);
        int y = 10;
        if (displayList == 0) {
            displayList = GL11.glGenLists(1);
            // Zero means no list could be allocated; the exception reaches render, which disables
            // the panel.
            if (displayList == 0) throw new IllegalStateException("No HUD display list");
        }

        // Recompile the display list only when the layout or staleness changed.
        if (compiledVersion != layoutVersion || compiledStale != stale) {
            // head() bakes the current headTexture into the compiled list, so it is refreshed
            // right before compiling.
            headTexture = client.p.b("/mob/char.png");
            GL11.glNewList(displayList, GL11.GL_COMPILE);
            try { drawContents(client, source, stale, y); }
            finally { GL11.glEndList(); }
            compiledVersion = layoutVersion; compiledStale = stale;
        }
        GL11.glCallList(displayList);
    }

    private void drawContents(Minecraft client, Snapshot source, boolean stale, int y) {
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glPushMatrix();
        try {
            GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false); GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            a(left, y, left + panelWidth, bottom, 0xD91A2420);
            a(left, y, left + panelWidth, y + 1, 0xFF819680);
            centered("THE VEIL", width / 2, y + 7, 0xE5D9AC);
            a(left + 8, y + 22, left + panelWidth - 8, y + 23, 0x88738678);
            // With a null source, layout sets shown to 0, so this loop never dereferences it.
            for (int i = 0; i < shown; i++) {
                Row row = source.rows.get(i);
                // Columns fill top to bottom: with 10 rows per column, i=13 lands in column 1, row
                // 3.
                int column = i / rowsPerColumn, rowIndex = i % rowsPerColumn;
                int x = left + column * cellWidth + 9, rowY = y + 29 + rowIndex * 15;
                head(client, x, rowY);
                text(labels[i], x + 13, rowY, row.role.equals("a") ? 0xEC8C82 : 0xE5E8DF);
                String pingText = stale ? "--" : row.pingText;
                int right = left + (column + 1) * cellWidth - 25;
                text(pingText, right - (stale ? client.q.a("--") : pingWidths[i]), rowY,
                        stale ? 0x87978F : row.color);
                // Ping 300 gives 2 of the 4 bars; stale or unknown pings give none and every bar
                // uses the dim colour.
                int bars = stale || row.ping < 0 ? 0 : row.ping < 100 ? 4 : row.ping < 250 ? 3
                        : row.ping < 500 ? 2 : 1;
                for (int bar = 0; bar < 4; bar++)
                    a(right + 5 + bar * 3, rowY + 8 - (bar + 1) * 2, right + 7 + bar * 3,
                            rowY + 8, 0xFF000000 | (bar < bars ? row.color : 0x435149));
            }
            int footer = y + 32 + rows * 15;
            centered(source == null ? "Получение данных…" : source.footer, width / 2, footer,
                    stale ? 0x87978F : 0xCBD4BF);
            if (clipped) centered(clippedText, width / 2, footer + 13, 0x9EAFA4);
            if (stale) centered("§cДанные устарели", width / 2, bottom + 4, 0xEC7777);
        } finally { GL11.glPopMatrix(); GL11.glPopAttrib(); }
    }

    private void head(Minecraft client, int x, int y) {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, headTexture);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glBegin(GL11.GL_QUADS);
        // Maps texture coordinates 0.125–0.25 horizontally and 0.25–0.5 vertically onto a 9×9
        // quad.
        GL11.glTexCoord2f(0.125F, 0.25F); GL11.glVertex2i(x, y);
        GL11.glTexCoord2f(0.125F, 0.5F); GL11.glVertex2i(x, y + 9);
        GL11.glTexCoord2f(0.25F, 0.5F); GL11.glVertex2i(x + 9, y + 9);
        GL11.glTexCoord2f(0.25F, 0.25F); GL11.glVertex2i(x + 9, y);
        GL11.glEnd();
    }
}
