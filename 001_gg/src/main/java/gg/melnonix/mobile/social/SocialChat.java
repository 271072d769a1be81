package gg.melnonix.mobile.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.language.LanguageManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat facade.
 *
 * Everything it owns stays sequential: one in-memory ledger, one store, and one outbox pump. The
 * pump is bound to the chat connection it synced on, and it sends one item at a time, so each
 * answer belongs to the one request in flight.
 */
public final class SocialChat
{
    /** Why a message will not leave this device. */
    public enum Refusal
    {
        NONE, EMPTY, TOO_LONG, LINK, PHONE, WORDS, MUTED, OFF, NOT_FRIENDS, NOT_IN_CREW, UNAVAILABLE,
        /** The account is limited from posting links. */
        LIMITED_LINKS,
        /** The crew's slow mode says to wait. */
        SLOW
    }

    public interface Done { void ok(); void failed(SocialProblem problem); }

    public enum React { ADDED, REMOVED, FULL_MINE, FULL_KINDS, REFUSED, GONE, UNAVAILABLE }

    private static final String NONCE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private static final String TAG = "ProjectsSocial";
    private static final long READ_EVERY_MS = 2000;
    private static final long RETRY_LOST_MS = 1500;
    private static final int OLDER_PAGE = 200;

    private final Host mHost;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandom = new SecureRandom();

    private ChatStore mStore;
    private ChatBook mBook;
    private String mAccount;

    private PresenceConnection mSyncedOn;   //  the socket the current sync belongs to
    private boolean mSynced;
    private boolean mSending;

    private final Runnable mFlush = this::flush;
    private final Runnable mTypingTick = this::typingTick;
    private final Runnable mCardPump = this::pumpCards;
    private final ChatTyping mTyping = new ChatTyping();
    private final ChatCards mCards = new ChatCards();
    private final Set<String> mLoadingOlder = new HashSet<>();
    private final Set<String> mCardsLoaded = new HashSet<>();

    /** Where we have already read up to, sent so far, and the own frames waiting out the spacing. */
    private final Map<String, Long> mReadSent = new HashMap<>();
    private final Map<String, Long> mReadSentAt = new HashMap<>();
    private final Map<String, Runnable> mReadLater = new HashMap<>();
    private final Map<String, Long> mReadLaterId = new HashMap<>();

    /** Quotes being looked up in the store, so each is searched once. */
    private final Set<String> mLookingUp = new HashSet<>();

    /** Our last acknowledged post per conversation (id, time) and the last send without an id, for slow mode. */
    private final Map<String, long[]> mOwnAcks = new HashMap<>();
    private final Map<String, Long> mSentAt = new HashMap<>();

    interface Host
    {
        SocialState state();
        SocialGate gate();
        SocialPrefs prefs();
        PresenceConnection chatConnection();
        boolean foreground();
        /**
         * The conversation on screen, null anywhere else: a message arriving while the player is
         * reading it is marked read instead of announced.
         */
        String openConversation();
        Context context();
        void changed();
    }

    SocialChat(Host host)
    {
        mHost = host;
    }

    void open(String account)
    {
        // Reopening the same account keeps the ledger and the sync as they are; any other account
        // first tears down everything the previous one owned.
        if (account.equals(mAccount)) return;

        close();
        mAccount = account;
        ChatStore store = new ChatStore(mHost.context(), account);
        mStore = store;
        // The snapshot is read on the store's side once pending writes land, then handed to the
        // main thread, where every other field of this class is touched.
        store.afterWrites(() -> {
            ChatBook.Snapshot loaded = store.load();
            mMain.post(() -> {
                // A close or an account switch during the load makes this snapshot stale, so it is
                // dropped rather than installed under the wrong account.
                if (store != mStore || !account.equals(mAccount)) return;
                mBook = new ChatBook(account, store, loaded);
                //  carry the stored mutes onto the notifier prefs
                long now = SocialService.nowSeconds();
                for (ChatBook.Summary summary : mBook.summaries())
                {
                    long until = mBook.mutedUntil(summary.conv);
                    // Zero means no mute is stored, so only conversations with a stored mute touch
                    // the notifier prefs.
                    if (until != 0) mHost.prefs().setConversationMuted(summary.conv, until, now);
                }
                mHost.changed();
                // A connection that came up before the ledger existed was turned away by
                // connected(), so the sync starts here instead.
                connected();
            });
        });
    }

    void close()
    {
        if (mStore != null) mStore.close();
        mStore = null;
        mBook = null;
        mAccount = null;
        mSyncedOn = null;
        mSynced = false;
        mSending = false;
        mMain.removeCallbacks(mFlush);
        mMain.removeCallbacks(mTypingTick);
        mMain.removeCallbacks(mCardPump);
        for (Runnable later : mReadLater.values()) mMain.removeCallbacks(later);
        mReadLater.clear();
        mReadSent.clear();
        mReadSentAt.clear();
        mTyping.clear();
        mCards.clear();
        mCardsLoaded.clear();
        mLookingUp.clear();
        mOwnAcks.clear();
        mSentAt.clear();
    }

