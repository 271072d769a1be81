package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import veil.notes.NoteCatalog;

public final class VeilJournalClient {
    /**
     * These fields describe one session; both reset paths in tick clear the pending fields
     * together so an assembly, reading or waiting token cannot carry over.
     */
    private static Minecraft mc; private static nb connection; private static fd world;
    private static dc player; private static String assembling; private static String reading;
    private static String waiting; private static String notice; private static int openingId;
    private static int learnedTomes; private static long waitUntil; private static long noticeUntil;
    private static boolean journalKeyDown; private static final List<Integer> entries = new ArrayList<>();

    private VeilJournalClient() {}

    public static void tick(Minecraft minecraft) {
        // current is bN only when the player is a tk; otherwise it is null, so receive and close
        // do nothing.
        nb current = minecraft.h instanceof tk ? ((tk)minecraft.h).bN : null;
        // A new client, connection, world or player discards all pending journal state
        if (mc != minecraft || connection != current || world != minecraft.f || player != minecraft.h) {
            notice = waiting = reading = assembling = null; entries.clear(); learnedTomes = openingId = 0; journalKeyDown = false;
            connection = current; world = minecraft.f; player = minecraft.h;
        }
        mc = minecraft;
        // Without a usable player (null, be set, or Y not positive) the pending state is dropped,
        // but the tracked references stay so the next tick does not reset again.
        if (player == null || player.be || player.Y <= 0) { notice = waiting = reading = assembling = null; entries.clear(); learnedTomes = openingId = 0; }
        boolean journalKey = Boolean.getBoolean("veil.mobile") && Keyboard.isCreated() && Keyboard.isKeyDown(36);
        // Comparing with journalKeyDown from the previous tick sends "/vd1|open" once per press
        // rather than on every tick the key is held.
        if (journalKey && !journalKeyDown && minecraft.r == null && minecraft.N && minecraft.f != null && minecraft.f.B && player != null && !player.be && player.Y > 0) ((tk)player).bN.b(new pe("/vd1|open"));
        journalKeyDown = journalKey;
        // A collect request with no A or F reply before waitUntil is forgotten, so a late reply is
        // ignored.
        if (waiting != null && System.nanoTime() > waitUntil) waiting = null;
    }

    /**
     * Tokens are 2 to 32 lowercase hex digits; any other second field makes receive swallow the
     * line.
     */
    private static boolean token(String value) { return value.matches("[0-9a-f]{2,32}"); }

