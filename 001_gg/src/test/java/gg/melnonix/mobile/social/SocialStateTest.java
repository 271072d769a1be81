/*
 * Plain JUnit checks of SocialState, feeding it hub frames parsed from JSON and asserting the
 * merged friends, requests, presence, crews and groups. signedIn builds a baseline with me, one
 * friend ana, and one crew c1 that me founded. Each test then applies frames through apply(frame,
 * time) with rising times, and inspects the state and the notices apply returns.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;

/** How the hub's frames merge into the friends and crews state the screens show. */
public class SocialStateTest {
    /**
     * The ids are 18-digit strings that differ only in their last digit.
     */
    private static final String ME = "710000000000000001", ANA = "710000000000000002", BO = "710000000000000003";

    /**
     * Single quotes become double quotes so JSON can be written in Java strings without escapes;
     * no value may itself contain a quote.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static String person(String id, String name) {
        return "{'id':'" + id + "','username':'" + name + "'}";
    }

    private static SocialState signedIn() {
        SocialState state = new SocialState();
        state.setMe(SocialModel.Me.read(json("{'id':'" + ME + "','username':'me','status':'online'}")));
        // Besides ana, the payload carries limits, team and app features, and crew c1 "Wolves"
        // with tag WLF, listing me as founder.
        state.applyFriends(SocialModel.FriendsData.read(json("{'friends':[" + person(ANA, "ana") + "],"
            + "'limits':{'teamMembers':50},'teamFeatures':['multi','badges'],'features':['chat'],"
            + "'crews':[{'team':{'id':'c1','name':'Wolves','tag':'WLF','members':[{'profile':" + person(ME, "me")
            + ",'role':'founder'}]}}]}")));
        return state;
    }

    @Test
    public void helloReplacesPresenceAndLaterFramesUpdateIt() {
        SocialState state = signedIn();
        // A hello makes the state live and sets presence from its friends list, so ana, in the
        // launcher, counts as online.
        state.apply(json("{'t':'hello','caps':['chat'],'friends':[{'id':'" + ANA + "','state':'launcher'}]}"), 100);
        assertTrue(state.live());
        assertTrue(state.presence(ANA).online());
        // A later presence frame updates ana in place, and the game's host is read into host.
        state.apply(json("{'t':'presence','presence':{'id':'" + ANA + "','state':'playing','game':{'where':'server','host':'mc.example'}}}"), 101);
        assertEquals("mc.example", state.presence(ANA).host);
        // A second hello with an empty friends list clears ana, so a hello replaces presence
        // rather than merging into it.
        state.apply(json("{'t':'hello','friends':[]}"), 102);
        assertFalse("a new hello is the whole truth", state.presence(ANA).online());
    }

    @Test
    public void aRepeatedRequestStaysOneAndNotifiesOnce() {
        SocialState state = signedIn();
        // The same request from bo twice leaves one incoming entry, with a REQUEST notice the
        // first time and none the second.
        List<SocialState.Notice> first = state.apply(json("{'t':'request','from':" + person(BO, "bo") + "}"), 100);
        List<SocialState.Notice> again = state.apply(json("{'t':'request','from':" + person(BO, "bo") + "}"), 101);
        assertEquals(1, state.incoming().size());
        assertEquals(SocialState.Notice.Kind.REQUEST, first.get(0).kind);
        assertTrue(again.isEmpty());
        // request_cancelled with bo's id removes the entry.
        state.apply(json("{'t':'request_cancelled','id':'" + BO + "'}"), 102);
        assertTrue(state.incoming().isEmpty());
    }

    @Test
    public void friendsComeAndGoByFrame() {
        SocialState state = signedIn();
        // friend_added carries presence too, so bo is online at once and a FRIEND_ADDED notice
        // comes back.
        List<SocialState.Notice> n = state.apply(json("{'t':'friend_added','friend':" + person(BO, "bo")
            + ",'presence':{'id':'" + BO + "','state':'launcher'}}"), 100);
        assertTrue(state.isFriend(BO));
        assertTrue(state.presence(BO).online());
        assertEquals(SocialState.Notice.Kind.FRIEND_ADDED, n.get(0).kind);
        // Removing ana leaves bo as the only friend.
        state.apply(json("{'t':'friend_removed','id':'" + ANA + "'}"), 101);
        assertFalse(state.isFriend(ANA));
        assertEquals(1, state.friends().size());
    }

    @Test
    public void aCrewFrameWithoutTeamRemovesTheCrewAndItsBadge() {
        SocialState state = signedIn();
        // The badge frame for me ties crew c1 to my profile badge.
        state.apply(json("{'t':'badge','id':'" + ME + "','badge':{'crew':'c1','tag':'WLF','name':'Wolves'}}"), 100);
        assertNotNull(state.me().profile.badge);
        // A team frame without a team object clears both the crew and the badge that points at it.
        state.apply(json("{'t':'team','crew':'c1','by':'" + ME + "'}"), 101);
        assertNull(state.crew("c1"));
        assertNull(state.me().profile.badge);
    }

    @Test
    public void anOlderGroupsVersionNeverReplacesANewerOne() {
        SocialState state = signedIn();
        // Version 5 applied first; version 4 arriving later is ignored, so the version stays 5.
        state.apply(json("{'t':'groups','groups':{'version':5,'groups':[{'id':'g1','name':'Close'}]}}"), 100);
        state.apply(json("{'t':'groups','groups':{'version':4,'groups':[]}}"), 101);
        assertEquals(5, state.groups().version);
    }
}