    /**
     * Drops the account's local store. The delete runs once the store has closed, or on its own
     * thread when no store was open.
     */
    void deleteLocal(String account)
    {
        // The store is taken before close() so that close() cannot shut it without the delete;
        // close(delete) runs the delete only after the store has closed.
        ChatStore store = mStore;
        mStore = null;
        close();
        Context context = mHost.context();
        Runnable delete = () -> ChatStore.delete(context, account);
        if (store != null) store.close(delete);
        else new Thread(delete, "chat-delete").start();
    }

    // ================================================================== reads

    /** The ledger, or null before anyone signed in on this device. */
    public ChatBook book() { return mBook; }

    /** Chat is ours to use: a ledger exists and the gate allows chat. */
    public boolean available() { return mBook != null && mHost.gate().chat; }

    public boolean offers(String what)
    {
        SocialState state = mHost.state();
        return available() && state.chat().offers(what, state.caps());
    }

    /** The domain lists we render rich links against. */
    public ChatLinks.Lists linkLists()
    {
        // Without the links offer there are no lists at all, and the caller treats null as no rich
        // links; hub lists that cannot be read fall back to the defaults.
        if (!offers("links")) return null;
        ChatLinks.Lists lists = ChatLinks.Lists.read(mHost.state().chat().links);
        return lists != null ? lists : ChatLinks.Lists.defaults();
    }

    public List<String> stickerSets()
    {
        if (!offers("stickers")) return Collections.emptyList();
        return mHost.state().chat().stickerSets;
    }

    // ------------------------------------------------------- limited accounts

    /** The active limit that keeps this account from posting links, or null. */
    public SocialModel.Limited linksLimited()
    {
        SocialModel.Me me = mHost.state().me();
        return me != null && me.limited != null && me.limited.active(SocialService.nowSeconds())
                && me.limited.has("chat_links") ? me.limited : null;
    }

    // ================================================================== connection

    static final String[] EXTRA_CAPS = {"replies", "stickers", "reactions", "typing", "reads"};

    /** Whether the hub offers any of the chat extras. */
    private boolean extrasCapable()
    {
        Set<String> caps = mHost.state().caps();
        for (String cap : EXTRA_CAPS) if (caps.contains(cap)) return true;
        return false;
    }

    /**
     * The chat connection is up: catch up, paging until the hub has nothing more, and only then
     * allow sends.
     */
    void connected()
    {
        PresenceConnection connection = mHost.chatConnection();
        // Calling this again on the socket already synced is a no-op, so one connection never runs
        // two syncs.
        if (mBook == null || connection == null || connection == mSyncedOn) return;

        mSyncedOn = connection;
        mSynced = false;
        boolean extras = extrasCapable();
        sync(connection, mBook.syncSince(extras), null, extras);
    }

    private void sync(PresenceConnection connection, long since, String after, boolean extras)
    {
        JsonObject request = new JsonObject();
        request.addProperty("t", "chat_sync");
        request.addProperty("since", since);
        if (after != null) request.addProperty("after", after);

        connection.request(request, frame -> {
            // An answer for a socket we have since left, or after close(), is ignored; that
            // connection's sync is over.
            if (connection != mSyncedOn || mBook == null) return;

            String next = null;
            boolean finished = false;
            if (frame != null && "chat_synced".equals(Json.str(frame, "t")))
            {
                next = mBook.synced(frame, System.currentTimeMillis());
                finished = next == null;
            }
            else if (frame != null)
            {
                Log.i(TAG, "chat sync refused: " + Json.str(frame, "code"));
            }

            // Paging keeps the original since and passes the hub's cursor on, until the ledger
            // reports no next page.
            if (next != null)
            {
                sync(connection, since, next, extras);
                return;
            }

            //  only a sync that paged through to the end marks the ledger caught up
            if (finished && extras) mBook.caughtUp();
            mSynced = true;
            mBook.expire(System.currentTimeMillis());
            mHost.changed();
            // The outbox and the card queue both wait for mSynced, so they start only once the
            // sync has ended.
            flush();
            pumpCards();
        });
    }

    /** The chat connection went away: stop the pumps and tell the typing, cards and ledger. */
    void disconnected()
    {
        mSyncedOn = null;
        mSynced = false;
        mSending = false;
        mMain.removeCallbacks(mFlush);
        mMain.removeCallbacks(mTypingTick);
        mMain.removeCallbacks(mCardPump);
        mTyping.clear();
        mCards.connectionLost();
        if (mBook != null) mBook.connectionLost();
    }

    // ================================================================== inbound frames

