/*
 * Builds the outbound JSON frames of voice signalling and reads inbound frames into one flat
 * Message. Each builder starts from frame(), which puts the frame type under "t", then adds its
 * own fields and returns the compact JSON string; join and sync also attach the CAPS list. parse
 * turns one inbound string into a Message whose kind says which fields were filled, and a frame
 * missing a required field, or one that throws while being read, ends up UNKNOWN. Nested records
 * such as Person, Share, Card and WatchMid come from their own static readers, and the list
 * readers drop entries those readers reject.
 */
package gg.melnonix.mobile.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Voice signalling frames. Every frame here is a small JSON message of a known type; the WebRTC
 * offer and answer travel as the SDP string inside one.
 */
public final class VoiceWire
{
    /** WebSocket close codes of the voice server. */
    public static final int
            CLOSE_REPLACED = 4000,
            CLOSE_SESSION_ENDED = 4001,
            CLOSE_PROTOCOL = 4003,
            CLOSE_RATE_LIMITED = 4008;

    /** Largest frame, in characters. */
    public static final int MAX_FRAME_CHARS = 16_384;

    public static final long SEAT_SECONDS = 120;

    private VoiceWire() {}

    /** {@code true} when the string could be a voice room id, of any kind. */
    public static boolean isRoomId( String id )
    {
        // A room id is exactly 17 characters: one kind letter, then 16 lowercase hex digits. A
        // null or any other length is rejected before charAt is reached.
        if( id == null || id.length() != 17 )
            return false;
        final char at = id.charAt( 0 );
        // Only f, g and c are accepted as the kind letter.
        if( at != 'f' && at != 'g' && at != 'c' )
            return false;
        for( int i = 1; i < 17; i++ )
        {
            final char c = id.charAt( i );
            // Uppercase hex fails this test, so "f" followed by "ABCDEF0123456789" is not a room
            // id.
            if( !( c >= '0' && c <= '9' || c >= 'a' && c <= 'f' ) )
                return false;
        }
        return true;
    }

    /** {@code true} for a friend room. */
    public static boolean isFriendRoom( String id )
    {
        // Checks only the first letter and does not validate the rest. A null id throws
        // NullPointerException here, whereas isRoomId returns false for null.
        return id.startsWith( "f" );
    }

    /** The general voice room id of a message channel: the channel id, prefixed. */
    public static String generalRoomOf( String messageChannel )
    {
        // No check is made on the channel id, so the result passes isRoomId only when the channel
        // id is 16 lowercase hex characters.
        return "g" + messageChannel;
    }

    /**
     * Every frame starts here, so its type sits under the key "t", the same key parse switches on.
     */
    private static JsonObject frame( String t )
    {
        JsonObject o = new JsonObject();
        o.addProperty( "t", t );
        return o;
    }

