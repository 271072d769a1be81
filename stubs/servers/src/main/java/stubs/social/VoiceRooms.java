/*
 * Keeps voice rooms in memory: rooms in insertion order, tickets that map to a room and a user,
 * and one Peer listener for each signalling socket. The REST paths hand out tickets. open() checks
 * a ticket and the room's cap before the WebSocket upgrade, and onOpen puts the Peer into
 * room.people, closing any earlier socket for that user. Each frame goes through onFrame: join
 * returns a hello that holds an SDP answer, then every joined peer gets a new offer. gone and
 * close remove peers, end friend rooms and send each crew member the room list again. The operator
 * methods and socket callbacks lock the hub, while rest, open, call and the other package-level
 * entry points take no lock of their own.
 */
package stubs.social;

import static stubs.social.SocialStandIn.arr;
import static stubs.social.SocialStandIn.bool;
import static stubs.social.SocialStandIn.error;
import static stubs.social.SocialStandIn.errorFrame;
import static stubs.social.SocialStandIn.frame;
import static stubs.social.SocialStandIn.hex;
import static stubs.social.SocialStandIn.now;
import static stubs.social.SocialStandIn.num;
import static stubs.social.SocialStandIn.obj;
import static stubs.social.SocialStandIn.ok;
import static stubs.social.SocialStandIn.str;
import static stubs.social.SocialStandIn.strings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The voice side of {@link SocialStandIn}: friend rooms made by a call, crew rooms, rings with
 * their tickets, and the signalling socket {@code v1/voice?ticket=}. The room plays the media
 * server's part in the SDP exchange: it answers each joiner's offer, and offers every person in
 * the room one receive section per other person (mids named to their user ids); mute, deafen,
 * invites, moderation (with moves between a crew's rooms) and room chat go to the others as their
 * frames; a screen someone shares (the operator says who) is offered to a watcher as one video
 * section.
 */
public final class VoiceRooms {
    private static final int RING_SECONDS = 30;
    private static final int CREW_ROOMS = 4;

    private final SocialStandIn hub;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** ticket -> {room, user} */
    private final Map<String, String[]> tickets = new HashMap<>();

    /** One room. */
    public static final class Room {
        final String id, crew;
        String name;
        int max;
        final String leader;
        final List<String> mods = new ArrayList<>();
        final Map<String, Peer> people = new LinkedHashMap<>();
        /** Who is rung: user -> until (seconds). */
        final Map<String, Long> rings = new LinkedHashMap<>();
        final String caller;
        final List<JsonObject> chat = new ArrayList<>();

        Room(String id, String crew, String name, int max, String leader, String caller) {
            this.id = id;
            this.crew = crew;
            this.name = name;
            this.max = max;
            this.leader = leader;
            this.caller = caller;
        }

        public String id() {
            return id;
        }
    }

    VoiceRooms(SocialStandIn hub) {
        this.hub = hub;
    }

    // ---- operator ---------------------------------------------------------------------------

    /** The people who joined a room (their socket sent its join). */
    public List<String> joined(String roomId) {
        synchronized (hub) {
            List<String> out = new ArrayList<>();
            Room r = rooms.get(roomId);
            if (r != null) for (Peer p : r.people.values()) if (p.joined) out.add(p.user.id);
            return out;
        }
    }

    /** The rooms a crew has, in order. */
    public List<String> roomsOf(String crewId) {
        synchronized (hub) {
            List<String> out = new ArrayList<>();
            for (Room r : rooms.values()) if (crewId.equals(r.crew)) out.add(r.id);
            return out;
        }
    }

    /** Whether someone's state in a room says muted (as their set frame told it). */
    public boolean muted(String roomId, String userId) {
        synchronized (hub) {
            Room r = rooms.get(roomId);
            Peer p = r == null ? null : r.people.get(userId);
            return p != null && p.mute;
        }
    }

    /** Whether a user is being rung in a room. */
    public boolean ringing(String roomId, String userId) {
        synchronized (hub) {
            Room r = rooms.get(roomId);
            return r != null && r.rings.containsKey(userId);
        }
    }

    /** A joined person starts sharing their screen (share 1) with its thumbnail (a JPEG, or null), as their desktop app would. */
    public void share(String roomId, String userId, byte[] thumb) {
        synchronized (hub) {
            Peer p = rooms.get(roomId).people.get(userId);
            p.sharing = true;
            p.thumb = thumb;
            JsonObject state = frame("state", "u", userId);
            state.add("sh", shares(p));
            toRoom(p.room, state, p);
        }
    }

    /** Who is watching a person's share, as their watch and answer told it. */
    public List<String> watchers(String roomId, String userId) {
        synchronized (hub) {
            List<String> out = new ArrayList<>();
            for (Peer p : rooms.get(roomId).people.values()) if (userId.equals(p.watching) && p.watchAnswered) out.add(p.user.id);
            return out;
        }
    }

    /** The layer (f full, q small) a person asked for when they began watching. */
    public String watchLayer(String roomId, String userId) {
        synchronized (hub) {
            return rooms.get(roomId).people.get(userId).watchLayer;
        }
    }

    /** A crew member takes a ticket for a crew room (the general one when null), as their app's join does. */
    public JsonObject enterCrew(String userId, String crewId, String roomId) {
        synchronized (hub) {
            JsonObject body = obj("crew", crewId);
            if (roomId != null) body.addProperty("room", roomId);
            return JsonParser.parseString(rest("POST", "voice/crew", body, Map.of(), hub.users.get(userId)).getBody().readUtf8()).getAsJsonObject();
        }
    }

    // ---- rest --------------------------------------------------------------------------------

    MockResponse rest(String method, String path, JsonObject body, Map<String, String> query, SocialStandIn.User me) {
        if (path.equals("voice/thumb")) {
            // A share's thumbnail, for those in its room: the JPEG its sharer's app gave.
            Room r = rooms.get(query.get("room"));
            Peer viewer = r == null ? null : r.people.get(me.id);
            if (viewer == null || !viewer.joined) return error(403, "not_allowed");
            Peer sharer = r.people.get(query.get("u"));
            if (sharer == null || !sharer.sharing || sharer.thumb == null || !"1".equals(query.get("n"))) return error(404, "not_found");
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new okio.Buffer().write(sharer.thumb));
        }
        if (path.equals("voice/ring")) {
            String room = str(body, "room");
            if ("join".equals(str(body, "answer"))) {
                Room r = rooms.get(room);
                if (r == null || !r.rings.containsKey(me.id)) return ok(new JsonObject());
                return ok(obj("ticket", ticket(r, me)));
            }
            decline(me, room);
            return ok(new JsonObject());
        }
        SocialStandIn.Crew crew = hub.crews.get(str(body, "crew"));
        if (crew == null || !crew.members.containsKey(me.id)) return error(404, "team_not_found");
        Room room = rooms.get(str(body, "room"));
        if (room != null && !crew.id.equals(room.crew)) room = null;
        switch (path) {
            case "voice/crew":
                if (room == null) room = general(crew);
                return ok(entry(room, me));
            case "voice/crew/new":
                if (roomsOf(crew.id).size() + (rooms.containsKey("g" + crew.id) ? 0 : 1) >= CREW_ROOMS) return error(409, "limit_rooms");
                return ok(entry(newRoom(crew), me));
            case "voice/crew/room":
                if (room == null) return error(404, "room_not_found");
                if (str(body, "name") != null && !nameFits(str(body, "name"))) return error(400, "invalid_name");
                if (str(body, "name") != null) room.name = str(body, "name").trim();
                if (body.has("max")) room.max = body.get("max").isJsonNull() ? 0 : (int) num(body, "max");
                toRoom(room, roomFrame(room), null);
                break;
            case "voice/crew/order": {
                Map<String, Room> order = new LinkedHashMap<>();
                for (JsonElement e : arr(body, "rooms")) {
                    Room r = rooms.get(e.getAsString());
                    if (r != null && crew.id.equals(r.crew)) order.put(r.id, r);
                }
                for (Room r : rooms.values()) order.putIfAbsent(r.id, r);
                rooms.clear();
                rooms.putAll(order);
                break;
            }
            case "voice/crew/remove":
                if (room == null) return error(404, "room_not_found");
                if (bool(body, "empty") && !room.people.isEmpty()) return error(409, "room_not_empty");
                close(room, "leader");
                break;
            default:
                return error(404, "not_found");
        }
        roomsChanged(crew.id);
        return new MockResponse().setResponseCode(204);
    }

    /** The crew's general room, {@code g} and the crew id, made when someone first enters it. */
    private Room general(SocialStandIn.Crew crew) {
        Room r = rooms.get("g" + crew.id);
        if (r != null) return r;
        r = new Room("g" + crew.id, crew.id, "Genel", 0, crew.founder, null);
        rooms.put(r.id, r);
        roomsChanged(crew.id);
        return r;
    }

    private Room newRoom(SocialStandIn.Crew crew) {
        int n = roomsOf(crew.id).size() + (rooms.containsKey("g" + crew.id) ? 0 : 1);
        Room r = new Room("c" + hex(8), crew.id, "Oda " + (n + 1), 0, crew.founder, null);
        rooms.put(r.id, r);
        roomsChanged(crew.id);
        return r;
    }

    private JsonObject entry(Room r, SocialStandIn.User me) {
        JsonObject o = obj("room", r.id);
        o.addProperty("ticket", ticket(r, me));
        o.addProperty("name", r.name);
        return o;
    }

    String ticket(Room r, SocialStandIn.User u) {
        String t = "vt_" + hex(16);
        tickets.put(t, new String[] {r.id, u.id});
        return t;
    }

    // ---- rings ----------------------------------------------------------------------------------

    Room call(SocialStandIn.User from, SocialStandIn.User to) {
        Room r = new Room("f" + hex(8), null, null, 8, from.id, from.id);
        rooms.put(r.id, r);
        ring(r, from, to);
        return r;
    }

    private void ring(Room r, SocialStandIn.User from, SocialStandIn.User to) {
        long until = now() + RING_SECONDS;
        r.rings.put(to.id, until);
        hub.toUser(to.id, ringFrame(r, from.id, until, to));
    }

    private JsonObject ringFrame(Room r, String from, long until, SocialStandIn.User to) {
        JsonObject ring = obj("room", r.id);
        ring.addProperty("from", from);
        ring.addProperty("at", until - RING_SECONDS);
        ring.addProperty("until", until);
        ring.addProperty("ticket", ticket(r, to));
        List<String> with = new ArrayList<>(r.people.keySet());
        ring.add("with", strings(with.toArray(new String[0])));
        JsonObject f = frame("voice_ring", "room", r.id);
        f.remove("room");
        f.add("ring", ring);
        return f;
    }

    /** A hub that comes up hears of the rings still out for its person. */
    void ringsFor(SocialStandIn.User me, SocialStandIn.Hub to) {
        for (Room r : rooms.values()) {
            Long until = r.rings.get(me.id);
            if (until != null && until > now()) to.send(ringFrame(r, r.caller == null ? r.leader : r.caller, until, me));
        }
    }

    void decline(SocialStandIn.User me, String roomId) {
        Room r = rooms.get(roomId);
        if (r == null || r.rings.remove(me.id) == null) return;
        JsonObject end = frame("voice_ring_end", "room", r.id);
        end.addProperty("reason", "declined");
        hub.toUser(me.id, end);
        JsonObject f = frame("ring_end", "to", me.id);
        f.addProperty("why", "declined");
        toRoom(r, f, null);
        if (r.crew == null && r.rings.isEmpty() && r.people.size() <= 1) close(r, "no_answer");
    }

    // ---- the signalling socket ----------------------------------------------------------------

    MockResponse open(SocialStandIn.User me, String ticket) {
        String[] t = ticket == null ? null : tickets.get(ticket);
        Room r = t == null ? null : rooms.get(t[0]);
        if (r == null || !t[1].equals(me.id)) return error(403, "forbidden");
        if (r.max > 0 && r.people.size() >= r.max && !r.people.containsKey(me.id)) return error(409, "room_full");
        return new MockResponse().withWebSocketUpgrade(new Peer(r, me));
    }

    /** One person's signalling socket in a room. */
    final class Peer extends WebSocketListener {
        final Room room;
        final SocialStandIn.User user;
        final Map<String, String> mids = new LinkedHashMap<>();
        WebSocket ws;
        boolean joined, mute, deaf, sharing, watchAnswered;
        byte[] thumb;
        String watching, watchLayer;
        long at;

        Peer(Room room, SocialStandIn.User user) {
            this.room = room;
            this.user = user;
        }

        void send(JsonObject f) {
            if (ws != null) ws.send(f.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (hub) {
                ws = webSocket;
                Peer before = room.people.put(user.id, this);
                if (before != null && before != this) before.ws.close(4000, "replaced");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (hub) {
                JsonObject in;
                try {
                    in = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    return;
                }
                if (room.people.get(user.id) == this) onFrame(this, in);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (hub) {
                gone(this, "gone");
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (hub) {
                gone(this, "gone");
            }
        }
    }

    private void onFrame(Peer p, JsonObject in) {
        Room r = p.room;
        String t = str(in, "t");
        JsonElement rid = in.get("rid");
        JsonObject ack = frame("ack", "rid", 0);
        ack.add("rid", rid);
        switch (t == null ? "" : t) {
            case "join": {
                boolean first = !p.joined;
                p.joined = true;
                p.at = now();
                if (r.rings.remove(p.user.id) != null) {
                    JsonObject took = frame("ring_end", "to", p.user.id);
                    took.addProperty("why", "joined");
                    toRoom(r, took, p);
                }
                p.send(hello(r, p, str(in, "sdp")));
                if (first) {
                    JsonObject joined = new JsonObject();
                    joined.addProperty("t", "joined");
                    joined.add("person", person(p));
                    toRoom(r, joined, p);
                    for (Peer other : r.people.values()) offer(other);
                    if (r.crew != null) roomsChanged(r.crew);
                    hub.presenceChanged(p.user);
                }
                break;
            }
            case "sync":
                p.send(hello(r, p, null));
                break;
            case "set": {
                p.mute = bool(in, "mute");
                p.deaf = bool(in, "deaf");
                JsonObject state = frame("state", "u", p.user.id);
                state.addProperty("mute", p.mute);
                state.addProperty("deaf", p.deaf);
                toRoom(r, state, p);
                break;
            }
            case "turn": {
                JsonObject ice = new JsonObject();
                ice.add("urls", strings("turn:127.0.0.1:3478?transport=udp"));
                ice.addProperty("username", p.user.id);
                ice.addProperty("credential", hex(8));
                ack.add("ice", ice);
                p.send(ack);
                break;
            }
            case "invite":
            case "cancel": {
                SocialStandIn.User to = hub.users.get(str(in, "to"));
                if (to == null || !p.user.friends.containsKey(to.id) && (r.crew == null
                        || !hub.crews.get(r.crew).members.containsKey(to.id))) {
                    p.send(withRid(errorFrame("friend_not_found"), rid));
                    break;
                }
                if (t.equals("invite")) {
                    ring(r, p.user, to);
                    JsonObject ring = frame("ring", "to", to.id);
                    ring.addProperty("until", r.rings.get(to.id));
                    toRoom(r, ring, null);
                } else if (r.rings.remove(to.id) != null) {
                    JsonObject end = frame("voice_ring_end", "room", r.id);
                    end.addProperty("reason", "cancelled");
                    hub.toUser(to.id, end);
                    JsonObject f = frame("ring_end", "to", to.id);
                    f.addProperty("why", "cancelled");
                    toRoom(r, f, null);
                }
                p.send(ack);
                break;
            }
            case "mod": {
                String act = str(in, "act");
                Peer target = r.people.get(str(in, "to"));
                boolean allowed = p.user.id.equals(r.leader) || r.mods.contains(p.user.id)
                    || r.crew == null && "close".equals(act) && p.user.id.equals(r.caller);
                if (!allowed) {
                    p.send(withRid(errorFrame("not_permitted"), rid));
                    break;
                }
                switch (act == null ? "" : act) {
                    case "kick":
                        if (target != null) {
                            target.send(frame("kicked", "room", r.id));
                            gone(target, "kicked");
                            target.ws.close(1000, "kicked");
                        }
                        break;
                    case "mute":
                    case "unmute":
                        if (target != null) {
                            JsonObject state = frame("state", "u", target.user.id);
                            state.addProperty("sm", act.equals("mute"));
                            toRoom(r, state, null);
                        }
                        break;
                    case "mod":
                    case "unmod":
                        if (target != null) {
                            if (act.equals("mod")) r.mods.add(target.user.id);
                            else r.mods.remove(target.user.id);
                            target.send(frame("me", "role", act.equals("mod") ? "m" : "u"));
                            toRoom(r, roomFrame(r), null);
                        }
                        break;
                    case "move": {
                        Room to = ("g" + r.crew).equals(str(in, "room")) ? general(hub.crews.get(r.crew)) : rooms.get(str(in, "room"));
                        if (target == null || to == null || to == r || to.crew == null || !to.crew.equals(r.crew)) {
                            p.send(withRid(errorFrame("room_not_found"), rid));
                            return;
                        }
                        JsonObject moved = frame("moved", "room", to.id);
                        moved.addProperty("ticket", ticket(to, target.user));
                        target.send(moved);
                        gone(target, "moved");
                        target.ws.close(1000, "moved");
                        break;
                    }
                    case "name":
                        if (!nameFits(str(in, "name"))) {
                            p.send(withRid(errorFrame("invalid_name"), rid));
                            return;
                        }
                        r.name = str(in, "name").trim();
                        toRoom(r, roomFrame(r), null);
                        if (r.crew != null) roomsChanged(r.crew);
                        break;
                    case "close":
                        p.send(ack);
                        close(r, "leader");
                        return;
                    default:
                        p.send(withRid(errorFrame("unavailable"), rid));
                        return;
                }
                p.send(ack);
                break;
            }
            case "leave":
                gone(p, "left");
                p.ws.close(1000, "left");
                break;
            case "rchat": {
                JsonObject line = obj("id", String.valueOf(System.currentTimeMillis() * 10 + r.chat.size() % 10));
                line.addProperty("u", p.user.id);
                line.addProperty("at", System.currentTimeMillis());
                if (str(in, "st") != null) line.addProperty("st", str(in, "st"));
                else line.addProperty("text", str(in, "text") == null ? "" : str(in, "text"));
                line.addProperty("seal", hex(6));
                r.chat.add(line);
                ack.add("m", line.deepCopy());
                p.send(ack);
                JsonObject f = new JsonObject();
                f.addProperty("t", "rchat");
                f.add("m", line);
                toRoom(r, f, p);
                break;
            }
            case "rchat_del": {
                String id = str(in, "id");
                r.chat.removeIf(l -> id != null && id.equals(str(l, "id")) && p.user.id.equals(str(l, "u")));
                p.send(ack);
                JsonObject f = frame("rchat_deleted", "id", id);
                f.addProperty("by", "self");
                toRoom(r, f, p);
                break;
            }
            case "watch": {
                Peer target = r.people.get(str(in, "u"));
                if (target == null || !target.sharing || num(in, "n") != 1) {
                    p.send(withRid(errorFrame("not_sharing"), rid));
                    break;
                }
                p.watching = target.user.id;
                p.watchAnswered = false;
                p.watchLayer = str(in, "layer");
                p.send(ack);
                // The watch offer carries one VP8 video section under the mid v1, with the same
                // fixed ICE credentials as the audio sections and no a=fingerprint or candidate
                // lines. A WebRTC endpoint needs a fingerprint to set up DTLS-SRTP, so this SDP
                // only stands in for the exchange and no media can flow over it.
                String sdp = head().append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 127.0.0.1\r\n")
                    .append("a=ice-ufrag:room\r\na=ice-pwd:roomroomroomroomroomroom\r\n")
                    .append("a=mid:v1\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n").toString();
                JsonObject woffer = frame("woffer", "sdp", sdp);
                JsonObject mid = obj("u", target.user.id);
                mid.addProperty("n", 1);
                mid.addProperty("k", "v");
                JsonObject mids = new JsonObject();
                mids.add("v1", mid);
                woffer.add("mids", mids);
                woffer.addProperty("fresh", true);
                p.send(woffer);
                break;
            }
            case "wanswer":
                p.watchAnswered = p.watching != null && str(in, "sdp") != null;
                break;
            case "unwatch":
                p.watching = null;
                p.watchAnswered = false;
                break;
            default:
                break;
        }
    }

    private JsonObject hello(Room r, Peer p, String offer) {
        JsonObject hello = new JsonObject();
        hello.addProperty("t", "hello");
        JsonObject room = obj("id", r.id);
        room.addProperty("kind", r.crew == null ? "f" : "c");
        if (r.crew != null) room.addProperty("crew", r.crew);
        if (r.name != null) room.addProperty("name", r.name);
        if (r.leader != null) room.addProperty("leader", r.leader);
        room.add("mods", strings(r.mods.toArray(new String[0])));
        room.addProperty("max", r.max);
        room.addProperty("chat", true);
        room.addProperty("grew", r.people.size() > 2);
        hello.add("room", room);
        JsonObject me = obj("role", p.user.id.equals(r.leader) ? "l" : r.mods.contains(p.user.id) ? "m" : "u");
        me.add("watch", new JsonArray());
        hello.add("me", me);
        JsonArray people = new JsonArray();
        for (Peer other : r.people.values()) if (other != p && other.joined) people.add(person(other));
        hello.add("people", people);
        JsonArray rings = new JsonArray();
        for (Map.Entry<String, Long> e : r.rings.entrySet()) {
            JsonObject ring = obj("to", e.getKey());
            ring.addProperty("until", e.getValue());
            rings.add(ring);
        }
        hello.add("rings", rings);
        if (offer != null) hello.addProperty("sdp", answer(offer));
        hello.addProperty("now", now());
        return hello;
    }

    private JsonObject person(Peer p) {
        JsonObject o = obj("u", p.user.id);
        o.addProperty("j", p.at);
        o.addProperty("mute", p.mute);
        o.addProperty("deaf", p.deaf);
        JsonObject card = hub.profile(p.user);
        card.remove("badge");
        o.add("card", card);
        if (p.sharing) o.add("sh", shares(p));
        return o;
    }

    private static JsonArray shares(Peer p) {
        JsonArray sh = new JsonArray();
        if (!p.sharing) return sh;
        JsonObject one = obj("n", 1);
        one.addProperty("src", "screen");
        // th: the thumbnail's stamp, positive and changing with the picture.
        if (p.thumb != null) one.addProperty("th", java.util.Arrays.hashCode(p.thumb) & 0x7fffffff | 1);
        sh.add(one);
        return sh;
    }

    /** Offers one receive section per other joined person; nothing when that is unchanged. */
    private void offer(Peer p) {
        if (!p.joined) return;
        Map<String, String> now = new LinkedHashMap<>();
        for (Peer other : p.room.people.values()) {
            if (other == p || !other.joined) continue;
            String mid = null;
            for (Map.Entry<String, String> e : p.mids.entrySet()) if (e.getValue().equals(other.user.id)) mid = e.getKey();
            now.put(mid == null ? String.valueOf(p.mids.size() + now.size() + 1) : mid, other.user.id);
        }
        if (now.equals(p.mids)) return;
        p.mids.clear();
        p.mids.putAll(now);
        StringBuilder sdp = head();
        for (String mid : now.keySet()) section(sdp, mid, "sendonly");
        JsonObject f = frame("offer", "sdp", sdp.toString());
        JsonObject mids = new JsonObject();
        for (Map.Entry<String, String> e : now.entrySet()) mids.addProperty(e.getKey(), e.getValue());
        f.add("mids", mids);
        p.send(f);
    }

    /**
     * Builds an answer with one recvonly Opus section for each a=mid line in the offer, in the
     * offer's order, and ignores every other line. If an offer has mids audio0 and v1, the answer
     * gets two audio sections for those mids, even though v1 may have been video. A WebRTC answer
     * must match each offered m-line's media type and port, and this one does not.
     */
    private static String answer(String offer) {
        StringBuilder sdp = head();
        for (String line : offer.split("\r?\n")) if (line.startsWith("a=mid:")) section(sdp, line.substring(6).trim(), "recvonly");
        return sdp.toString();
    }

    /**
     * The origin line is always the same, session id 1 and version 2, whatever is offered. In SDP
     * the version should grow with each renegotiation, so every offer and answer here looks like
     * the same session version.
     */
    private static StringBuilder head() {
        return new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    /**
     * Every section in every room gets the same ice-ufrag and ice-pwd and no fingerprint or
     * candidates. WebRTC peers use fresh ICE credentials per session and need a=fingerprint, so
     * this SDP is only shaped like a media server's, and nothing here sends or receives audio.
     */
    private static void section(StringBuilder b, String mid, String direction) {
        b.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\n")
            .append("a=ice-ufrag:room\r\na=ice-pwd:roomroomroomroomroomroom\r\n")
            .append("a=mid:").append(mid).append("\r\na=").append(direction).append("\r\n")
            .append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
    }

    private void gone(Peer p, String why) {
        Room r = p.room;
        if (r.people.get(p.user.id) != p) return;
        r.people.remove(p.user.id);
        if (p.joined) {
            JsonObject left = frame("left", "u", p.user.id);
            left.addProperty("why", why);
            toRoom(r, left, null);
            for (Peer other : r.people.values()) offer(other);
        }
        // A friend room ends when one person is left with nobody rung, or when nobody is left
        // (the caller gone while it rang: the rung phones stop ringing).
        if (r.crew == null && (r.people.isEmpty() || r.people.size() <= 1 && r.rings.isEmpty())) {
            close(r, "alone");
        } else if (r.crew != null) {
            roomsChanged(r.crew);
        }
        hub.presenceChanged(p.user);
    }

    private void close(Room r, String why) {
        rooms.remove(r.id);
        for (String to : r.rings.keySet()) {
            JsonObject end = frame("voice_ring_end", "room", r.id);
            end.addProperty("reason", "ended");
            hub.toUser(to, end);
        }
        for (Iterator<Peer> it = new ArrayList<>(r.people.values()).iterator(); it.hasNext(); ) {
            Peer p = it.next();
            r.people.remove(p.user.id);
            p.send(frame("closed", "why", why));
            p.ws.close(1000, why);
            hub.presenceChanged(p.user);
        }
        if (r.crew != null) roomsChanged(r.crew);
    }

    private void toRoom(Room r, JsonObject f, Peer except) {
        for (Peer p : r.people.values()) if (p != except && p.joined) p.send(f);
    }

    private JsonObject roomFrame(Room r) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "room");
        if (r.name != null) f.addProperty("name", r.name);
        if (r.leader != null) f.addProperty("leader", r.leader);
        f.add("mods", strings(r.mods.toArray(new String[0])));
        f.addProperty("max", r.max);
        f.addProperty("chat", true);
        return f;
    }

    /** A room name: 3 to 24 characters once trimmed. */
    private static boolean nameFits(String name) {
        String n = name == null ? "" : name.trim();
        int chars = n.codePointCount(0, n.length());
        return chars >= 3 && chars <= 24;
    }

    private static JsonObject withRid(JsonObject f, JsonElement rid) {
        if (rid != null) f.add("rid", rid);
        return f;
    }

    // ---- what the presence hub shows ------------------------------------------------------------

    JsonObject service() {
        JsonObject s = obj("on", true);
        s.addProperty("friendMax", 8);
        s.addProperty("crewMax", 16);
        s.addProperty("crewRooms", CREW_ROOMS);
        s.addProperty("ringSeconds", RING_SECONDS);
        s.addProperty("idleMinutes", 30);
        s.addProperty("kbps", 32);
        s.addProperty("manage", true);
        return s;
    }

    private JsonObject crewEntry(String crewId, String me) {
        JsonObject o = obj("crew", crewId);
        JsonArray list = new JsonArray();
        for (Room r : rooms.values()) {
            if (!crewId.equals(r.crew)) continue;
            JsonObject room = obj("id", r.id);
            room.addProperty("name", r.name);
            List<String> ids = new ArrayList<>();
            for (Peer p : r.people.values()) if (p.joined) ids.add(p.user.id);
            room.add("ids", strings(ids.toArray(new String[0])));
            room.addProperty("max", r.max);
            room.addProperty("own", me.equals(r.leader));
            list.add(room);
        }
        o.add("rooms", list);
        return o;
    }

    JsonArray crewRooms(SocialStandIn.User me) {
        JsonArray out = new JsonArray();
        for (SocialStandIn.Crew c : hub.crews.values()) {
            if (c.members.containsKey(me.id) && !roomsOf(c.id).isEmpty()) out.add(crewEntry(c.id, me.id));
        }
        return out;
    }

    private void roomsChanged(String crewId) {
        SocialStandIn.Crew c = hub.crews.get(crewId);
        if (c == null) return;
        for (String uid : c.members.keySet()) {
            JsonObject f = crewEntry(crewId, uid);
            f.addProperty("t", "voice_rooms");
            hub.toUser(uid, f);
        }
    }

    boolean inRoom(String userId) {
        for (Room r : rooms.values()) {
            Peer p = r.people.get(userId);
            if (p != null && p.joined) return true;
        }
        return false;
    }

    void crewGone(String crewId) {
        for (Room r : new ArrayList<>(rooms.values())) if (crewId.equals(r.crew)) close(r, "crew");
    }

    void dropUser(String userId, int code) {
        for (Room r : new ArrayList<>(rooms.values())) {
            Peer p = r.people.get(userId);
            if (p != null) {
                gone(p, "gone");
                p.ws.close(code, "session ended");
            }
        }
    }

    void close() {
        synchronized (hub) {
            for (Room r : new ArrayList<>(rooms.values())) for (Peer p : r.people.values()) if (p.ws != null) p.ws.close(1001, "going away");
        }
    }
}