    /** Handles a frame from the socket. Returns true if the frame was chat's. */
    boolean onFrame(JsonObject frame)
    {
        String type = Json.str(frame, "t", "");
        if (type.equals("presence"))
        {
            //  someone going offline stops typing; the frame itself belongs elsewhere
            SocialModel.Presence presence = SocialModel.Presence.read(Json.obj(frame, "presence"));
            if (presence != null && !presence.online() && mTyping.offline(presence.id)) mHost.changed();
            // False hands the frame on to its real owner; only the typing side effect happens
            // here.
            return false;
        }

        if ("chat_typing".equals(type))
        {
            String rawConv = Json.str(frame, "conv");
            String from = Json.str(frame, "by");
            String me = mHost.state().myId();

            if (ChatConv.valid(rawConv) && SocialModel.isUserId(from) && !from.equals(me))
            {
                mTyping.saw(rawConv, from, System.currentTimeMillis());
                scheduleTypingTick();
                mHost.changed();
            }
            return true;   //  a frame we understand and choose not to show is still ours
        }

        if (!"chat".equals(type) && !"chat_edited".equals(type)
                && !"chat_deleted".equals(type) && !"chat_sync".equals(type)
                && !"chat_reacted".equals(type) && !"chat_read".equals(type)) return false;

        // Returning true still claims the frame for chat even though it is dropped.
        if (mBook == null) return true;   //  a message can arrive before the store is open

        // The reactions offer can change between frames, so the ledger is told before each apply.
        mBook.setReactionsTaken(offers("reactions"));
        List<ChatBook.Event> events = mBook.apply(frame);
        String open = mHost.openConversation();

        for (ChatBook.Event event : events)
        {
            if (event.kind == ChatBook.Event.Kind.REACTED) continue;   //  a reaction is not news
            if (event.kind == ChatBook.Event.Kind.READ) continue;
            // The sender's typing indicator stops for any event carrying a message, including
            // deletes and synced ones, before those are skipped below.
            if (event.message != null) mTyping.stop(event.conv, event.message.from);

            if (event.kind == ChatBook.Event.Kind.DELETED || event.kind == ChatBook.Event.Kind.SYNCED) continue;

            //  the conversation is on screen: what arrives there is read as it arrives
            if (open != null && open.equals(event.conv) && mHost.foreground())
            {
                mBook.markRead(event.conv);
                continue;
            }

            if (event.kind == ChatBook.Event.Kind.NEW && event.message != null)
            {
                announce(event.message);
            }
        }
        return true;
    }

    private void announce(ChatMessage m)
    {
        //  only direct messages notify, and only while the app is in the background
        if (!ChatConv.isDirect(m.conv)) return;
        if (mHost.foreground()) return;

        SocialModel.Me me = mHost.state().me();
        if (me == null || "dnd".equals(me.status)) return;
        if (!mHost.prefs().wantsMessages()) return;
        if (!mHost.state().isFriend(m.from)) return;   //  a new thread belongs in the inbox, not the shade
        if (IgnoreList.ignored(mHost.context(), m.from)) return;

        SocialModel.Profile from = mHost.state().profile(m.from);
        ChatBook book = mBook;
        boolean muted = book != null && book.mutedAt(m.conv, SocialService.nowSeconds());
        SocialNotifications.showMessage(LanguageManager.wrap(mHost.context()), m.conv,
                from == null ? null : from.name(), muted);
    }

    // ================================================================== sending

    String nonce()
    {
        StringBuilder nonce = new StringBuilder();
        // The alphabet holds 64 characters and nextInt(64) picks one of them uniformly, so 12
        // characters carry 72 random bits.
        for (int i = 0; i < 12; i++) nonce.append(NONCE_ALPHABET.charAt(mRandom.nextInt(64)));
        return nonce.toString();
    }

    /** Could this message leave at all? The composer asks before showing itself sendable. */
    public Refusal canWrite(String conv)
    {
        if (!available()) return Refusal.UNAVAILABLE;

        SocialState state = mHost.state();
        if (!state.chat().on) return Refusal.OFF;

        // The chat mute is judged in hub time, not by this device's clock.
        if (state.chat().mutedAt(state.hubNow(SocialService.nowSeconds()))) return Refusal.MUTED;

        String crew = ChatConv.crewId(conv);
        if (crew != null)
        {
            //  the hub is the authority; this only spares a send the round trip when we already
            //  know we cannot reach it
            return state.crew(crew) != null ? Refusal.NONE : Refusal.NOT_IN_CREW;
        }

        String other = ChatConv.other(conv, state.myId());
        return other != null && state.isFriend(other) ? Refusal.NONE : Refusal.NOT_FRIENDS;
    }

    /** The client-side check the composer shows under the box, instead of bouncing off the hub. */
    public ChatText.Verdict verdict(String text) { return ChatText.verdict(text, linkLists()); }

