package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What is in the room, right now.
 *
 * <p>The socket sends the room once, on `hello`, and then only what changed.
 * This object holds that picture and keeps it up to date. It asks nothing of
 * Android.</p>
 */
public final class VoiceRoom {
    /** The room. The general channel's id starts with `g`. */
    public final String id;
    /** Whether this is a crew room. */
    public final boolean crewRoom;
    /** The crew it belongs to, when there is one. */
    public final String crew;
    /** My own user. */
    public final String me;
    /** The room name. */
    public String name;
    /** Who leads the crew. */
    public String leader;
    /** The moderators. */
    public List<String> mods;
    /** The ceiling on how many can be on at once. Zero means nothing is known yet. */
    public int max;
    /** Who else is in here, by user. */
    public final Map<String, VoiceWire.Person> people = new TreeMap<>();
    /** What I have shared. */
    public List<VoiceWire.Share> mySh = Collections.emptyList();
    /** My own mic, as the room knows it. */
    public boolean mySm;
    /** My own role. */
    public VoiceWire.Role myRole;
    /** Who is being asked to join, by user, until when. */
    public final Map<String, Long> ringing = new TreeMap<>();

    private VoiceRoom(String id, boolean crewRoom, String crew, String me) {
        this.id = id;
        this.crewRoom = crewRoom;
        this.crew = crew;
        this.me = me;
    }

    /** Build a room from the picture the socket gives on a hello. */
    public static VoiceRoom fromHello(String me, VoiceWire.Message hello) {
        VoiceRoom room = new VoiceRoom(hello.roomId, hello.crewRoom, hello.crew, me);
        room.name = hello.name;
        room.leader = hello.leader;
        room.mods = new ArrayList<>(hello.mods);
        // A negative max from the server is stored as 0, which reads as nothing known yet.
        room.max = Math.max(0, hello.max);
        room.myRole = hello.role;
        for (VoiceWire.Person person : hello.people) {
            if (person.u.equals(me)) {
                room.mySm = person.sm;
                room.mySh = person.sh;
            } else {
                room.people.put(person.u, person);
            }
        }
        room.ringing.putAll(hello.rings);
        return room;
    }

    /** The role of this user in the room. */
    public VoiceWire.Role roleOf(String u) {
        // My role comes only from `myRole`, which a ME message sets, never from leader or mods.
        if (u.equals(me)) {
            return myRole;
        }
        // The leader is checked before mods, so a leader who is also listed as a moderator reads
        // as LEADER.
        if (u.equals(leader)) {
            return VoiceWire.Role.LEADER;
        }
        if (mods.contains(u)) {
            return VoiceWire.Role.MODERATOR;
        }
        return VoiceWire.Role.MEMBER;
    }

    /** Who is here in the order to show. Time, then name. */
    public List<VoiceWire.Person> peopleInOrder() {
        List<VoiceWire.Person> all = new ArrayList<>(people.values());
        // Earliest `j` first, with `u` breaking ties. For example, j=5 "zed" and j=5 "amy" come
        // out as amy, then zed.
        Collections.sort(all, (a, b) -> {
            if (a.j != b.j) {
                return Long.compare(a.j, b.j);
            }
            return a.u.compareTo(b.u);
        });
        return all;
    }

    /**
     * What a message changed, and so what else needs doing.
     */
    public static final class Applied {
        /** Someone new is here. */
        public String joined;
        /** Someone has gone. */
        public String left;
        /** Someone shared a stream they had not shared before. */
        public String streamStarted;
        /** Playback needs to be looked at again. */
        public boolean playback;
        /** I have just been muted. */
        public boolean mutedMe;
        /** The room as a whole changed. */
        public boolean changed;
    }

    /** Take in one message. Says what it meant, and does nothing about it. */
    public Applied apply(VoiceWire.Message m) {
        Applied out = new Applied();
        switch (m.kind) {
            case JOINED:
                // A JOINED about me is ignored, which keeps `people` free of my own entry.
                if (m.person != null && !m.person.u.equals(me)) {
                    // This is read before the put. A repeat JOINED replaces the entry and still
                    // reports changed and playback, but not joined.
                    boolean fresh = !people.containsKey(m.person.u);
                    people.put(m.person.u, m.person);
                    if (fresh) {
                        out.joined = m.person.u;
                    }
                    out.changed = true;
                    out.playback = true;
                }
                break;
            case LEFT:
                // A LEFT for someone not here reports nothing at all.
                if (m.u != null && people.remove(m.u) != null) {
                    out.left = m.u;
                    out.changed = true;
                    out.playback = true;
                }
                break;
            case STATE:
                if (m.u == null) {
                    break;
                }
                if (m.u.equals(me)) {
                    if (m.sm != null) {
                        // This is true only on the move from unmuted to muted. Already muted and
                        // muted again gives false.
                        out.mutedMe = m.sm && !mySm;
                        // `changed` is assigned here and only raised below, so the share check has
                        // to stay after this line.
                        out.changed = m.sm != mySm;
                        mySm = m.sm;
                    }
                    if (m.sh != null && !m.sh.equals(mySh)) {
                        mySh = m.sh;
                        out.changed = true;
                    }
                } else {
                    VoiceWire.Person person = people.get(m.u);
                    if (person != null) {
                        VoiceWire.Person updated = person.with(m.mute, m.deaf, m.sm, m.q);
                        if (m.sh != null) {
                            updated = updated.withShares(m.sh);
                            // This compares against the shares from before the update.
                            if (startsShare(person.sh, m.sh)) {
                                out.streamStarted = m.u;
                            }
                        }
                        people.put(m.u, updated);
                        // Whether anything changed rests on Person.equals. Playback only cares
                        // about a change in `sm`.
                        out.changed = !updated.equals(person);
                        out.playback = updated.sm != person.sm;
                    }
                }
                break;
            case ROOM:
                // ROOM replaces name, leader and mods whole.
                name = m.name;
                leader = m.leader;
                mods = new ArrayList<>(m.mods);
                // A negative max keeps the max already held.
                if (m.max >= 0) {
                    max = m.max;
                }
                out.changed = true;
                break;
            case ME:
                // This is compared before the assignment, or it would always be false.
                out.changed = m.role != myRole;
                myRole = m.role;
                break;
            case RING:
                if (m.to != null) {
                    // A repeat RING for the same user replaces their deadline.
                    ringing.put(m.to, m.until);
                    out.changed = true;
                }
                break;
            case RING_END:
                if (m.to != null && ringing.remove(m.to) != null) {
                    out.changed = true;
                }
                break;
            // Other kinds change nothing, and every field of the result stays false or null.
            default:
                break;
        }
        return out;
    }

    /** True when `after` has a stream `before` did not, so there is one to open. */
    static boolean startsShare(List<VoiceWire.Share> before, List<VoiceWire.Share> after) {
        // Shares are matched by `n` alone. Before [1], after [1,2] gives true. After [2,1] or []
        // gives false.
        for (VoiceWire.Share s : after) {
            boolean seen = false;
            for (VoiceWire.Share b : before) {
                if (b.n == s.n) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                return true;
            }
        }
        return false;
    }

    /** Clear expired rings. True when any went. */
    public boolean expireRings(long now) {
        boolean any = false;
        for (Iterator<Long> it = ringing.values().iterator(); it.hasNext(); ) {
            // A deadline equal to now counts as expired. Removing through the iterator keeps the
            // TreeMap walk valid.
            if (it.next() <= now) {
                it.remove();
                any = true;
            }
        }
        return any;
    }

    /** The general channel. */
    public boolean isGeneral() {
        return id.startsWith("g");
    }
}
