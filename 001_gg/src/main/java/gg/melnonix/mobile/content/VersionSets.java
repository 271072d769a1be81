package gg.melnonix.mobile.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Version sets: parking area and resume journal.
 *
 * A "set" is one version's state strip: the mods/ and config/ it parked and
 * the pack state that parked with it. Sets live next to the active version,
 * under &lt;instance&gt;/.projects/versions/&lt;name&gt;. The active set
 * carries a set.json too (packId matters on resume).
 *
 * Switching back and forth works by rotation: the departing set is parked
 * by renames, the arriving set is restored the same way. Only a first visit
 * copies (config/).
 *
 * The journal write is the commit point: once version-switch.json exists,
 * every step is re-playable and resume() runs it to the end.
 */
public final class VersionSets {

    public static final String SETS_DIR = "versions";
    public static final String SET_FILE = "set.json";
    public static final String JOURNAL = "version-switch.json";

    /** Parking a set renames exactly the mutable game trees. */
    static final String[] PARKED_DIRS = {"mods", "config"};

    /** Trees a first visit copies from the departing set instead of starting without them. */
    static final String[] COPIED_DIRS = {"config"};

    private static final String COPY_SUFFIX = ".switch-copy";
    private static final long MAX_JSON = 16L * 1024 * 1024;

    private final File gameDir;

    public VersionSets(File gameDir) {
        this.gameDir = gameDir;
    }

    private File launcherDir() {
        return new File(gameDir, ".projects");
    }

    File setDir(String minecraft) {
        return new File(new File(launcherDir(), SETS_DIR), folderName(minecraft));
    }

    private File journalFile() {
        return new File(launcherDir(), JOURNAL);
    }

    // --- parking area ---