    /** The crew's slow-mode interval for this player, or 0 outside a crew. */
    public int slow(String conv)
    {
        String crew = ChatConv.crewId(conv);
        if (crew == null) return 0;

        SocialState state = mHost.state();
        SocialModel.Crew record = state.crew(crew);
        return record == null ? 0 : SlowMode.forPlayer(record.team, state.myId());
    }

    /** When this conversation will next take a message, or 0 when it will not be told to wait. */
    public long slowUntil(String conv)
    {
        int slow = slow(conv);
        if (slow <= 0 || mBook == null) return 0;

        SocialState state = mHost.state();
        long now = SocialService.nowSeconds();

        //  offset from this device's clock to hub time, in milliseconds
        long offset = (state.hubNow(now) - now) * 1000;

        long[] ack = mOwnAcks.get(conv);
        Long sent = mSentAt.get(conv);
        return SlowMode.until(mBook.entries(conv), state.myId(), slow, offset,
                ack == null ? 0 : ack[0], ack == null ? 0 : ack[1],
                sent != null ? sent : 0, System.currentTimeMillis());
    }

    private boolean slowWaits(String conv) { return slowUntil(conv) > System.currentTimeMillis(); }

    /** Queues a sendable message, or returns why it cannot be sent. */
    public Refusal send(String conv, String text) { return send(conv, text, null); }

    public Refusal send(String conv, String text, ChatMessage replyTo)
    {
        Refusal refusal = canWrite(conv);
        if (refusal != Refusal.NONE) return refusal;

        // Content checks run before the link limit and slow mode, so an empty or too long text
        // reports that first.
        ChatText.Verdict verdict = verdict(text);
        switch (verdict.problem)
        {
            case EMPTY:     return Refusal.EMPTY;
            case TOO_LONG:  return Refusal.TOO_LONG;
            case LINK:      return Refusal.LINK;
            case PHONE:     return Refusal.PHONE;
            case WORDS:     return Refusal.WORDS;
            default:        break;
        }

        String body = ChatText.clean(text);

        //  a limited account may not post links
        if (linksLimited() != null && !ChatLinks.find(body).isEmpty()) return Refusal.LIMITED_LINKS;

        //  slow mode refuses before anything is queued
        if (slowWaits(conv)) return Refusal.SLOW;

        // A reply the hub does not offer is sent as a plain message rather than refused.
        ChatMessage reply = replyTo != null && offers("replies") ? replyTo : null;
        mBook.write(conv, body, null, reply, nonce(), System.currentTimeMillis());
        // Sending into a conversation marks it read on this device.
        mBook.markRead(conv);
        mTyping.sent(conv);
        mHost.changed();
        flush();
        return Refusal.NONE;
    }

    public Refusal sendSticker(String conv, String manifest, ChatMessage replyTo)
    {
        Refusal refusal = canWrite(conv);
        if (refusal != Refusal.NONE) return refusal;

        //  only stickers from a set the hub offers
        if (!ChatMessage.isSticker(manifest)
                || !stickerSets().contains(manifest.substring(0, manifest.indexOf('/'))))
        {
            return Refusal.UNAVAILABLE;
        }

        //  slow mode holds stickers too
        if (slowWaits(conv)) return Refusal.SLOW;

        ChatMessage reply = replyTo != null && offers("replies") ? replyTo : null;
        mBook.write(conv, "", manifest, reply, nonce(), System.currentTimeMillis());
        mBook.markRead(conv);
        mTyping.sent(conv);
        mHost.changed();
        flush();
        return Refusal.NONE;
    }

    /** Puts a failed send back in the queue under a fresh nonce. */
    public void retry(String nonce)
    {
        if (mBook == null) return;
        long now = System.currentTimeMillis();

        //  a retry still answers to its conversation's slow mode
        ChatBook.Outbox dead = mBook.outbox(nonce);
        long until = dead == null ? 0 : slowUntil(dead.conv);
        // A wait already over counts as none, so zero means the retry is due at once.
        if (until <= now) until = 0;

        mBook.retry(nonce, nonce(), now, until);
        mHost.changed();
        flush();
    }

    public void discard(String nonce)
    {
        if (mBook == null) return;
        mBook.discard(nonce);
        mHost.changed();
    }

