/*
 * Tests the pure rule helpers that voice code relies on. VoiceRings covers ring timing, missed
 * calls and tickets, and VoiceRoomRules covers crew room order and powers. VoiceSdp covers
 * rewriting of Opus lines, and StreamView and StreamSound cover layer and gain choices. signedIn
 * builds a VoiceRings from a hub hello written with single quotes, which Gson's
 * JsonParser.parseString reads in lenient mode. Every time value is a plain number handed in, so
 * deadlines can be checked exactly.
 */
package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the voice jobs rest on: the ring table, crew room powers and order, Opus tuning, the stream layer. */
public class VoiceRulesTest {
    /**
     * ROOM is a friend room id, and CREW is a bare crew id whose general room id is "g" followed
     * by CREW.
     */
    private static final String ROOM = "f0123456789abcdef", CREW = "0123456789abcdef";

    private static VoiceRings signedIn() {
        VoiceRings rings = new VoiceRings();
        rings.setFlag(true);
        rings.setMe("me");
        // The hello allows three crew rooms and lists two, the second one marked as owned.
        rings.hubHello(JsonParser.parseString("{'caps':['voice1'],'voice':{'on':true,'crewRooms':3},"
                + "'voiceRooms':[{'crew':'" + CREW + "','rooms':[{'id':'c1111111111111111','name':'Oda 2','ids':['a']},"
                + "{'id':'c2222222222222222','name':'Oda 3','ids':[],'own':true}]}]}").getAsJsonObject());
        return rings;
    }

    private static List<VoiceRings.Effect.Kind> kinds(List<VoiceRings.Effect> effects) {
        List<VoiceRings.Effect.Kind> out = new ArrayList<>();
        for (VoiceRings.Effect e : effects) out.add(e.kind);
        return out;
    }

    @Test
    public void anUnansweredRingBecomesAMissedCallWhoseTicketLastsUntilTheCallEnds() {
        VoiceRings rings = signedIn();
        // The ticket "vt_1" rides on the ring and is checked through ticketFor below.
        VoiceRings.Ring ring = new VoiceRings.Ring(ROOM, "deniz", 1000, 1030, "vt_1", new ArrayList<>());
        assertTrue(kinds(rings.ring(ring, false, 50_000, 1000)).contains(VoiceRings.Effect.Kind.RING));
        assertEquals("vt_1", rings.ticketFor(ROOM, 1000));
        // The expected missed-call deadline is 80,000, which is 30,000 after the 50,000 passed to
        // ring.
        assertEquals(Long.valueOf(80_000), rings.nextDeadline());

        assertTrue(rings.tick(79_999).isEmpty());
        // At the deadline, the ring turns into a MISSED effect and leaves the ring list.
        assertTrue(kinds(rings.tick(80_000)).contains(VoiceRings.Effect.Kind.MISSED));
        assertTrue(rings.rings().isEmpty());
        // The ticket still resolves after the missed call, even at 1031, past the ring's 1030.
        assertEquals("vt_1", rings.ticketFor(ROOM, 1031));
        rings.ringEnd(ROOM, "ended");
        // Once ringEnd has run for the room, ticketFor gives null.
        assertNull("an ended call offers no ticket", rings.ticketFor(ROOM, 1032));

        rings.setIgnored(List.of("ece"));
        assertFalse(kinds(rings.ring(new VoiceRings.Ring("f1111111111111111", "ece", 1000, 1030, "vt_2", new ArrayList<>()),
                false, 50_000, 1000)).contains(VoiceRings.Effect.Kind.RING));
        assertTrue("an ignored caller never rings", rings.rings().isEmpty());
        // ROOM's ring is already gone through the missed call and the end, so a decline has
        // nothing to send.
        assertTrue("nothing to decline goes to the hub", rings.decline(ROOM).isEmpty());
    }