    /**
     * Every parked set, discovered by its set.json; unreadable entries are
     * skipped.
     */
    public List<Parked> parked() {
        List<Parked> out = new ArrayList<>();
        File[] dirs = new File(launcherDir(), SETS_DIR).listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            JsonObject o = readJson(new File(dir, SET_FILE));
            if (o == null) continue;
            String mc = string(o, "minecraft");
            // A set.json without a version is skipped like an unreadable one.
            if (mc.isEmpty()) continue;
            out.add(new Parked(mc, string(o, "packId"), number(o, "sizeBytes")));
        }
        return out;
    }

    public Parked parked(String minecraft) {
        JsonObject o = readJson(new File(setDir(minecraft), SET_FILE));
        if (o == null) return null;
        // The version comes from the argument, not the file. A missing packId reads as "".
        return new Parked(minecraft, string(o, "packId"), number(o, "sizeBytes"));
    }

    // --- journal ---

    /** The pending switch, or null — including after setting aside a corrupt journal. */
    public Journal pending() {
        JsonObject o = readJson(journalFile());
        // A missing file and an unreadable one both give null here. Only the existing one is set
        // aside.
        if (o == null) {
            // A journal that exists but cannot be read must not be able to
            // wedge the instance forever: set it aside, proceed normally.
            if (journalFile().isFile()) setAsideJournal();
            return null;
        }
        try {
            return Journal.from(o);
        } catch (RuntimeException | ContentException e) {
            setAsideJournal();
            return null;
        }
    }

    /** Run a pending switch to its end; returns the journal that was resumed. */
    public Journal resume() throws IOException {
        Journal pending = pending();
        if (pending == null) return null;
        run(pending);
        return pending;
    }

    /**
     * Start (and complete) a switch. An interrupted switch is finished first.
     *
     * @param from           the active version
     * @param to             the version to switch to
     * @param firstVisitPack pack to record for a version with no parked set
     *                       (ignored when restoring)
     * @param now            start time of the switch
     */
    public Journal switchTo(String from, String to, String firstVisitPack, long now)
            throws IOException {
        // Finishing an interrupted switch first keeps its half-parked strips from being parked
        // again as if they were this version's. pending() also sets aside a journal it cannot
        // read.
        if (pending() != null) resume();  // an interrupted switch first
        String a = from == null ? "" : from.trim();
        String b = to == null ? "" : to.trim();
        if (a.isEmpty() || b.isEmpty()) {
            throw new IOException("a version switch needs both versions");
        }
        // Distinct names can share a folder, as "1.20 a" and "1.20_a" both map to "1.20_a".
        // Switching between them would park onto the set being restored.
        if (a.equals(b) || folderName(a).equals(folderName(b))) {
            throw new IOException(b + " is already active");
        }

        Parked park = parked(b);
        boolean firstVisit = park == null;
        PackState restore = null;
        if (!firstVisit) restore = loadState(new File(setDir(b), "pack-state.json"));

        PackState active = PackState.load(gameDir);
        PackState[] split = split(active, a, b, !firstVisit, restore, firstVisitPack);

        // Collision guard: anything parked for the departing version moves
        // aside first, never over.
        File fromDir = setDir(a);
        // park() never renames over an existing parked tree. Leftovers from an earlier visit would
        // leave the active strip in place, so they move aside before the journal commits.
        for (String dir : PARKED_DIRS) {
            File parkedSubdir = new File(fromDir, dir);
            if (parkedSubdir.exists()) moveAside(parkedSubdir, fromDir, dir, now);
        }

        // An unbound instance has no pack state, so the pack recorded in the active set.json is
        // parked instead.
        String fromPack = active != null && !active.packId.isEmpty()
                ? active.packId
                : string(readJson(new File(launcherDir(), SET_FILE)), "packId");
        Journal journal = new Journal(a, b, Step.PARK, firstVisit, split[0], split[1],
                fromPack, firstVisit ? firstVisitPack : park.packId, now);
        saveJournal(journal);
        run(journal);
        return journal;
    }

    /**
     * Split pack state across the switch: the departing version parks its
     * current state, the target's stored state becomes active. A parked set
     * without a readable state gets the departing item catalog, but no
     * selections.
     */
    static PackState[] split(PackState active, String from, String to,
            boolean hasParked, PackState restore, String packId) {
        if (active == null) {
            // Unbound instance: nothing to park; a stored state moves over
            // to the new version.
            if (restore == null) return new PackState[]{null, null};
            PackState next = restore.copy();
            next.minecraft = to;
            return new PackState[]{null, next};
        }
        PackState next;
        // A first visit, or a parked set with readable state, hands over the stored state, which
        // may be null.
        if (restore != null || !hasParked) {
            next = restore;
        } else {
            // Parked set without stored state: keep the item set for
            // re-selection, drop the selections.
            next = new PackState();
            next.family = active.family;
            next.groups.putAll(active.groups);
            next.items.putAll(active.items);
            next.seenItems.addAll(active.seenItems);
        }
        PackState.VersionSwitch sw = active.switchVersion(from, to, next);
        // A target without any state records the given pack.
        if (next == null && sw.active.packId.isEmpty() && packId != null) {
            sw.active.packId = packId;
        }
        return new PackState[]{sw.parked, sw.active};
    }

    // --- engine (every step re-playable) ---

    private void run(Journal j) throws IOException {
        while (true) {
            switch (j.step) {
                case PARK:
                    park(j);
                    j.step = Step.RESTORE;
                    break;
                case RESTORE:
                    restore(j);
                    j.step = Step.STATES;
                    break;
                case STATES:
                    writeStates(j);
                    j.step = Step.DONE;
                    break;
                case DONE:
                default:
                    // If the delete fails, the journal stays at DONE, and the next resume only
                    // retries the delete.
                    journalFile().delete();
                    return;
            }
            // Persisting the advanced step only after the step has finished means a crash replays
            // that step, so every step must tolerate running twice.
            saveJournal(j);
        }
    }

    /** Park the active strip by renames; idempotent, rerun-safe. */
    private void park(Journal j) throws IOException {
        File fromDir = setDir(j.from);
        mkdirs(fromDir);
        for (String dir : PARKED_DIRS) {
            File active = new File(gameDir, dir);
            File parked = new File(fromDir, dir);
            // A tree absent from the game dir is simply not parked. A tree already parked wins,
            // and the active one stays for restore() to move aside.
            if (active.exists() && !parked.exists()) rename(active, parked);
        }
    }

    /** Put the restored strip in place; rerun-safe (absence checks, never overwrite). */
    private void restore(Journal j) throws IOException {
        File toDir = setDir(j.to);
        File fromDir = setDir(j.from);
        for (String dir : PARKED_DIRS) {
            File active = new File(gameDir, dir);
            boolean share = j.firstVisit && contains(COPIED_DIRS, dir);
            File parked = new File(toDir, dir);
            // On rerun after the rename, the parked tree is gone and this branch is skipped. That
            // is what makes the rotation replay-safe.
            if (!share && parked.exists()) {
                // Rotation: restore the parked strip; anything in the way
                // is moved aside first.
                if (active.exists()) {
                    // Anything in the active slot here appeared after park(). It goes aside under
                    // the current time, because the journal start time may already have been used.
                    moveAside(active, fromDir, dir, System.currentTimeMillis());
                }
                rename(parked, active);
            } else if (share) {
                // First visit with shared state: duplicate from the departing
                // strip — the original must survive, it is the leaver's copy.
                File parkedFrom = new File(fromDir, dir);
                // A rerun after the publishing rename finds the active tree present and skips the
                // copy.
                if (!active.exists() && parkedFrom.exists()) {
                    File copy = new File(gameDir, dir + COPY_SUFFIX);
                    // A stale copy is always a partial one from a crash before the rename, so it
                    // is rebuilt from scratch.
                    if (copy.exists()) deleteTree(copy);
                    copyTree(parkedFrom, copy);
                    rename(copy, active);  // publish by rename; a crash leaves only the copy
                }
            } else if ("mods".equals(dir) && !active.exists()) {
                mkdirs(active);
            }
        }
    }

    private void writeStates(Journal j) throws IOException {
        File fromDir = setDir(j.from);
        // The dir may be missing if park() had nothing to rename on a rerun.
        mkdirs(fromDir);
        File parkedState = new File(fromDir, "pack-state.json");
        if (j.parked != null) {
            AtomicFiles.write(parkedState, j.parked.toJson().getBytes(StandardCharsets.UTF_8));
        } else {
            // Without this delete, a state file from an earlier park of this version would be
            // restored on the next visit.
            parkedState.delete();
        }
        long size = 0;
        for (String dir : PARKED_DIRS) size += treeSize(new File(fromDir, dir));
        JsonObject parkedSet = new JsonObject();
        parkedSet.addProperty("minecraft", j.from);
        if (j.fromPack != null && !j.fromPack.isEmpty()) parkedSet.addProperty("packId", j.fromPack);
        parkedSet.addProperty("parkedAt", timestamp(j.startedAt));
        parkedSet.addProperty("sizeBytes", size);
        AtomicFiles.write(new File(fromDir, SET_FILE),
                parkedSet.toString().getBytes(StandardCharsets.UTF_8));

        // Arrived: active state = stored state, or none.
        if (j.active != null) {
            j.active.save(gameDir);
        } else {
            PackState.path(gameDir).delete();
        }
        // The active set's set.json now describes the arriving version.
        JsonObject active = new JsonObject();
        active.addProperty("minecraft", j.to);
        if (j.toPack != null && !j.toPack.isEmpty()) active.addProperty("packId", j.toPack);
        // The active set is not measured, and its size always reads 0.
        active.addProperty("sizeBytes", 0);
        AtomicFiles.write(new File(launcherDir(), SET_FILE),
                active.toString().getBytes(StandardCharsets.UTF_8));
        // The arrived version is active now, so it must not stay listed as
        // parked too.
        File arrived = setDir(j.to);
        new File(arrived, "pack-state.json").delete();
        new File(arrived, SET_FILE).delete();
        arrived.delete();  // only if empty
    }

    // --- helpers ---

    /**
     * Side parked content that would collide, instead of overwriting it —
     * real user data must never vanish silently.
     */
    private void moveAside(File src, File fromDir, String dir, long now) throws IOException {
        // Names use whole seconds. now=5000 gives "mods.aside-5", then "mods.aside-5-2",
        // "mods.aside-5-3". The pre-increment skips "-1".
        File aside = new File(fromDir, dir + ".aside-" + (now / 1000));
        int n = 1;
        while (aside.exists()) {
            aside = new File(fromDir, dir + ".aside-" + (now / 1000) + "-" + ++n);
        }
        mkdirs(fromDir);
        rename(src, aside);
    }

    private void saveJournal(Journal j) throws IOException {
        AtomicFiles.write(journalFile(), j.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    private void setAsideJournal() {
        journalFile().renameTo(new File(launcherDir(),
                JOURNAL + ".unreadable-" + System.currentTimeMillis()));
    }

    /**
     * Directory name for a version: the value itself for ordinary names,
     * other characters replaced by '_', and hex-UTF-8 where the plain name
     * would be empty, only dots or end with a dot. The set.json always
     * carries the real value.
     */
    public static String folderName(String minecraft) {
        String mc = minecraft == null ? "" : minecraft.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mc.length(); i++) {
            char c = mc.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String name = sb.toString();
        // Hex is taken from the untrimmed input, so "1." becomes "_312e" and "." becomes "_2e".
        // The '_' prefix keeps these names from ending with a dot.
        if (name.isEmpty() || name.matches("\\.+") || name.endsWith(".")) {
            StringBuilder hex = new StringBuilder("_");
            for (byte b : (minecraft == null ? "" : minecraft).getBytes(StandardCharsets.UTF_8)) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        }
        return name;
    }

    private static PackState loadState(File file) {
        if (!file.isFile()) return null;
        try {
            return PackState.parse(AtomicFiles.read(file, MAX_JSON));
        } catch (IOException | ContentException e) {
            return null;
        }
    }

    private static JsonObject readJson(File file) {
        if (!file.isFile()) return null;
        try {
            // Files over MAX_JSON (16 MiB), malformed JSON and non-object roots all read as null.
            JsonElement el = JsonParser.parseString(
                    new String(AtomicFiles.read(file, MAX_JSON), StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    private static long number(JsonObject o, String key) {
        JsonElement el = o.get(key);
        try {
            // A non-numeric string makes getAsLong throw NumberFormatException, which reads as 0.
            // The caller must pass a non-null object.
            return el != null && el.isJsonPrimitive() ? el.getAsLong() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean contains(String[] values, String needle) {
        for (String v : values) if (v.equals(needle)) return true;
        return false;
    }

    /**
     * Seconds precision in UTC. Milliseconds are dropped.
     */
    private static String timestamp(long now) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(now));
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    private static void rename(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) mkdirs(parent);
        // renameTo reports failure only by its return value, for example when moving across file
        // systems, so it is turned into an exception here.
        if (!from.renameTo(to)) {
            throw new IOException("cannot move " + from + " to " + to);
        }
    }

    static long treeSize(File dir) {
        // A missing path has no children, so it counts as 0.
        if (dir.isFile()) return dir.length();
        long total = 0;
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) total += treeSize(kid);
        return total;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            mkdirs(to);
            File[] kids = from.listFiles();
            if (kids != null) {
                for (File kid : kids) copyTree(kid, new File(to, kid.getName()));
            }
            return;
        }
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        dir.delete();
    }

    /** One parked set as the UI sees it. */
    public static final class Parked {
        public final String minecraft;
        public final String packId;
        public final long sizeBytes;

        Parked(String minecraft, String packId, long sizeBytes) {
            this.minecraft = minecraft;
            this.packId = packId;
            this.sizeBytes = sizeBytes;
        }
    }

    public enum Step { PARK, RESTORE, STATES, DONE }

    /** The persisted, resumable switch plan. */
    public static final class Journal {
        public final String from;
        public final String to;
        public Step step;
        public final boolean firstVisit;
        final PackState parked;
        final PackState active;
        public final String fromPack;
        public final String toPack;
        final long startedAt;

        Journal(String from, String to, Step step, boolean firstVisit,
                PackState parked, PackState active, String fromPack, String toPack, long startedAt) {
            this.from = from;
            this.to = to;
            this.step = step;
            this.firstVisit = firstVisit;
            this.parked = parked;
            this.active = active;
            this.fromPack = fromPack;
            this.toPack = toPack;
            this.startedAt = startedAt;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("from", from);
            o.addProperty("to", to);
            // Stored lower case. from() upper-cases it before valueOf.
            o.addProperty("step", step.name().toLowerCase(Locale.ROOT));
            o.addProperty("firstVisit", firstVisit);
            if (parked != null) o.add("parkedState", JsonParser.parseString(parked.toJson()));
            if (active != null) o.add("activeState", JsonParser.parseString(active.toJson()));
            if (fromPack != null) o.addProperty("fromPack", fromPack);
            if (toPack != null) o.addProperty("toPack", toPack);
            o.addProperty("startedAt", startedAt);
            return o;
        }

        static Journal from(JsonObject o) throws ContentException {
            String from = string(o, "from");
            String to = string(o, "to");
            if (from.isEmpty() || to.isEmpty()) {
                throw new IllegalArgumentException("journal without versions");
            }
            // An empty or unknown step throws IllegalArgumentException, which pending() treats as
            // a corrupt journal.
            Step step = Step.valueOf(string(o, "step").toUpperCase(Locale.ROOT));
            JsonElement parked = o.get("parkedState");
            JsonElement active = o.get("activeState");
            return new Journal(from, to, step,
                    o.get("firstVisit") != null && o.get("firstVisit").isJsonPrimitive()
                            && o.get("firstVisit").getAsBoolean(),
                    parked != null && parked.isJsonObject()
                            ? PackState.parse(parked.toString().getBytes(StandardCharsets.UTF_8)) : null,
                    active != null && active.isJsonObject()
                            ? PackState.parse(active.toString().getBytes(StandardCharsets.UTF_8)) : null,
                    o.has("fromPack") ? string(o, "fromPack") : null,
                    o.has("toPack") ? string(o, "toPack") : null,
                    number(o, "startedAt"));
        }
    }
}