    void flush()
    {
        // Every call clears the pending wake, so at most one delayed flush is ever queued.
        mMain.removeCallbacks(mFlush);

        PresenceConnection connection = mHost.chatConnection();
        // Sends wait for a finished sync on this same socket, and only one item is in flight at a
        // time.
        if (mBook == null || connection == null || !mSynced || connection != mSyncedOn || mSending) return;

        long now = System.currentTimeMillis();
        List<ChatBook.Outbox> due = mBook.due(now);
        if (due.isEmpty())
        {
            long next = mBook.nextDue(now);
            // Zero and Long.MAX_VALUE both mean there is nothing to wake for.
            if (next > 0 && next != Long.MAX_VALUE)
            {
                //  wake up when the next queued item is due
                mMain.postDelayed(mFlush, Math.max(200, next - now));
            }
            return;
        }

        ChatBook.Outbox item = due.get(0);
        mSending = true;
        JsonObject request = mBook.frameOf(item);
        mBook.sending(item.nonce, now);
        mHost.changed();

        connection.request(request, frame -> {
            // The in-flight flag clears before anything else, even when the ledger has gone.
            mSending = false;
            if (mBook == null) return;

            long at = System.currentTimeMillis();

            if (frame == null)
            {
                //  no answer: try again shortly if the connection is still the same
                mBook.notSent(item.nonce, "unavailable", null, 0, at);
                mHost.changed();
                // A new socket starts its own sync, and that sync flushes; only the same socket
                // retries on the timer.
                if (connection == mHost.chatConnection()) mMain.postDelayed(mFlush, RETRY_LOST_MS);
            }
            else if ("ack".equals(Json.str(frame, "t")))
            {
                mBook.setReactionsTaken(offers("reactions"));
                //  slow mode counts from the acked id, or from the send time when there is none
                JsonObject msg = Json.obj(frame, "msg");
                long id = Json.num(msg, "id", 0);
                // With an id the slow-mode clock counts from that message; without one it counts
                // from the local send time in mSentAt.
                if (id > 0) mOwnAcks.put(item.conv, new long[] {id, at});
                else mSentAt.put(item.conv, at);
                mBook.sent(item.nonce, msg);
                mHost.changed();
                // The pump moves on after every answer, accepted or refused, so one refusal does
                // not hold back the queue.
                flush();
            }
            else
            {
                String code = Json.str(frame, "code", "bad_request");
                mBook.notSent(item.nonce, code, Json.str(frame, "reason"), Json.num(frame, "retryAfter", 0), at,
                        Json.str(frame, "item"), Json.str(frame, "rule"));
                Log.i(TAG, "chat message refused: " + code);
                mHost.changed();
                flush();
            }
        });
    }

    // ================================================================== edits and deletes

    /**
     * Edits one of the player's own messages. The ledger shows the edit at once; the hub's answer
     * confirms or undoes it.
     */
    public void edit(String conv, long id, String raw, Done done)
    {
        PresenceConnection connection = mHost.chatConnection();
        if (mBook == null || connection == null) { done.failed(SocialProblem.unavailable("no socket")); return; }

        ChatText.Verdict verdict = verdict(raw);
        if (verdict.problem != ChatText.Problem.NONE)
        {
            ChatText.Problem problem = verdict.problem;
            // Local rejections carry the code "local"; empty and too long texts both report as
            // "invalid".
            done.failed(new SocialProblem(SocialProblem.Kind.CHAT_REJECTED, 0, "local", 0,
                    null, null, problem == ChatText.Problem.LINK ? "link"
                    : problem == ChatText.Problem.PHONE ? "phone"
                    : problem == ChatText.Problem.WORDS ? "words" : "invalid"));
            return;
        }

        JsonObject request = mBook.edit(conv, id, ChatText.clean(raw));
        if (request == null)
        {
            done.failed(new SocialProblem(SocialProblem.Kind.MESSAGE_GONE, 0, "message_not_found", 0));
            return;
        }
        mHost.changed();

        connection.request(request, frame -> {
            if (mBook == null) return;

            if (frame != null && "ack".equals(Json.str(frame, "t")))
            {
                mBook.setReactionsTaken(offers("reactions"));
                mBook.edited(conv, id, Json.obj(frame, "msg"));
                mHost.changed();
                done.ok();
            }
            else
            {
                SocialProblem problem = frame == null
                        ? SocialProblem.unavailable("no answer") : SocialProblem.ofSocket(frame);
                // With no code from the hub, the ledger undoes the edit as "unavailable".
                mBook.editFailed(conv, id, problem.code == null ? "unavailable" : problem.code);
                mHost.changed();
                done.failed(problem);
            }
        });
    }

    public void delete(String conv, long id, Done done)
    {
        PresenceConnection connection = mHost.chatConnection();
        if (mBook == null || connection == null) { done.failed(SocialProblem.unavailable("no socket")); return; }

        JsonObject request = mBook.delete(conv, id);
        if (request == null)
        {
            done.failed(new SocialProblem(SocialProblem.Kind.MESSAGE_GONE, 0, "message_not_found", 0));
            return;
        }
        mHost.changed();

        connection.request(request, frame -> {
            if (mBook == null) return;

            if (frame != null && "ack".equals(Json.str(frame, "t")))
            {
                // The delete is stamped in hub milliseconds.
                mBook.deleted(conv, id, mBook.hubNowMs(System.currentTimeMillis()));
                //  the card leaves with the message
                mCards.forget(conv, id);
                mHost.changed();
                done.ok();
            }
            else
            {
                SocialProblem problem = frame == null
                        ? SocialProblem.unavailable("no answer") : SocialProblem.ofSocket(frame);
                mBook.deleteFailed(conv, id, problem.code == null ? "unavailable" : problem.code);
                mHost.changed();
                done.failed(problem);
            }
        });
    }