    // Handles chat lines of the journal protocol; returns true when the line belongs to it
    public static boolean receive(Minecraft minecraft, nb handler, String text) {
        // Returning false leaves non-protocol lines to the caller; every protocol line returns
        // true from here on, even when it is rejected.
        if (!text.startsWith("\u00a70VD1|")) return false;
        if (minecraft == null) return true;
        tick(minecraft);
        // Lines from another handler, or longer than 120 characters, are swallowed without effect.
        if (handler != connection || connection == null || player == null || player.be || player.Y <= 0 || text.length() > 120) return true;
        if (text.equals("\u00a70VD1|R")) { VeilNotesClient.rejected(handler); assembling = null; entries.clear(); return true; }
        if (text.equals("\u00a70VD1|T|1") || text.equals("\u00a70VD1|T|2") || text.equals("\u00a70VD1|T|3")) { notice = "Том изучен и добавлен в дневник"; noticeUntil = System.nanoTime() + 3_000_000_000L; VeilNoteSounds.added(minecraft); return true; }
        if (text.startsWith("\u00a70VD1|G|")) {
            try { if (NoteCatalog.itemForNumber(Integer.parseInt(text.substring(8))) != 0) { notice = "Записка добавлена в дневник"; noticeUntil = System.nanoTime() + 3_000_000_000L; VeilNoteSounds.added(minecraft); } }
            catch (NumberFormatException ignored) {}
            return true;
        }
        String[] parts = text.substring(6).split("\\|", -1);
        if (parts.length < 2 || !token(parts[1])) return true;
        try {
            if (parts[0].equals("N") && parts.length == 4) {
                int slot = Integer.parseInt(parts[2]), id = Integer.parseInt(parts[3]);
                if (NoteCatalog.number(id) < 1 || !VeilNotesClient.accept(handler, id, slot, true)) return true;
                reading = parts[1]; minecraft.a(new GuiVeilNote(id, reading)); return true;
            }
            if (parts[0].equals("B") && parts.length == 4) {
                int id = Integer.parseInt(parts[2]), flags = Integer.parseInt(parts[3]), volume = NoteCatalog.volume(id);
                // flags must be 0, 1, 3 or 7, and for a volume above zero its bit volume-1 must be
                // set: volume 2 accepts 3 or 7 but not 1. Id 507 is allowed with volume 0.
                if ((id != 507 && volume == 0) || (flags != 0 && flags != 1 && flags != 3 && flags != 7) || (volume > 0 && (flags & 1 << (volume-1)) == 0) || !VeilNotesClient.accept(handler, id, -1, false)) return true;
                // A new B replaces any unfinished assembly.
                assembling = parts[1]; openingId = id; learnedTomes = flags; entries.clear(); return true;
            }
            if (parts[0].equals("E") && parts.length == 3 && parts[1].equals(assembling)) {
                int id = Integer.parseInt(parts[2]);
                // Entries must be known and arrive in strictly ascending order
                if (NoteCatalog.itemForNumber(id) == 0 || entries.size() >= 256 || (!entries.isEmpty() && entries.get(entries.size()-1) >= id)) { assembling = null; entries.clear(); return true; }
                entries.add(id); return true;
            }
            if (parts[0].equals("O") && parts.length == 2 && parts[1].equals(assembling)) {
                // The diary gets a copy, since entries is cleared on the next line.
                if (VeilNotesClient.accept(handler, openingId, -1, true)) minecraft.a(GuiVeilNote.diary(new ArrayList<>(entries), learnedTomes, NoteCatalog.volume(openingId)));
                assembling = null; entries.clear(); learnedTomes = openingId = 0; return true;
            }
            if ((parts[0].equals("A") && parts.length == 3 || parts[0].equals("F") && parts.length == 2) && parts[1].equals(waiting)) {
                // Only a reply whose token matches waiting counts: A with "1" reports a new note,
                // any other A value reports one already present, F reports failure.
                notice = parts[0].equals("F") ? "Записка не добавлена" : parts[2].equals("1") ? "Записка добавлена в дневник" : "Записка уже в дневнике";
                if (parts[0].equals("A") && parts[2].equals("1")) VeilNoteSounds.added(minecraft);
                noticeUntil = System.nanoTime() + 3_000_000_000L; waiting = null;
            }
        } catch (NumberFormatException ignored) { assembling = null; entries.clear(); learnedTomes = openingId = 0; }
        return true;
    }

    public static void close(String id, boolean collect) {
        if (mc == null) return;
        tick(mc);
        // Only the token shown by the last N can be closed, and only once, because reading is
        // cleared after sending.
        if (id == null || !id.equals(reading) || connection == null) return;
        connection.b(new pe("/vd1|"+(collect?'C':'X')+"|"+id)); reading = null;
        // Collecting waits up to 10 seconds for the A or F reply handled in receive.
        if (collect) { waiting = id; waitUntil = System.nanoTime() + 10_000_000_000L; }
    }

    public static void render(Minecraft minecraft) {
        tick(minecraft);
        // Nothing is drawn after the notice expires, while r is non-null, or while z.D is set.
        if (notice == null || System.nanoTime() > noticeUntil || minecraft.r != null || minecraft.z.D) return;
        qq screen = new qq(minecraft.z, minecraft.d, minecraft.e);
        // Pushing the attributes and popping them in finally undoes the lighting and depth-test
        // changes even if drawing throws.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_DEPTH_TEST);
            // The text is centred horizontally, 76 units above the bottom edge.
            minecraft.q.a(notice, (screen.a()-minecraft.q.a(notice))/2, screen.b()-76, 0xe6dcc5);
        } finally { GL11.glPopAttrib(); }
    }
}
