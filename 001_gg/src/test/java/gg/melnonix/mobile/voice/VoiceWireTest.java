/*
 * Tests VoiceWire.parse, which reads one signalling frame's text into a Message whose kind and
 * fields the tests check. Frames that are not JSON, or that lack a field their kind needs, come
 * back as UNKNOWN. The last test covers the room id format that isRoomId accepts.
 */
package gg.melnonix.mobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The voice signalling codec: what is read from the server's frames and what is refused. */
public class VoiceWireTest {

    /**
     * Test frames use single quotes for readability and become strict JSON here, so a frame text
     * cannot hold an apostrophe.
     */
    private static VoiceWire.Message parse(String text) {
        return VoiceWire.parse(text.replace('\'', '"'));
    }

    @Test
    public void helloCarriesTheRoomPeopleRingsAndAnswer() {
        // Room kind 'c' makes crewRoom true, role 'l' reads as LEADER, and the person with an
        // empty id is left out. rings maps each callee to its until value.
        VoiceWire.Message m = parse("{'t':'hello','room':{'id':'c0123456789abcdef','kind':'c','crew':'k1','name':'Genel','max':8,'chat':true},"
            + "'me':{'role':'l'},'people':[{'u':'7','mute':true},{'u':''}],'rings':[{'to':'9','until':50}],'sdp':'v=0','now':40}");
        assertEquals(VoiceWire.Kind.HELLO, m.kind);
        assertTrue(m.crewRoom);
        assertEquals(VoiceWire.Role.LEADER, m.role);
        assertEquals(1, m.people.size());
        assertTrue(m.people.get(0).mute);
        assertEquals(Long.valueOf(50), m.rings.get("9"));
        assertEquals("v=0", m.sdp);
    }

    @Test
    public void offerMidsKeepOnlyPlainValues() {
        // String and number values are kept as strings, and the object-valued mid is dropped.
        VoiceWire.Message m = parse("{'t':'offer','sdp':'v=0','mids':{'1':'7','2':{'u':'8'},'3':9}}");
        assertEquals(VoiceWire.Kind.OFFER, m.kind);
        assertEquals("7", m.mids.get("1"));
        assertFalse(m.mids.containsKey("2"));
        assertEquals("9", m.mids.get("3"));
    }

    @Test
    public void aStateFrameLeavesUnsaidFlagsUnchanged() {
        // An absent deaf stays null, while q is stored as VoiceWire.quality maps it.
        VoiceWire.Message m = parse("{'t':'state','u':'7','mute':true,'q':9}");
        assertEquals(Boolean.TRUE, m.mute);
        assertNull(m.deaf);
        assertEquals(Integer.valueOf(VoiceWire.quality(9)), m.q);
    }

    @Test
    public void framesMissingWhatTheyNeedAreUnknown() {
        // Per this test, error and moved frames shaped like these count as missing what they need.
        assertEquals(VoiceWire.Kind.UNKNOWN, parse("{'t':'error','rid':3}").kind);
        assertEquals(VoiceWire.Kind.UNKNOWN, parse("{'t':'moved','room':'f0123456789abcdef'}").kind);
        assertEquals(VoiceWire.Kind.UNKNOWN, parse("not json").kind);
        assertEquals(VoiceWire.ClosedWhy.NO_ANSWER, parse("{'t':'closed','why':'no_answer'}").closedWhy);
    }

    @Test
    public void roomIdsAreAKindLetterAndSixteenLowerHexDigits() {
        assertTrue(VoiceWire.isRoomId("f0123456789abcdef"));
        // Each rejected id fails on one point: the kind letter, uppercase hex digits, or its
        // length.
        assertFalse(VoiceWire.isRoomId("x0123456789abcdef"));
        assertFalse(VoiceWire.isRoomId("f0123456789ABCDEF"));
        assertFalse(VoiceWire.isRoomId("f0123"));
    }
}