    // ================================================================== reactions

    /**
     * Toggles one of the player's own reactions. The bubble moves first; the answer writes back
     * what the hub actually decided.
     */
    public React react(String conv, ChatBook.Entry entry, String emoji, Done done)
    {
        PresenceConnection connection = mHost.chatConnection();
        // These four checks answer UNAVAILABLE before anything changes in the ledger.
        if (mBook == null || connection == null || !offers("reactions") || entry.message == null)
        {
            return React.UNAVAILABLE;
        }

        // Reactability and the reaction itself are judged in hub milliseconds.
        long now = mBook.hubNowMs(System.currentTimeMillis());
        if (!mBook.reactable(entry, now)) return React.GONE;

        ChatBook.ReactVerdict verdict = mBook.reactVerdict(entry.reactions, emoji);
        switch (verdict)
        {
            case REFUSED: return React.REFUSED;
            case MINE:    return React.FULL_MINE;
            case KINDS:   return React.FULL_KINDS;
            default:      break;
        }

        boolean add = verdict == ChatBook.ReactVerdict.ADD;
        long id = entry.message.id;

        JsonObject request = mBook.react(conv, id, emoji, add, now);
        if (request == null) return React.GONE;
        mHost.changed();

        connection.request(request, frame -> {
            if (mBook == null) return;

            boolean accepted = frame != null && "ack".equals(Json.str(frame, "t"));
            // Both outcomes go to the ledger, which keeps or undoes the optimistic bubble; null
            // tells it the hub did not accept.
            mBook.reactAnswered(conv, id, emoji, add, accepted ? frame : null);
            mHost.changed();

            if (accepted) done.ok();
            else done.failed(frame == null ? SocialProblem.unavailable("no answer")
                    : SocialProblem.ofSocket(frame));
        });

        // The result reports the optimistic change, before the hub has answered.
        return add ? React.ADDED : React.REMOVED;
    }

    // ================================================================== typing and read

    /** The composer typed in this conversation: tell the others, if they may know. */
    public void typed(String conv)
    {
        PresenceConnection connection = mHost.chatConnection();
        if (connection == null || !mHost.foreground() || !offers("typing")) return;

        SocialModel.Me me = mHost.state().me();
        // Typing is never shared while the player hides it or shows as invisible.
        if (me == null || !me.shareTyping || "invisible".equals(me.status)) return;

        //  a typing frame nobody online could see is pure traffic
        if (!someoneOnline(conv)) return;

        // mTyping decides when another frame is due, so fast typing does not send one per
        // keystroke.
        if (mTyping.wrote(conv, System.currentTimeMillis()))
        {
            JsonObject frame = new JsonObject();
            frame.addProperty("t", "chat_typing");
            frame.addProperty("conv", conv);
            connection.send(frame);
        }
    }

    private boolean someoneOnline(String conv)
    {
        SocialState state = mHost.state();
        String me = state.myId();

        String crewId = ChatConv.crewId(conv);
        if (crewId != null)
        {
            SocialModel.Crew crew = state.crew(crewId);
            if (crew == null) return false;
            for (SocialModel.Member member : crew.team.members)
            {
                // The player does not count as someone online in their own crew.
                if (!member.profile.id.equals(me) && state.presence(member.profile.id).online()) return true;
            }
            return false;
        }

        String other = ChatConv.other(conv, me);
        return other != null && state.presence(other).online();
    }

    /** Who else is typing in this conversation. */
    public List<String> writers(String conv)
    {
        SocialModel.Me me = mHost.state().me();
        // Turning sharing off also hides other people's typing; with no profile yet, writers are
        // still shown.
        if (me != null && !me.shareTyping) return Collections.emptyList();   //  off means off, our end too

        return mTyping.writers(conv, System.currentTimeMillis());
    }

    private void scheduleTypingTick()
    {
        mMain.removeCallbacks(mTypingTick);
        long until = mTyping.nextEnd();
        // The tick lands 20 ms after the earliest typing end and never sooner than 50 ms: an end
        // 100 ms away wakes after 120 ms.
        if (until > 0) mMain.postDelayed(mTypingTick, Math.max(50, until - System.currentTimeMillis() + 20));
    }

    private void typingTick()
    {
        if (mTyping.prune(System.currentTimeMillis())) mHost.changed();
        scheduleTypingTick();
    }

