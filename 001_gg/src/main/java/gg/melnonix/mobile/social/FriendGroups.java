package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The owner's friend groups: a small set of folders and a friend-to-folder map. An
 * absent entry means rest, and rest is not a folder: one is never stored under it.
 * Reading is tolerant; valid() is strict.
 */
public final class FriendGroups {
    /** Caps enforced by valid(). */
    public static final int MAX_GROUPS = 20, NAME_MAX = 24, MAX_MEMBERS = 200;

    /**
     * Reserved: validId() rejects it, so no folder can carry this id.
     */
    public static final String REST = "rest";

    public static final FriendGroups EMPTY =
            new FriendGroups(0L, Collections.<Group>emptyList(), Collections.<String, String>emptyMap());

    public final long version;
    public final List<Group> groups;
    /** user id to group id; absent is rest, and a rest entry is never stored. */
    public final Map<String, String> members;

    public FriendGroups(long version, List<Group> groups, Map<String, String> members) {
        this.version = version;
        // Copied into a LinkedHashMap so insertion order is kept; body() and key() depend on it.
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
    }

    /** Null for a null body. Invalid or duplicate groups and memberships are dropped. */
    public static FriendGroups read(JsonObject body) {
        if (body == null) return null;
        List<Group> groups = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonObject g : Json.objects(body, "groups")) {
            String id = Json.str(g, "id"), name = cleanName(Json.str(g, "name"));
            // Skips bad ids, names that clean to empty, and repeated ids, where the first one
            // wins. Names are cleaned and clipped here.
            if (!validId(id) || name.isEmpty() || !ids.add(id)) continue;
            groups.add(new Group(id, name));
        }
        Map<String, String> members = new LinkedHashMap<>();
        JsonObject m = Json.obj(body, "members");
        if (m != null) {
            for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                // Objects, arrays and JSON null are skipped; a number is taken in its string form.
                if (!e.getValue().isJsonPrimitive()) continue;
                String group = e.getValue().getAsString();
                // Groups are read first so an assignment is kept only for a folder that survived.
                // No caps are applied here; valid() checks them.
                if (SocialModel.isUserId(e.getKey()) && ids.contains(group)) members.put(e.getKey(), group);
            }
        }
        return new FriendGroups(Json.num(body, "version", 0), groups, members);
    }

    /**
     * version is not part of the body.
     */
    public JsonObject body() {
        JsonObject o = new JsonObject();
        JsonArray gs = new JsonArray();
        for (Group g : groups) {
            JsonObject row = new JsonObject();
            row.addProperty("id", g.id);
            row.addProperty("name", g.name);
            gs.add(row);
        }
        o.add("groups", gs);
        JsonObject m = new JsonObject();
        for (Map.Entry<String, String> e : members.entrySet()) m.addProperty(e.getKey(), e.getValue());
        o.add("members", m);
        return o;
    }

    /** One token per folder and per assignment, in order. */
    public String key() {
        StringBuilder k = new StringBuilder();
        // Order-sensitive: reordering folders changes the key, e.g. "ab12=Friends;|" with no
        // members.
        for (Group g : groups) k.append(g.id).append('=').append(g.name).append(';');
        k.append('|');
        for (Map.Entry<String, String> e : members.entrySet()) {
            k.append(e.getKey()).append('>').append(e.getValue()).append(';');
        }
        return k.toString();
    }

    public boolean hasGroups() {
        return !groups.isEmpty();
    }

    /** At the group cap: creating again is refused. */
    public boolean full() {
        return groups.size() >= MAX_GROUPS;
    }

    public Group group(String id) {
        if (id == null) return null;
        for (Group g : groups) if (g.id.equals(id)) return g;
        return null;
    }

    /** The folder a stored assignment names, or null when that folder is gone. */
    public String groupOf(String userId) {
        String id = members.get(userId);
        // A stale assignment reads as null, which is rest.
        return group(id) == null ? null : id;
    }

    /** Appends a folder with a fresh id. Unchanged when the name cleans to nothing or
     *  the cap is reached. */
    public FriendGroups withNew(String name, Random random) {
        String cleaned = cleanName(name);
        if (cleaned.isEmpty() || full()) return this;
        List<Group> next = new ArrayList<>(groups);
        // The new folder goes last, so lastId() returns its id right after.
        next.add(new Group(newId(random), cleaned));
        return new FriendGroups(version, next, members);
    }

    /** The id of the last folder, or null when there is none. */
    public String lastId() {
        return groups.isEmpty() ? null : groups.get(groups.size() - 1).id;
    }

    public FriendGroups withName(String id, String name) {
        String cleaned = cleanName(name);
        // Unknown id or a name that cleans to empty returns this unchanged.
        if (cleaned.isEmpty() || group(id) == null) return this;
        List<Group> next = new ArrayList<>();
        for (Group g : groups) next.add(g.id.equals(id) ? new Group(id, cleaned) : g);
        return new FriendGroups(version, next, members);
    }

    /** Friends whose folder was deleted fall to rest. */
    public FriendGroups without(String id) {
        if (group(id) == null) return this;
        List<Group> next = new ArrayList<>();
        for (Group g : groups) if (!g.id.equals(id)) next.add(g);
        Map<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : members.entrySet()) {
            // Assignments to the deleted folder go, which puts those friends in rest.
            if (!e.getValue().equals(id)) kept.put(e.getKey(), e.getValue());
        }
        return new FriendGroups(version, next, kept);
    }

    /** One swap with the neighbour in the direction of delta. */
    public FriendGroups moved(String id, int delta) {
        int at = -1;
        for (int i = 0; i < groups.size(); i++) if (groups.get(i).id.equals(id)) at = i;
        // Only the sign counts: a delta of 5 still moves one place. A delta of 0 returns an equal
        // copy.
        int to = at + Integer.signum(delta);
        // Moving past either end, or an unknown id, returns this.
        if (at < 0 || to < 0 || to >= groups.size()) return this;
        List<Group> next = new ArrayList<>(groups);
        Collections.swap(next, at, to);
        return new FriendGroups(version, next, members);
    }

    /** Rest stores nothing; a folder id that does not exist also degrades to rest. */
    public FriendGroups withMember(String userId, String groupId) {
        Map<String, String> next = new LinkedHashMap<>(members);
        if (groupId == null || REST.equals(groupId) || group(groupId) == null) next.remove(userId);
        else next.put(userId, groupId);
        return new FriendGroups(version, groups, next);
    }

    /** Drops memberships whose friend lapsed or whose folder vanished. Returns this
     *  when nothing would change. */
    public FriendGroups pruned(Set<String> friends) {
        Map<String, String> next = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : members.entrySet()) {
            // Skips friends no longer in the set and assignments to missing folders.
            if (!friends.contains(e.getKey()) || group(e.getValue()) == null) continue;
            // Keeps at most the first MAX_MEMBERS (200) entries in order.
            if (next.size() < MAX_MEMBERS) next.put(e.getKey(), e.getValue());
        }
        // next only ever drops entries, so an equal size means nothing changed.
        if (next.size() == members.size()) return this;
        return new FriendGroups(version, groups, next);
    }

    /** A copy with the given version, keeping every edit. */
    public FriendGroups withVersion(long confirmed) {
        return new FriendGroups(confirmed, groups, members);
    }

    /** Strict: one bad entry fails the whole dataset. */
    public boolean valid() {
        if (groups.size() > MAX_GROUPS || members.size() > MAX_MEMBERS) return false;
        Set<String> ids = new HashSet<>();
        for (Group g : groups) {
            if (!validId(g.id) || !ids.add(g.id)) return false;
            int len = g.name.codePointCount(0, g.name.length());
            // Names must be 1 to NAME_MAX (24) code points.
            if (len < 1 || len > NAME_MAX) return false;
        }
        for (Map.Entry<String, String> e : members.entrySet()) {
            // Every assignment must be a user id pointing at an existing folder.
            if (!SocialModel.isUserId(e.getKey()) || !ids.contains(e.getValue())) return false;
        }
        return true;
    }

    /** Lowercase tight id, and {@code rest} is never one of them. */
    static boolean validId(String id) {
        // 1 to 12 lowercase letters or digits; generated ids use 8.
        return id != null && id.matches("[a-z0-9]{1,12}") && !REST.equals(id);
    }

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ID_LENGTH = 8;

    private String newId(Random random) {
        Set<String> used = new HashSet<>();
        for (Group g : groups) used.add(g.id);
        // Retries until unused; with at most 20 folders among 36^8 possible ids, repeats are rare.
        while (true) {
            StringBuilder id = new StringBuilder(ID_LENGTH);
            for (int i = 0; i < ID_LENGTH; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            String next = id.toString();
            if (!REST.equals(next) && !used.contains(next)) return next;
        }
    }

    /**
     * NFC-normalized, whitespace runs collapsed and trimmed, control, format, unassigned,
     * surrogate and private-use code points dropped, clipped to {@link #NAME_MAX} code points.
     */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        // NFC first, so "e" plus a combining accent counts as one code point.
        String s = Normalizer.normalize(raw, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            int type = Character.getType(c);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // Leading whitespace is dropped and a run becomes one pending space, written only
                // before the next kept character, so no trailing space is ever written.
                if (out.length() > 0) pendingSpace = true;
                continue;
            }
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.UNASSIGNED || type == Character.SURROGATE
                    || type == Character.PRIVATE_USE) continue;
            if (pendingSpace) out.append(' ');
            out.appendCodePoint(c);
            pendingSpace = false;
        }
        String cleaned = out.toString();
        int len = cleaned.codePointCount(0, cleaned.length());
        // Clipping can end on a space, so it is trimmed; the result may be shorter than 24.
        return len > NAME_MAX ? cleaned.substring(0, cleaned.offsetByCodePoints(0, NAME_MAX)).trim() : cleaned;
    }

    public static final class Group {
        public final String id, name;

        public Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The user id of a row. */
    public interface IdOf<F> {
        String id(F friend);
    }

    /** One folder's members in the order they arrived. {@code groupId} null is rest,
     *  and a stored folder id that no longer exists lands there with it. */
    public static <F> List<F> inGroup(List<F> friends, FriendGroups dataset, String groupId, IdOf<F> id) {
        List<F> out = new ArrayList<>();
        for (F f : friends) {
            String at = dataset.groupOf(id.id(f));
            // A null groupId collects both unassigned friends and those whose folder is gone.
            if (groupId == null ? at == null : groupId.equals(at)) out.add(f);
        }
        return out;
    }
}