    /** Starts watching one of a user's shares. */
    public static String watch( String user, int n, String layer, int rid )
    {
        // The layer name is passed through StreamView.layer before it goes on the wire. rid is an
        // int that parse later reads back from ack and error frames into Message.rid.
        JsonObject f = frame( "watch" );
        f.addProperty( "u", user );
        f.addProperty( "n", n );
        f.addProperty( "layer", StreamView.layer( layer ) );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    public static String unwatch( String user, int n )
    {
        // Names the stream by the same user and share-number pair that watch uses, with no layer
        // and no rid.
        JsonObject f = frame( "unwatch" );
        f.addProperty( "u", user );
        f.addProperty( "n", n );
        return f.toString();
    }

    /** Changes the layer of a stream already watched. */
    public static String layer( String user, int n, String layer )
    {
        // Uses the same user and share-number pair as watch, but sends no rid.
        JsonObject f = frame( "layer" );
        f.addProperty( "u", user );
        f.addProperty( "n", n );
        f.addProperty( "layer", StreamView.layer( layer ) );
        return f.toString();
    }

    /** Answer to a {@code woffer}. */
    public static String wanswer( String sdp )
    {
        // Pairs with the WOFFER kind from parse. The main connection's offer is answered through
        // answer() instead, which has a different frame type.
        JsonObject f = frame( "wanswer" );
        f.addProperty( "sdp", sdp );
        return f.toString();
    }

    /** Capabilities this build understands, sent with join and sync. */
    static final String[] CAPS = { "share1", "live1", "share2", "rchat1" };

    private static JsonArray caps()
    {
        // Builds a fresh array from CAPS on each call, in array order, so any change to CAPS
        // changes what both join and sync announce.
        JsonArray a = new JsonArray();
        for( String c : CAPS )
            a.add( c );
        return a;
    }

    // outbound

    public static String join( String sdp, String mid )
    {
        // sdp and mid are optional: a null leaves the key out of the frame rather than sending a
        // JSON null. caps are attached in every case.
        JsonObject f = frame( "join" );
        if( sdp != null )
            f.addProperty( "sdp", sdp );
        if( mid != null )
            f.addProperty( "mid", mid );
        f.add( "caps", caps() );
        return f.toString();
    }

    public static String sync()
    {
        // Carries only the capability list, the same one join sends.
        JsonObject f = frame( "sync" );
        f.add( "caps", caps() );
        return f.toString();
    }

    /** Answer to the server's offer. */
    public static String answer( String sdp )
    {
        // Pairs with the OFFER kind from parse.
        JsonObject f = frame( "answer" );
        f.addProperty( "sdp", sdp );
        return f.toString();
    }

    public static String set( boolean mute, boolean deaf )
    {
        // Both flags go out every time, so a caller changing one must pass the current value of
        // the other.
        JsonObject f = frame( "set" );
        f.addProperty( "mute", mute );
        f.addProperty( "deaf", deaf );
        return f.toString();
    }

    public static String qualityFrame( int q )
    {
        // The level is clamped through quality(), so q = 5 goes out as 2 and q = -1 goes out as 0.
        JsonObject f = frame( "q" );
        f.addProperty( "v", quality( q ) );
        return f.toString();
    }

    public static String turn( int rid )
    {
        JsonObject f = frame( "turn" );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    public static String invite( String to, int rid )
    {
        // invite and cancel build the same shape and differ only in the frame type.
        JsonObject f = frame( "invite" );
        f.addProperty( "to", to );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    public static String cancel( String to, int rid )
    {
        JsonObject f = frame( "cancel" );
        f.addProperty( "to", to );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    public static String mod( ModAct act, String to, String room, String name, int rid )
    {
        // A null to, room or name leaves that key out. act goes out as the lowercase constant
        // name, so ModAct.KICK is sent as "kick".
        JsonObject f = frame( "mod" );
        f.addProperty( "act", act.wire() );
        if( to != null )
            f.addProperty( "to", to );
        if( room != null )
            f.addProperty( "room", room );
        if( name != null )
            f.addProperty( "name", name );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    /** Stops one of another user's shares. */
    public static String unshare( String to, int n, int rid )
    {
        // Shares the "mod" frame type and uses the UNSHARE act, but carries the share number n,
        // which mod() has no parameter for.
        JsonObject f = frame( "mod" );
        f.addProperty( "act", ModAct.UNSHARE.wire() );
        f.addProperty( "to", to );
        f.addProperty( "n", n );
        f.addProperty( "rid", rid );
        return f.toString();
    }

    public static String leave()
    {
        return frame( "leave" ).toString();
    }

    // room chat

    public static String roomChat( String text, int rid )
    {
        // roomChat and roomSticker share the "rchat" frame type. One sets "text" and the other
        // sets "st"; neither sets both.
        JsonObject f = frame( "rchat" );
        f.addProperty( "rid", rid );
        f.addProperty( "text", text );
        return f.toString();
    }

    public static String roomSticker( String st, int rid )
    {
        JsonObject f = frame( "rchat" );
        f.addProperty( "rid", rid );
        f.addProperty( "st", st );
        return f.toString();
    }

    public static String roomChatDelete( String id, int rid )
    {
        // Deletion uses its own frame type, "rchat_del", and the server's reply is parsed as
        // "rchat_deleted".
        JsonObject f = frame( "rchat_del" );
        f.addProperty( "rid", rid );
        f.addProperty( "id", id );
        return f.toString();
    }

    /** Clamps a quality level to 0..2. */
    public static int quality( long v )
    {
        // Clamps with min and then max: v = 7 gives min(2, 7) = 2, and v = -3 gives max(0, -3) =
        // 0. Taking a long lets raw JSON numbers be clamped before the int cast, so a huge value
        // cannot wrap around to a negative int.
        return (int) Math.max( 0, Math.min( 2, v ) );
    }

    // inbound

    /** Reads one inbound frame; a frame that cannot be read comes back as {@link Kind#UNKNOWN}. */
    public static Message parse( String text )
    {
        // m starts as UNKNOWN, and each case sets kind only after its required fields are present.
        // A break before that point returns a partly filled message that still reads as UNKNOWN.
        Message m = new Message();
        JsonObject o = Json.parseObject( text );
        // Text that does not parse as a JSON object returns the empty UNKNOWN message.
        if( o == null )
            return m;
        try
        {
            // A missing "t" becomes the empty string, which falls to default and leaves the
            // message UNKNOWN.
            switch( Json.str( o, "t", "" ) )
            {
                case "closed":
                    // A missing or unrecognised why maps to OFF through closedWhy(). closedUntil
                    // stays null when "until" is absent.
                    m.closedWhy = closedWhy( Json.str( o, "why", "" ) );
                    m.closedUntil = Json.numOrNull( o, "until" );
                    m.kind = Kind.CLOSED;
                    break;
                case "ring_end":
                {
                    m.to = Json.str( o, "to" );
                    // A ring end needs its target. why maps to NO_ANSWER for any value other than
                    // joined or cancelled, including a missing one.
                    if( m.to == null )
                        break;
                    String why = Json.str( o, "why", "" );
                    m.ringEndWhy = "joined".equals( why ) ? RingEndWhy.JOINED
                            : "cancelled".equals( why ) ? RingEndWhy.CANCELLED : RingEndWhy.NO_ANSWER;
                    m.kind = Kind.RING_END;
                    break;
                }
                case "joined":
                    // Person.read gives null for an entry without a user id, and the frame then
                    // stays UNKNOWN.
                    m.person = Person.read( Json.obj( o, "person" ) );
                    if( m.person != null )
                        m.kind = Kind.JOINED;
                    break;
                case "kicked":
                    m.kind = Kind.KICKED;
                    break;
                case "woffer":
                {
                    m.sdp = Json.str( o, "sdp" );
                    if( m.sdp == null )
                        break;
                    // The TreeMap keeps media line ids in string order, so "10" sorts before "2".
                    Map<String, WatchMid> mids = new TreeMap<>();
                    JsonObject mo = Json.obj( o, "mids" );
                    if( mo != null )
                    {
                        for( Map.Entry<String, JsonElement> e : mo.entrySet() )
                        {
                            // Non-object entries, and entries missing u or n, are skipped instead
                            // of failing the whole frame.
                            if( !e.getValue().isJsonObject() ) continue;
                            JsonObject w = e.getValue().getAsJsonObject();
                            String u = Json.str( w, "u" );
                            Long n = Json.numOrNull( w, "n" );
                            // Kind "a" marks an audio line. Any other value counts as video, and
                            // so does a missing k, which defaults to "v".
                            if( u != null && n != null )
                                mids.put( e.getKey(),
                                        new WatchMid( u, n.intValue(), !"a".equals( Json.str( w, "k", "v" ) ) ) );
                        }
                    }
                    m.watchMids = mids;
                    m.fresh = Json.bool( o, "fresh", false );
                    m.kind = Kind.WOFFER;
                    break;
                }
                case "me":
                    // Role.of turns a missing or unknown role into MEMBER.
                    m.role = Role.of( Json.str( o, "role" ) );
                    m.kind = Kind.ME;
                    break;
                case "ack":
                {
                    Long rid = Json.numOrNull( o, "rid" );
                    // rid stays null rather than 0 when absent, so callers can tell a missing id
                    // apart; the long is narrowed with intValue.
                    m.rid = rid != null ? Integer.valueOf( rid.intValue() ) : null;
                    JsonObject ice = Json.obj( o, "ice" );
                    // ice is filled only when its object is present. A missing username or
                    // credential becomes an empty string.
                    if( ice != null )
                        m.ice = new Ice( Json.strings( ice, "urls" ), Json.str( ice, "username", "" ),
                                Json.str( ice, "credential", "" ) );
                    // line may be null, and the frame is still an ACK without it.
                    m.line = RoomChat.Line.read( Json.obj( o, "m" ) );
                    m.kind = Kind.ACK;
                    break;
                }
                case "left":
                {
                    m.u = Json.str( o, "u" );
                    if( m.u == null )
                        break;
                    // A missing why defaults to "left", and any value other than gone, kicked or
                    // moved also maps to LEFT.
                    String why = Json.str( o, "why", "left" );
                    m.leftWhy = "gone".equals( why ) ? LeftWhy.GONE
                            : "kicked".equals( why ) ? LeftWhy.KICKED
                            : "moved".equals( why ) ? LeftWhy.MOVED : LeftWhy.LEFT;
                    m.kind = Kind.LEFT;
                    break;
                }
                case "ring":
                    m.to = Json.str( o, "to" );
                    if( m.to == null )
                        break;
                    // until defaults to 0 when missing.
                    m.until = Json.num( o, "until", 0 );
                    m.kind = Kind.RING;
                    break;
                case "room":
                {
                    m.name = Json.str( o, "name" );
                    m.leader = Json.str( o, "leader" );
                    m.mods = Json.strings( o, "mods" );
                    Long max = Json.numOrNull( o, "max" );
                    // A missing max becomes -1, matching the Message default. hello below uses 0
                    // for a missing max instead.
                    m.max = max == null ? -1 : max.intValue();
                    m.chat = Json.bool( o, "chat", false );
                    m.kind = Kind.ROOM;
                    break;
                }
                case "error":
                {
                    m.code = Json.str( o, "code" );
                    // code is the only required field. rid, retryAfter, until, reason and rule are
                    // all optional and stay null when absent.
                    if( m.code == null )
                        break;
                    Long rid = Json.numOrNull( o, "rid" );
                    m.rid = rid != null ? Integer.valueOf( rid.intValue() ) : null;
                    m.retryAfter = Json.numOrNull( o, "retryAfter" );
                    m.errorUntil = Json.numOrNull( o, "until" );
                    m.reason = Json.str( o, "reason" );
                    m.rule = Json.str( o, "rule" );
                    m.kind = Kind.ERROR;
                    break;
                }
                case "hello":
                {
                    // The room id is the only field whose absence blocks HELLO; the other room
                    // fields fall back to defaults.
                    JsonObject room = Json.obj( o, "room" );
                    String id = Json.str( room, "id" );
                    if( id == null )
                        break;
                    m.roomId = id;
                    // crewRoom comes from the room's "kind" field, not from the first letter of
                    // its id.
                    m.crewRoom = "c".equals( Json.str( room, "kind" ) );
                    m.crew = Json.str( room, "crew" );
                    m.name = Json.str( room, "name" );
                    m.leader = Json.str( room, "leader" );
                    m.mods = Json.strings( room, "mods" );
                    m.max = (int) Json.num( room, "max", 0 );
                    m.chat = Json.bool( room, "chat", false );
                    m.grew = Json.bool( room, "grew", false );
                    // role is read from the nested "me" object, the same object whose watch list
                    // is read below.
                    m.role = Role.of( Json.str( Json.obj( o, "me" ), "role" ) );
                    m.people = people( Json.arr( o, "people" ) );
                    Map<String, Long> rings = new TreeMap<>();
                    // Entries without a target are dropped. A later entry with the same target
                    // overwrites an earlier one, and a missing until becomes 0.
                    for( JsonObject r : Json.objects( o, "rings" ) )
                    {
                        String to = Json.str( r, "to" );
                        if( to != null )
                            rings.put( to, Json.num( r, "until", 0 ) );
                    }
                    m.rings = rings;
                    m.sdp = Json.str( o, "sdp" );
                    m.resume = Json.str( o, "resume" );
                    m.now = Json.numOrNull( o, "now" );
                    // Watch entries are grouped by user in a TreeMap, and share numbers keep their
                    // wire order with duplicates kept. For example,
                    // [{u:a,n:2},{u:b,n:1},{u:a,n:2}] gives {a:[2,2], b:[1]}.
                    Map<String, List<Integer>> watch = new TreeMap<>();
                    for( JsonObject w : Json.objects( Json.obj( o, "me" ), "watch" ) )
                    {
                        String u = Json.str( w, "u" );
                        Long n = Json.numOrNull( w, "n" );
                        if( u != null && n != null )
                        {
                            List<Integer> ns = watch.get( u );
                            if( ns == null )
                            {
                                ns = new ArrayList<>();
                                watch.put( u, ns );
                            }
                            ns.add( n.intValue() );
                        }
                    }
                    m.watch = watch;
                    m.kind = Kind.HELLO;
                    break;
                }
                case "moved":
                    // Both room and ticket are needed. The room is not checked with isRoomId.
                    m.roomId = Json.str( o, "room" );
                    m.ticket = Json.str( o, "ticket" );
                    if( m.roomId != null && m.ticket != null )
                        m.kind = Kind.MOVED;
                    break;
                case "offer":
                {
                    m.sdp = Json.str( o, "sdp" );
                    if( m.sdp == null )
                        break;
                    // Only primitive values are kept, read as strings, so a numeric 3 becomes "3";
                    // objects and arrays are skipped.
                    Map<String, String> mids = new TreeMap<>();
                    JsonObject mo = Json.obj( o, "mids" );
                    if( mo != null )
                    {
                        for( Map.Entry<String, JsonElement> e : mo.entrySet() )
                        {
                            if( e.getValue().isJsonPrimitive() )
                                mids.put( e.getKey(), e.getValue().getAsString() );
                        }
                    }
                    m.mids = mids;
                    m.kind = Kind.OFFER;
                    break;
                }
                case "rchat":
                    // A line that RoomChat.Line.read rejects leaves the frame UNKNOWN.
                    m.line = RoomChat.Line.read( Json.obj( o, "m" ) );
                    if( m.line != null )
                        m.kind = Kind.RCHAT;
                    break;
                case "state":
                {
                    m.u = Json.str( o, "u" );
                    if( m.u == null )
                        break;
                    // mute, deaf and sm stay null when absent or not boolean. That lets
                    // Person.with keep the earlier value of every field the frame omits.
                    m.mute = optBool( o, "mute" );
                    m.deaf = optBool( o, "deaf" );
                    m.sm = optBool( o, "sm" );
                    Long q = Json.numOrNull( o, "q" );
                    // q is clamped to 0..2, the same as in Person.read.
                    m.q = q != null ? Integer.valueOf( quality( q.longValue() ) ) : null;
                    JsonElement sh = o.get( "sh" );
                    // sh stays null when the key is missing or is not an array, so "no share info"
                    // stays distinct from an empty share list.
                    if( sh != null && sh.isJsonArray() )
                        m.sh = Share.list( sh.getAsJsonArray() );
                    m.kind = Kind.STATE;
                    break;
                }
                case "rchat_deleted":
                    m.chatId = Json.str( o, "id" );
                    // The id must pass RoomChat.isId, or the frame is dropped. by defaults to
                    // "self".
                    if( !RoomChat.isId( m.chatId ) )
                        break;
                    m.chatBy = Json.str( o, "by", "self" );
                    m.kind = Kind.RCHAT_DELETED;
                    break;
                case "rchat_log":
                {
                    List<RoomChat.Line> lines = new ArrayList<>();
                    for( JsonObject l : Json.objects( o, "ms" ) )
                    {
                        // A line that is earlier than the last kept line is dropped, not
                        // reordered: times 5, 3, 7 keep 5 and 7. A line that fails to read is also
                        // skipped.
                        RoomChat.Line line = RoomChat.Line.read( l );
                        // keep only lines in non-decreasing time order
                        if( line != null && ( lines.isEmpty() || lines.get( lines.size() - 1 ).at <= line.at ) )
                            lines.add( line );
                    }
                    m.lines = lines;
                    m.kind = Kind.RCHAT_LOG;
                    break;
                }
                default:
                    break;
            }
        }
        catch( RuntimeException e )
        {
            // Any RuntimeException while reading throws away the partly filled message and returns
            // a fresh UNKNOWN one.
            return new Message();
        }
        return m;
    }

    /**
     * Any unrecognised string, including the default parse passes for a missing why, maps to OFF.
     */
    static ClosedWhy closedWhy( String why )
    {
        switch( why )
        {
            case "budget": return ClosedWhy.BUDGET;
            case "account": return ClosedWhy.ACCOUNT;
            case "leader": return ClosedWhy.LEADER;
            case "elsewhere": return ClosedWhy.ELSEWHERE;
            case "crew": return ClosedWhy.CREW;
            case "alone": return ClosedWhy.ALONE;
            case "muted": return ClosedWhy.MUTED;
            case "staff": return ClosedWhy.STAFF;
            case "no_answer": return ClosedWhy.NO_ANSWER;
            default: return ClosedWhy.OFF;
        }
    }

    private static List<Person> people( JsonArray a )
    {
        // A null array gives an empty list. Non-objects and entries without a user id are dropped.
        List<Person> out = new ArrayList<>();
        if( a != null )
        {
            for( JsonElement e : a )
            {
                if( !e.isJsonObject() ) continue;
                Person p = Person.read( e.getAsJsonObject() );
                if( p != null ) out.add( p );
            }
        }
        return out;
    }

    /** The boolean under {@code key}, or {@code null} when it is missing or not a boolean. */
    private static Boolean optBool( JsonObject o, String key )
    {
        JsonElement e = o.get( key );
        // A string such as "true" is a primitive but not a boolean, so it gives null.
        if( e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() )
            return e.getAsBoolean();
        return null;
    }

    /** One parsed inbound frame; which fields are set depends on {@link #kind}. */
    public static final class Message
    {
        /**
         * Fields that the parsed case does not set keep these defaults, so readers should check
         * kind before trusting any field.
         */
        public Kind kind = Kind.UNKNOWN;

        /**
         * Set by ack and error, and null when the frame carries none.
         */
        public Integer rid;

        // rchat_log
        public List<RoomChat.Line> lines = Collections.emptyList();

        // ack, rchat
        public RoomChat.Line line;

        // hello
        public boolean crewRoom;
        public String crew;
        public String name;
        public String leader;
        public List<String> mods = Collections.emptyList();
        /**
         * Stays -1 when absent, except in hello, which writes 0.
         */
        public int max = -1;
        public boolean chat;
        public boolean grew;
        /**
         * Defaults to MEMBER, the same fallback Role.of uses.
         */
        public Role role = Role.MEMBER;
        public List<Person> people = Collections.emptyList();
        /** Ring target to the time it rings until. */
        public Map<String, Long> rings = Collections.emptyMap();
        public String sdp;
        public String resume;

        // offer
        public Map<String, String> mids = Collections.emptyMap();

        // joined / left / ring / kicked / moved / closed / ack
        public Person person;
        public String u;
        public LeftWhy leftWhy = LeftWhy.LEFT;
        public String roomId;
        public String ticket;

        public String to;
        /**
         * Set by ring, and 0 when the frame has no until.
         */
        public long until;
        public RingEndWhy ringEndWhy = RingEndWhy.NO_ANSWER;
        public String code;
        public ClosedWhy closedWhy = ClosedWhy.OFF;
        public Long closedUntil;

        // rchat_deleted
        public String chatId;
        public String chatBy;

        // ack
        public Ice ice;
        /** What this client is watching, as the server thinks it is, grouped by who is streamed. */
        public Map<String, List<Integer>> watch = Collections.emptyMap();

        // woffer, the watch peer's offer and what each of its media lines carries
        public Map<String, WatchMid> watchMids = Collections.emptyMap();

        // error
        public String reason;
        public Long retryAfter;
        public Long errorUntil;
        public String rule;

        // state
        public Boolean mute;
        public Boolean deaf;
        public Boolean sm;
        public Integer q;
        public List<Share> sh;
        /** The server's clock, from hello. */
        public Long now;
        /**
         * Set only by woffer, and false when absent.
         */
        public boolean fresh;

        @Override
        public String toString()
        {
            // Prints only the kind, for example "ring_end", and none of the field values.
            return kind.name().toLowerCase( Locale.ROOT );
        }
    }

    public enum Kind
    {
        /**
         * UNKNOWN is the default for every frame parse could not fully read.
         */
        HELLO, OFFER, JOINED, LEFT, STATE, ROOM, ME, RING, RING_END, KICKED, MOVED, CLOSED, ACK, ERROR, UNKNOWN,
        RCHAT, RCHAT_LOG, RCHAT_DELETED, WOFFER
    }

    /** A window somebody shared. */
    public static final class Share
    {
        /**
         * n is the share number, 1..255 when built by read. src defaults to "screen", and w and th
         * are never negative when read.
         */
        public final int n;
        public final String src;
        public final int w;
        public final long th;
        /** {@code "hold"} or {@code "min"}, otherwise null. */
        public final String st;

        public Share( int n, String src, int w, long th )
        {
            this( n, src, w, th, null );
        }

        public Share( int n, String src, int w, long th, String st )
        {
            this.n = n;
            this.src = src;
            this.w = w;
            this.th = th;
            // Any other st, including null, is stored as null.
            this.st = "hold".equals( st ) || "min".equals( st ) ? st : null;
        }

        static Share read( JsonObject o )
        {
            Long n = Json.numOrNull( o, "n" );
            // A missing n, or one outside 1..255, drops the share. w and th are floored at 0, and
            // w is cast to int after that.
            if( n == null || n < 1 || n > 255 )
                return null;
            return new Share(
                    n.intValue(),
                    Json.str( o, "src", "screen" ),
                    (int) Math.max( 0, Json.num( o, "w", 0 ) ),
                    Math.max( 0, Json.num( o, "th", 0 ) ),
                    Json.str( o, "st" ) );
        }

        static List<Share> list( JsonArray a )
        {
            // A null or empty array returns the immutable shared empty list instead of a new
            // ArrayList.
            if( a == null || a.size() == 0 )
                return Collections.emptyList();
            // The result is sorted by n ascending. Collections.sort is stable, so entries with
            // equal numbers keep their wire order.
            List<Share> out = new ArrayList<>();
            for( JsonElement e : a )
            {
                if( !e.isJsonObject() ) continue;
                Share s = read( e.getAsJsonObject() );
                if( s != null ) out.add( s );
            }
            // sorted by number
            Collections.sort( out, ( x, y ) -> Integer.compare( x.n, y.n ) );
            return out;
        }

        @Override
        public boolean equals( Object o )
        {
            if( !( o instanceof Share ) ) return false;
            Share s = (Share) o;
            // Compares every field. hashCode uses only n, which stays consistent because equal
            // shares always have equal n.
            return n == s.n && src.equals( s.src ) && w == s.w && th == s.th
                    && ( st == null ? s.st == null : st.equals( s.st ) );
        }

        @Override
        public int hashCode()
        {
            return n;
        }
    }

    public static final class Person
    {
        public final String u;
        /**
         * q is 0..2 when built by read. card may be null.
         */
        public final long j;
        public final boolean mute, deaf;
        public final boolean sm;
        public final int q;
        /** null when the entry has no card. */
        public final Card card;
        /** The windows somebody shares. */
        public final List<Share> sh;

        public Person( String u, long j, boolean mute, boolean deaf, boolean sm, int q, Card card )
        {
            // This constructor fills sh with an empty list, which equals relies on, since it calls
            // sh.equals without a null check.
            this( u, j, mute, deaf, sm, q, card, Collections.<Share>emptyList() );
        }

        public Person( String u, long j, boolean mute, boolean deaf, boolean sm, int q, Card card, List<Share> sh )
        {
            this.u = u;
            this.j = j;
            this.mute = mute;
            this.deaf = deaf;
            this.sm = sm;
            this.q = q;
            this.card = card;
            this.sh = sh;
        }

        public Person with( Boolean mute, Boolean deaf, Boolean sm, Integer q )
        {
            // Each null argument keeps the current value, matching the nullable fields of a STATE
            // message. with(true, null, null, 2) sets mute and q and keeps deaf and sm. q is not
            // clamped here. card and shares carry over.
            return new Person(
                    u, j,
                    mute == null ? this.mute : mute,
                    deaf == null ? this.deaf : deaf,
                    sm == null ? this.sm : sm,
                    q == null ? this.q : q,
                    card, sh );
        }

        public Person withShares( List<Share> sh )
        {
            // Copies every other field and replaces only the share list.
            return new Person( u, j, mute, deaf, sm, q, card, sh );
        }

        /** null when the entry has no user id. */
        static Person read( JsonObject o )
        {
            String u = Json.str( o, "u" );
            // An empty user id counts as missing.
            if( u == null || u.isEmpty() )
                return null;
            // q is clamped to 0..2, card may be null, and shares arrive sorted by number through
            // Share.list.
            return new Person(
                    u,
                    Json.num( o, "j", 0 ),
                    Json.bool( o, "mute", false ),
                    Json.bool( o, "deaf", false ),
                    Json.bool( o, "sm", false ),
                    quality( Json.num( o, "q", 0 ) ),
                    Card.read( Json.obj( o, "card" ) ),
                    Share.list( Json.arr( o, "sh" ) ) );
        }

        @Override
        public boolean equals( Object o )
        {
            if( !( o instanceof Person ) ) return false;
            Person p = (Person) o;
            // card is left out of equality, so entries that differ only in card compare equal.
            // hashCode uses only u.
            return u.equals( p.u ) && j == p.j
                    && mute == p.mute && deaf == p.deaf && sm == p.sm
                    && q == p.q && sh.equals( p.sh );
        }

        @Override
        public int hashCode()
        {
            return u.hashCode();
        }
    }

    public enum RingEndWhy { JOINED, CANCELLED, NO_ANSWER }

    public enum LeftWhy
    {
        GONE,
        KICKED, MOVED, LEFT;
    }

    public enum Role
    {
        /**
         * Each role's wire letter is what Role.of reads back.
         */
        LEADER( "l" ), MODERATOR( "m" ), MEMBER( "u" );

        public final String wire;

        Role( String wire )
        {
            this.wire = wire;
        }

        /** Anything unknown is a member, never an error. */
        public static Role of( String s )
        {
            // A null s gives MEMBER, because the equals calls are made on the literals.
            if( "l".equals( s ) ) return LEADER;
            if( "m".equals( s ) ) return MODERATOR;
            return MEMBER;
        }
    }

    public enum ModAct
    {
        MUTE, UNMUTE, KICK, UNKICK, MOVE, MOD, UNMOD, NAME, CLOSE,
        /** Stops a window somebody else shared. */
        UNSHARE;

        public String wire()
        {
            // The wire value follows the constant name, so MOVE is sent as "move", and renaming a
            // constant changes what goes on the wire.
            return name().toLowerCase( Locale.ROOT );
        }
    }

    public enum ClosedWhy
    {
        /**
         * OFF is the fallback for every why that closedWhy does not recognise.
         */
        LEADER, ALONE, NO_ANSWER, ELSEWHERE, CREW, BUDGET, STAFF, ACCOUNT, MUTED, OFF;
    }

    public static final class Ice
    {
        public final List<String> urls;
        public final String username;
        public final String credential;

        public Ice( List<String> urls, String username, String credential )
        {
            // urls comes from the "urls" array of the ack's ice object. username and credential
            // are empty strings when missing.
            this.urls = urls;
            this.username = username;
            this.credential = credential;
        }

        @Override
        public String toString()
        {
            // leaves out the credential
            return "<ice " + urls.size() + " urls>";
        }
    }

    /** Who a media line of a {@code woffer} is for. */
    public static final class WatchMid
    {
        public final String u;
        public final int n;
        public final boolean video;

        public WatchMid( String u, int n, boolean video )
        {
            // u and n name the watched user's share. video is false only for lines of kind "a".
            this.u = u;
            this.n = n;
            this.video = video;
        }

        @Override
        public boolean equals( Object o )
        {
            if( !( o instanceof WatchMid ) ) return false;
            WatchMid w = (WatchMid) o;
            return u.equals( w.u ) && n == w.n && video == w.video;
        }

        @Override
        public int hashCode()
        {
            // Mixes the user hash with n and the video flag. A user with hash h and n = 3 on video
            // gives 31h + 7.
            return u.hashCode() * 31 + n * 2 + ( video ? 1 : 0 );
        }

        @Override
        public String toString()
        {
            // Audio share 2 prints "a2". The user is left out.
            return ( video ? "v" : "a" ) + n;
        }
    }

    public static final class Card
    {
        /**
         * name is the display name, or the username when the display name is missing or empty.
         */
        public final String id, name;
        /** null when absent. */
        public final String avatar, avatarHash, discordId;

        public Card( String id, String name, String avatar, String avatarHash, String discordId )
        {
            this.id = id;
            this.name = name;
            this.avatar = avatar;
            this.avatarHash = avatarHash;
            this.discordId = discordId;
        }

        static Card read( JsonObject o )
        {
            // Both id and username are required, and a null object gives no card. Because of the
            // username fallback, name is never null on a card this method returns.
            if( o == null ) return null;
            String id = Json.str( o, "id" );
            String username = Json.str( o, "username" );
            if( id == null || username == null )
                return null;

            String display = Json.str( o, "displayName" );
            return new Card(
                    id,
                    display == null || display.isEmpty() ? username : display,
                    Json.str( o, "avatar" ),
                    Json.str( o, "avatarHash" ),
                    Json.str( o, "discordId" ) );
        }
    }

}