    /**
     * Reports a message actually on screen as read, at most once per interval per conversation.
     */
    public void seenOnScreen(String conv, long id)
    {
        if (id <= 0 || !offers("reads") || !mHost.foreground()) return;

        Long sent = mReadSent.get(conv);
        // A position at or below the one already reported is never sent again.
        if (sent != null && id <= sent) return;

        long now = System.currentTimeMillis();
        Long last = mReadSentAt.get(conv);
        if (last != null && now - last < READ_EVERY_MS)
        {
            //  scrolling in bursts must not lose its newest message to the spacing: the position is
            //  still wanted when the interval has passed
            Runnable later = mReadLater.remove(conv);
            if (later != null) mMain.removeCallbacks(later);
            Long pending = later != null ? mReadLaterId.get(conv) : null;
            long want = pending != null ? Math.max(pending, id) : id;
            later = () -> { mReadLater.remove(conv); seenOnScreen(conv, want); };
            mReadLater.put(conv, later);
            mReadLaterId.put(conv, want);
            // The delay finishes the interval plus 20 ms: with the last report 500 ms ago it waits
            // 2000 + 20 - 500 = 1520 ms.
            mMain.postDelayed(later, READ_EVERY_MS + 20 - (now - last));
            return;
        }

        PresenceConnection connection = mHost.chatConnection();
        if (connection == null) return;

        JsonObject frame = new JsonObject();
        frame.addProperty("t", "chat_read");
        frame.addProperty("conv", conv);
        frame.addProperty("id", id);

        // Only a frame that actually went out is recorded; an unsent one is reported again on the
        // next call.
        if (connection.send(frame))
        {
            mReadSent.put(conv, id);
            mReadSentAt.put(conv, now);
        }
    }

    // ================================================================== images and cards

    /** Asks for a preview card of the first acceptable link in a message. */
    public void wantCard(String conv, ChatMessage message)
    {
        if (mBook == null || message.isSticker()) return;
        ChatLinks.Lists lists = linkLists();
        if (lists == null) return;

        loadCards(conv);

        //  one card per bubble: the first acceptable link on the line
        for (ChatLinks.MessageLink link : ChatLinks.messageLinks(message.text, lists))
        {
            if (!link.ok) continue;
            // Here the message id is read as a hub-time stamp in milliseconds, giving the
            // message's age.
            long age = mBook.hubNowMs(System.currentTimeMillis()) - message.id;
            if (mCards.want(conv, message.id, link.link.url, ChatLinkUi.domainOf(link.host), age))
            {
                mMain.removeCallbacks(mCardPump);
                mMain.post(mCardPump);
            }
            // Only the first acceptable link is considered, whether or not it queued a new ask.
            break;
        }
    }

    /** The composer's own link, looked up the same way a bubble's is. */
    public void wantComposerCard(String conv, String url)
    {
        if (linkLists() == null) return;
        if (mCards.wantComposer(conv, ChatLinkUi.domainOf(url))) pumpCards();
    }

    public ChatCards.Card card(String conv, long id) { return mCards.card(conv, id); }

    public ChatCards.Card composerCard(String conv) { return mCards.composerCard(conv); }

    private void loadCards(String conv)
    {
        ChatStore store = mStore;
        // Stored cards load at most once per conversation for each open store.
        if (store == null || !mCardsLoaded.add(conv)) return;

        store.afterWrites(() -> {
            Map<Long, String> stored = store.cards(conv);
            mMain.post(() -> {
                // Cards read for a store that has since closed are dropped.
                if (store != mStore) return;
                Map<Long, ChatCards.Card> cards = new HashMap<>();
                for (Map.Entry<Long, String> entry : stored.entrySet())
                {
                    ChatCards.Card card = ChatCards.Card.fromJson(Json.parseObject(entry.getValue()));
                    if (card != null) cards.put(entry.getKey(), card);
                }
                if (!cards.isEmpty())
                {
                    mCards.loaded(conv, cards);
                    mHost.changed();
                }
            });
        });
    }

    private void pumpCards()
    {
        mMain.removeCallbacks(mCardPump);

        PresenceConnection connection = mHost.chatConnection();
        // Card asks wait for a finished sync, like sends.
        if (connection == null || !mSynced) return;

        long now = System.currentTimeMillis();
        ChatCards.Ask ask = mCards.next(now);
        if (ask == null)
        {
            long until = mCards.waitUntil();
            // The pump wakes 20 ms after the card queue's wait ends.
            if (until > now) mMain.postDelayed(mCardPump, until - now + 20);
            return;
        }

        JsonObject request = new JsonObject();
        request.addProperty("t", "chat_unfurl");
        request.addProperty("url", ask.url);

        connection.request(request, frame -> {
            ChatCards.Outcome outcome = mCards.answered(ask, frame, System.currentTimeMillis());
            // Only asks with a positive id can be kept in the store, and only when the outcome is
            // worth keeping.
            ChatCards.Card stored = ask.id > 0 ? mCards.card(ask.conv, ask.id) : null;
            ChatStore store = mStore;
            if (store != null && stored != null && ChatCards.worthKeeping(outcome))
            {
                store.putCard(ask.conv, ask.id, stored.toJson().toString());
            }
            mHost.changed();
            // Each answer pulls the next ask, so card requests also go out one at a time.
            pumpCards();
        });
    }

