/*
 * Tests VoiceMachine as a state machine that has no socket or audio engine. Each input (join,
 * engine attached, engine offer, socket open, message or close, tick) returns a list of Effects,
 * and the helpers here filter that list by kind. Time goes in as plain millisecond numbers and
 * randomness comes from a Random seeded with 1, so backoff deadlines repeat from run to run.
 * Socket callbacks carry the generation taken from the CONNECT effect that opened the socket.
 */
package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The call's state machine: joining, the SDP hand-over, dropped sockets and their backoff, endings. */
public class VoiceMachineTest {
    /**
     * Passes VoiceWire.isRoomId, a kind letter and sixteen lowercase hex digits, whereas the plain
     * "room" used further down does not.
     */
    private static final String ROOM = "f0123456789abcdef";

    /**
     * Prefs that store nothing: every volume reads 100, nobody is muted locally and sounds are
     * off.
     */
    private static final VoiceMachine.Prefs PREFS = new VoiceMachine.Prefs() {
        @Override public int volume(String id) { return 100; }
        @Override public void setVolume(String id, int volume) {}
        @Override public boolean mutedForMe(String id) { return false; }
        @Override public void setMutedForMe(String id, boolean muted) {}
        @Override public boolean sounds() { return false; }
    };

    /**
     * Keeps the effects of one kind in the order the machine returned them.
     */
    private static List<VoiceMachine.Effect> of(List<VoiceMachine.Effect> effects, VoiceMachine.Effect.Kind kind) {
        List<VoiceMachine.Effect> out = new ArrayList<>();
        for (VoiceMachine.Effect e : effects) if (e.kind == kind) out.add(e);
        return out;
    }

    /**
     * Joins every SEND frame in order, so one contains() check covers everything sent by a single
     * input.
     */
    private static String sent(List<VoiceMachine.Effect> effects) {
        StringBuilder b = new StringBuilder();
        for (VoiceMachine.Effect e : of(effects, VoiceMachine.Effect.Kind.SEND)) b.append(e.frame);
        return b.toString();
    }

    /**
     * Returns the asked kind if any ENGINE effect carries it, else null, so comparing against the
     * expected kind works as a presence check.
     */
    private static VoiceMachine.Command.Kind command(List<VoiceMachine.Effect> effects, VoiceMachine.Command.Kind kind) {
        for (VoiceMachine.Effect e : of(effects, VoiceMachine.Effect.Kind.ENGINE)) if (e.command.kind == kind) return kind;
        return null;
    }

    /** A machine joined to a friend room whose engine has attached; returns the socket's generation. */
    private static long joined(VoiceMachine m) {
        // Without an account set, join is refused, as the first test shows.
        m.setMe("7");
        // The third Start value, "9", comes back later as the friend named on the end-of-call
        // notice.
        List<VoiceMachine.Effect> join = m.join(new VoiceMachine.Start(ROOM, "t1", "9", true), VoiceMachine.Service.DEFAULT, 0, 0);
        VoiceMachine.Effect connect = of(join, VoiceMachine.Effect.Kind.CONNECT).get(0);
        assertEquals("t1", connect.ticket);
        assertEquals(VoiceMachine.Command.Kind.JOIN, command(m.engineAttached(), VoiceMachine.Command.Kind.JOIN));
        // An offer made before the socket opens yields no effects.
        assertTrue(m.engineOffer("offer-sdp", "0").isEmpty());
        // Opening the socket with the CONNECT generation sends the held offer.
        assertTrue("the offer waits for the socket", sent(m.socketOpen(connect.generation, 10)).contains("offer-sdp"));
        return connect.generation;
    }

