/*
 * Unit tests drive a ChatBook for the user ME directly with JSON frames, with no UI or network
 * involved. Each test builds a fresh book and feeds it either incoming hub frames through apply or
 * its own sends through write, sending, sent and notSent. It then checks the ordered entries,
 * unread counts, tombstones and reactions. The helpers build every frame inside the single
 * conversation CONV.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The conversation ledger: order, the outbox's hand-over to the hub's copy, deletes, reactions, reads. */
public class ChatBookTest {
    private static final String ME = "710000000000000001", ANA = "710000000000000002";
    /**
     * Derived from the two ids through ChatConv.direct, so every frame the tests build and every
     * lookup they make agree on one conversation key.
     */
    private static final String CONV = ChatConv.direct(ME, ANA);

    private static JsonObject json(String text) {
        // Single quotes become double quotes so frames can be written inline, which means message
        // text passed to these helpers must not contain an apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static String msg(long id, String from, String text) {
        // Builds one message object in CONV with its id, sender and text, plus a mac field made
        // from the id, so no two test messages share one.
        return "{'conv':'" + CONV + "','id':" + id + ",'from':'" + from + "','text':'" + text + "','mac':'mac" + id + "xyz'}";
    }

    private static List<Long> ids(ChatBook book) {
        List<Long> out = new ArrayList<>();
        // An entry that has no message yet, such as an unsent outbox entry, is listed as -1, so a
        // leftover outbox entry would show up in the id list.
        for (ChatBook.Entry e : book.entries(CONV)) out.add(e.message == null ? -1 : e.message.id);
        return out;
    }

    @Test
    public void messagesStandInIdOrderWhateverOrderTheyArrive() {
        ChatBook book = new ChatBook(ME);
        for (long id : new long[] {300, 100, 200}) {
            // Messages arrive as 300, 100, 200, and each one from the other user must first
            // produce a NEW event.
            List<ChatBook.Event> events = book.apply(json("{'t':'chat','msg':" + msg(id, ANA, "m" + id) + "}"));
            assertEquals(ChatBook.Event.Kind.NEW, events.get(0).kind);
        }
        // The entries come back sorted by id, 100, 200, 300, whatever order they arrived in.
        assertEquals(List.of(100L, 200L, 300L), ids(book));
        assertEquals(3, book.unread(CONV));
        // With three unread messages, markRead is expected to report true and bring the count to
        // zero.
        assertTrue(book.markRead(CONV));
        assertEquals(0, book.unread(CONV));
    }

    @Test
    public void aSentMessageLeavesTheOutboxForTheHubsCopy() {
        ChatBook book = new ChatBook(ME);
        // Puts "hello" in the outbox under nonce1 at time 1000, and frameOf must give the frame
        // carrying that text.
        ChatBook.Outbox o = book.write(CONV, "hello", "nonce1", 1000);
        assertEquals("hello", Json.str(book.frameOf(o), "text"));
        assertEquals(1, book.due(1000).size());
        // Once marked as sending at time 1000, the entry is no longer listed as due at that same
        // time.
        book.sending("nonce1", 1000);
        assertTrue(book.due(1000).isEmpty());
        // The hub's copy, with id 500, replaces the outbox entry, so the nonce lookup finds
        // nothing and only 500 is listed, with no -1 left.
        book.sent("nonce1", json(msg(500, ME, "hello")));
        assertNull(book.outbox("nonce1"));
        assertEquals(List.of(500L), ids(book));
        // the hub's echo of my own message is no news
        List<ChatBook.Event> echo = book.apply(json("{'t':'chat','msg':" + msg(500, ME, "hello") + "}"));
        assertFalse(echo.isEmpty() && echo.get(0).kind == ChatBook.Event.Kind.NEW);
        // The echo of my own message adds nothing to the unread count.
        assertEquals(0, book.unread(CONV));
    }

    @Test
    public void aDeletedMessageIsNotBroughtBackByALateSync() {
        ChatBook book = new ChatBook(ME);
        book.apply(json("{'t':'chat','msg':" + msg(100, ANA, "oops") + "}"));
        // The delete frame names the message id, who deleted it and when.
        book.apply(json("{'t':'chat_deleted','conv':'" + CONV + "','id':100,'by':'" + ANA + "','at':5}"));
        assertNull(book.message(CONV, 100));
        // The message is removed, but its tombstone stays behind.
        assertNotNull(book.tombstone(CONV, 100));
        book.apply(json("{'t':'chat_sync','conv':'" + CONV + "','messages':[" + msg(100, ANA, "oops") + "," + msg(200, ANA, "hi") + "]}"));
        // The tombstone keeps message 100 out even though the sync carries it again, while 200
        // from the same sync is added.
        assertNull(book.message(CONV, 100));
        assertNotNull(book.message(CONV, 200));
    }

    @Test
    public void reactionsToggleByPerson() {
        ChatBook book = new ChatBook(ME);
        book.apply(json("{'t':'chat','msg':" + msg(100, ANA, "gg") + "}"));
        // A template with %s for the on flag, so one frame text serves both adding and removing
        // the same reaction by ME.
        String react = "{'t':'chat_reacted','conv':'" + CONV + "','id':100,'by':'" + ME + "','e':'👍','on':%s}";
        book.apply(json(String.format(react, "true")));
        // With on true, ME becomes the only name under the first reaction of message 100.
        assertEquals(List.of(ME), book.message(CONV, 100).reactions.get(0).by);
        book.apply(json(String.format(react, "false")));
        // With on false, ME is removed, and the reaction with nobody left disappears entirely.
        assertTrue(book.message(CONV, 100).reactions.isEmpty());
    }

    @Test
    public void aRefusedSendIsKeptAsFailed() {
        ChatBook book = new ChatBook(ME);
        book.write(CONV, "hello", "nonce2", 1000);
        book.sending("nonce2", 1000);
        // The send is refused with a reason code after it was marked as sending.
        book.notSent("nonce2", "chat_not_permitted", null, 0, 1001);
        // The refused message keeps its outbox entry, and its entry in the conversation reports
        // failed.
        assertTrue(book.outbox("nonce2") != null && book.entries(CONV).get(0).failed());
    }
}