    // ================================================================== reply, jump, mute, delete

    /** What a bubble quotes; older quotes are looked up in the store. */
    public ChatBook.Quote quote(String conv, long id, String from)
    {
        ChatBook book = mBook;
        // With no ledger a quote always reads as EARLIER.
        if (book == null) return new ChatBook.Quote(ChatBook.Quote.Kind.EARLIER, id, from, null);

        ChatBook.Quote quote = book.quote(conv, id, from);
        ChatStore store = mStore;
        if (quote.kind == ChatBook.Quote.Kind.EARLIER && store != null
                && book.quoteNeedsLookup(conv, id) && mLookingUp.add(conv + '|' + id))
        {
            store.afterWrites(() -> {
                ChatStore.Line line = store.line(conv, id);
                mMain.post(() -> {
                    // The key is released before the account check, so a later ledger can look the
                    // quote up again.
                    mLookingUp.remove(conv + '|' + id);
                    if (book != mBook) return;   //  account changed underneath us
                    book.quoteFound(conv, id, line.message, line.tombstone);
                    if (line.message != null || line.tombstone != null) mHost.changed();
                });
            });
        }
        return quote;
    }

    /** Opening the messages is what reading them means; the on-screen report covers the rest. */
    public void seen(String conv)
    {
        if (mBook == null) return;
        if (mBook.markRead(conv)) mHost.changed();
        // The notification for this conversation is cancelled even when nothing was unread.
        SocialNotifications.cancelMessage(mHost.context(), conv);
    }

    /** Mutes a conversation until the given time, in the ledger and the notifier prefs. */
    public void setMuted(String conv, long until)
    {
        if (mBook == null) return;
        mBook.setMuted(conv, until);
        mHost.prefs().setConversationMuted(conv, until, SocialService.nowSeconds());
        mHost.changed();
    }

    /** Clears this device's history of the conversation. */
    public void clearHistory(String conv)
    {
        if (mBook == null) return;
        mBook.clearHistory(conv);
        mCards.forgetConversation(conv);   //  the cards leave with the history they belong to
        mHost.changed();
    }

    /** Pages older history in from the store. */
    public void loadOlder(String conv)
    {
        ChatBook book = mBook;
        ChatStore store = mStore;
        // mLoadingOlder allows only one page load per conversation in flight; the key is released
        // when the page arrives.
        if (book == null || store == null || !book.hasOlder(conv) || !mLoadingOlder.add(conv)) return;

        // The page is fetched relative to the oldest id held when the request was made.
        long before = book.oldestId(conv);
        store.afterWrites(() -> {
            ChatStore.Page page = store.older(conv, before, OLDER_PAGE);
            mMain.post(() -> {
                mLoadingOlder.remove(conv);
                // A page read for an earlier ledger is dropped.
                if (book != mBook) return;
                book.addOlder(conv, page.messages, page.tombstones, page.more);
                mHost.changed();
            });
        });
    }

    // ================================================================== for the surfaces

    /** The unread DM the Home label shows, or null. */
    public HomeLine.Unread unreadDirect()
    {
        if (!available()) return null;

        String me = mHost.state().myId();
        ChatBook.Summary first = null;
        int count = 0;

        for (ChatBook.Summary summary : mBook.summaries())
        {
            // Only direct threads with a friend count; first keeps the earliest such thread in
            // summary order, and count covers all of them.
            if (!ChatConv.isDirect(summary.conv) || summary.unread == 0) continue;
            String other = ChatConv.other(summary.conv, me);
            if (other == null || !mHost.state().isFriend(other)) continue;
            count++;
            if (first == null) first = summary;
        }

        return first == null ? null : new HomeLine.Unread(
                first.conv, ChatConv.other(first.conv, me), first.unread, count);
    }

    public int unreadTotal()
    {
        int total = 0;
        if (!available()) return 0;
        for (ChatBook.Summary summary : visibleSummaries()) total += summary.unread;
        return total;
    }

    /** Threads in list order, hidden ones (ousted, unfriended) omitted rather than erased. */
    public List<ChatBook.Summary> visibleSummaries()
    {
        List<ChatBook.Summary> out = new ArrayList<>();
        if (mBook == null) return out;

        SocialState state = mHost.state();
        for (ChatBook.Summary summary : mBook.summaries())
        {
            String crewId = ChatConv.crewId(summary.conv);
            if (crewId != null)
            {
                // Crew threads show only while the player is still in that crew, and direct
                // threads only while the other player is a friend.
                if (state.crew(crewId) != null) out.add(summary);
            }
            else
            {
                String other = ChatConv.other(summary.conv, state.myId());
                if (other != null && state.isFriend(other)) out.add(summary);
            }
        }
        return out;
    }
}