    @Test
    public void aJoinWithoutAnAccountOrRoomIsRefused() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        assertTrue(of(m.join(new VoiceMachine.Start(ROOM, "t", null, true), VoiceMachine.Service.DEFAULT, 0, 0),
            VoiceMachine.Effect.Kind.CONNECT).isEmpty());
        m.setMe("7");
        // With the account set, a room id that fails isRoomId is still refused.
        assertTrue(of(m.join(new VoiceMachine.Start("room", "t", null, true), VoiceMachine.Service.DEFAULT, 0, 0),
            VoiceMachine.Effect.Kind.CONNECT).isEmpty());
        assertFalse(m.inRoom());
    }

    @Test
    public void aNewEngineIsAskedForAnOfferTheOldOneNeverGave() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        m.setMe("7");
        m.join(new VoiceMachine.Start(ROOM, "t1", null, true), VoiceMachine.Service.DEFAULT, 0, 0);
        // The second attach, by a new engine, again yields JOIN, because the first engine never
        // gave an offer.
        assertEquals(VoiceMachine.Command.Kind.JOIN, command(m.engineAttached(), VoiceMachine.Command.Kind.JOIN));
        assertEquals(VoiceMachine.Command.Kind.JOIN, command(m.engineAttached(), VoiceMachine.Command.Kind.JOIN));
    }

    @Test
    public void theServersAnswerGoesToTheEngineAndFlagsGoBack() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        long g = joined(m);
        // A hello with an sdp field carries the server's answer.
        List<VoiceMachine.Effect> hello = m.socketMessage(g, VoiceWire.parse(
            "{\"t\":\"hello\",\"room\":{\"id\":\"" + ROOM + "\",\"kind\":\"f\"},\"me\":{\"role\":\"u\"},\"people\":[],\"sdp\":\"answer-sdp\"}"), 20, 20);
        assertEquals(VoiceMachine.Command.Kind.ANSWER, command(hello, VoiceMachine.Command.Kind.ANSWER));
        // The machine also sends its flags as a "set" frame.
        assertTrue(sent(hello).contains("\"t\":\"set\""));
        assertTrue(sent(m.setMute(true)).contains("\"mute\":true"));
        assertTrue(m.mute());
    }

    @Test
    public void aDroppedSocketReconnectsAfterTheBackoffWithANewGeneration() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        // With this backoff, the delay after the first drop is expected to fall in the upper half
        // of a 1,000 ms window.
        m.setBackoff(new VoiceMachine.Backoff(1_000, 15_000, 0));
        long g = joined(m);
        m.socketMessage(g, VoiceWire.parse("{\"t\":\"hello\",\"room\":{\"id\":\"" + ROOM + "\"},\"people\":[]}"), 20, 20);
        // A close with code 1006 at t=1,000 yields exactly one DISCONNECT.
        List<VoiceMachine.Effect> drop = m.socketClosed(g, 1006, 1_000);
        assertEquals(1, of(drop, VoiceMachine.Effect.Kind.DISCONNECT).size());
        Long due = m.nextDeadline(1_000);
        assertNotNull(due);
        // Worked through: a drop at 1,000 plus a delay of 500 to 1,000 puts the deadline between
        // 1,500 and 2,000.
        assertTrue("upper half of the first window", due >= 1_500 && due <= 2_000);
        // One millisecond early, no reconnect happens.
        assertTrue(of(m.tick(due - 1, due - 1, 0), VoiceMachine.Effect.Kind.CONNECT).isEmpty());
        VoiceMachine.Effect again = of(m.tick(due, due, 0), VoiceMachine.Effect.Kind.CONNECT).get(0);
        assertTrue("frames of the old socket are dropped", again.generation != g);
        // A kicked frame tagged with the old generation yields no effects and leaves the call in
        // the room.
        assertTrue(m.socketMessage(g, VoiceWire.parse("{\"t\":\"kicked\"}"), 2_100, 2_100).isEmpty());
        assertTrue(m.inRoom());
        // a second drop in the same outage waits again, then connects once more
        m.socketClosed(again.generation, 1006, 3_000);
        // The second drop comes at 3,000, so the expected reconnect lies after 3,499 and no later
        // than 4,000.
        assertTrue(of(m.tick(3_499, 3_499, 0), VoiceMachine.Effect.Kind.CONNECT).isEmpty());
        assertEquals(1, of(m.tick(4_000, 4_000, 0), VoiceMachine.Effect.Kind.CONNECT).size());
    }

    @Test
    public void theServerEndsTheCallForTheReasonItGives() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        long g = joined(m);
        // The server's closed frame ends the call with a NOTICE.
        List<VoiceMachine.Effect> closed = m.socketMessage(g, VoiceWire.parse("{\"t\":\"closed\",\"why\":\"no_answer\"}"), 30, 30);
        VoiceMachine.Effect notice = of(closed, VoiceMachine.Effect.Kind.NOTICE).get(0);
        assertEquals(VoiceMachine.LeftReason.NO_ANSWER, notice.notice.reason);
        assertEquals("9", notice.notice.friend);
        // After a closed frame the machine holds neither the room nor its id.
        assertFalse(m.inRoom());
        assertNull(m.roomId());
    }

    @Test
    public void replacedSocketsEndQuietly() {
        VoiceMachine m = new VoiceMachine(PREFS, new Random(1));
        long g = joined(m);
        // Code 4000, the case this test treats as a replaced socket, ends the call without any
        // NOTICE.
        List<VoiceMachine.Effect> end = m.socketClosed(g, 4000, 40);
        assertTrue(of(end, VoiceMachine.Effect.Kind.NOTICE).isEmpty());
        assertFalse(m.inRoom());
    }
}