    @Test
    public void crewRoomsKeepTheGeneralRoomFirstAndPowersFollowTheRole() {
        VoiceRings rings = signedIn();
        List<VoiceRings.CrewRoom> rooms = rings.crewRooms(CREW);
        // The general room is listed first even though the hub sent only the two named rooms.
        assertEquals(List.of("g" + CREW, "c1111111111111111", "c2222222222222222"), ids(rooms));
        // General room plus two named rooms makes three, which reaches the hub's crewRooms limit
        // of 3.
        assertFalse("the placeholder general room counts against the limit", rings.canAddRoom(CREW));

        VoiceRings.CrewRoom general = rooms.get(0), other = rooms.get(1), own = rooms.get(2);
        assertFalse(VoiceRoomRules.powers(true, true, false, general).any());
        assertFalse(VoiceRoomRules.powers(true, false, false, other).any());
        VoiceRoomRules.Powers owner = VoiceRoomRules.powers(true, false, false, own);
        // On its own room, this caller may edit and remove but not reorder.
        assertTrue(owner.edit && owner.remove && !owner.order);
        assertFalse("not a member", VoiceRoomRules.powers(false, true, true, own).any());

        // Moving the owned room up by one swaps it with the other named room. The result lists
        // only those two ids, in their new order.
        assertEquals(List.of("c2222222222222222", "c1111111111111111"), VoiceRoomRules.moved(rooms, "c2222222222222222", -1));
        // The first named room has nothing but the general room above it, so the move gives null,
        // as does any move of the general room.
        assertNull(VoiceRoomRules.moved(rooms, "c1111111111111111", -1));
        assertNull(VoiceRoomRules.moved(rooms, "g" + CREW, 1));
        // " Kamp " fits, while the two-letter "ab" does not.
        assertTrue(VoiceRoomRules.nameFits(" Kamp ") && !VoiceRoomRules.nameFits("ab"));
    }

    private static List<String> ids(List<VoiceRings.CrewRoom> rooms) {
        List<String> out = new ArrayList<>();
        for (VoiceRings.CrewRoom r : rooms) out.add(r.id);
        return out;
    }

    @Test
    public void opusTuningEditsOpusPayloadsOnly() {
        // Two audio sections: payload 111 Opus with an fmtp line, payload 0 PCMU with its own
        // fmtp, and payload 109 written as uppercase OPUS with no fmtp line.
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=fmtp:0 x=1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 109\r\na=rtpmap:109 OPUS/48000/2\r\n";
        String tuned = VoiceSdp.tuneOpus(sdp, 32000, true, false);
        // The existing useinbandfec is rewritten in place and the other Opus keys are appended.
        // With these arguments, that gives usedtx=1 and useinbandfec=0.
        assertTrue(tuned.contains("a=fmtp:111 minptime=10;useinbandfec=0;stereo=0;sprop-stereo=0;maxaveragebitrate=32000;usedtx=1\r\n"));
        assertTrue("other codecs are left alone", tuned.contains("a=fmtp:0 x=1\r\n"));
        // The uppercase OPUS rtpmap still counts, and its new fmtp line goes right after it, with
        // useinbandfec placed last.
        assertTrue("an Opus payload without fmtp gets one after its rtpmap",
                tuned.endsWith("a=rtpmap:109 OPUS/48000/2\r\na=fmtp:109 stereo=0;sprop-stereo=0;maxaveragebitrate=32000;usedtx=1;useinbandfec=0\r\n"));
        // stereoOpus turns the stereo=0 that tuning wrote into stereo=1.
        assertTrue(VoiceSdp.stereoOpus(tuned).contains("a=fmtp:111 minptime=10;useinbandfec=0;stereo=1;"));
    }

    @Test
    public void theStreamLayerFollowsTheQualityChoiceThenTheBox() {
        // HIGH gives FULL and SAVER gives SMALL, whatever the other arguments.
        assertEquals(StreamView.FULL, StreamView.layerFor(StreamView.HIGH, 100, true, true, false));
        assertEquals(StreamView.SMALL, StreamView.layerFor(StreamView.SAVER, 2000, false, false, true));
        assertEquals(StreamView.SMALL, StreamView.layerFor(StreamView.AUTO, 2000, false, true, false));
        // Under AUTO, 400 gives FULL only when the last flag is set, 0 gives FULL, and 2000 with
        // the fourth argument set gives SMALL.
        assertEquals(StreamView.FULL, StreamView.layerFor(StreamView.AUTO, 400, false, false, true));
        assertEquals(StreamView.SMALL, StreamView.layerFor(StreamView.AUTO, 400, false, false, false));
        assertEquals(StreamView.FULL, StreamView.layerFor(StreamView.AUTO, 0, false, false, false));
        // An unknown quality name falls back to AUTO.
        assertEquals(StreamView.AUTO, StreamView.quality("bogus"));
        // The expected gains are 0.0 for 150 with the last flag set and 2.0 for 500 with both
        // flags clear.
        assertEquals(0.0, StreamSound.gain(150, false, true), 0);
        assertEquals(2.0, StreamSound.gain(500, false, false), 0);
    }
}
