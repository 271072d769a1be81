/*
 * Keeps one account's chat history (messages and tombstones, an outbox of unsent messages,
 * per-chat read and mute state, a sync cursor and link cards) in an SQLite file under the app's
 * no-backup folder. Changes are queued through write() onto mWriter and run in the order they were
 * queued. Reads (load, line, older, cards) run on the caller's thread against the same helper, so
 * they can miss writes still in the queue; afterWrites lets a caller order work behind them. close
 * queues the helper's close and then shuts the queue, so any write after that is dropped without a
 * log.
 */
package gg.melnonix.mobile.social;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One account's chat history in its own SQLite file. Every write goes through a single
 * background thread; a failed read or write is logged and does not throw.
 */
public final class ChatStore implements ChatBook.Store {
    private static final String TAG = "ProjectsSocial";

    /** Schema version of the chat file. */
    private static final int VERSION = 3;

    /** Messages read per chat when the history is loaded. */
    private static final int LOAD = 200;

    /** The most link cards kept. */
    static final int CARDS = 300;

    /** Message writes between one trim and the next. */
    private static final int TRIM_AFTER = 100;

    /** The most messages kept for one chat before the oldest go. */
    private static final int EACH = 5_000;

    /** The message columns, in the order {@link #read(Cursor)} expects them. */
    private static final String COLUMNS =
            "conv, id, sender, text, mac, edited_at, nonce, deleted_by, deleted_at, sticker,"
                    + " reply_id, reply_from, rmac, reactions";

    /**
     * Opens the file lazily on the first getReadableDatabase or getWritableDatabase call. Readers
     * on the caller's thread and the writer thread share it.
     */
    private final Helper mHelper;

    /** The one thread that writes to the file, in the order the writes were queued. */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

    /**
     * Only read and changed inside putMessage's queued task, so only the writer thread touches it.
     * It starts at zero for each new store and is not saved, so a store opened and closed often
     * may never reach a trim.
     */
    private int mPutsSinceTrim;

    /**
     * The helper keeps the application context rather than the one passed in. Calling file() here
     * also makes the chat folder if it is missing.
     */
    public ChatStore(Context context, String account) {
        mHelper = new Helper(context.getApplicationContext(), file(context, account));
    }

    /** Runs a setting statement, and only logs when it is not applied. */
    private static void pragma(SQLiteDatabase db, String statement) {
        try {
            try (Cursor probe = db.rawQuery(statement, null)) {
                probe.moveToFirst();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "chat file setting not applied: " + statement, e);
        }
    }

    /** Where one account keeps its chat. */
    public static File file(Context context, String account) {
        // A folder that cannot be made is only logged; the path is still returned, and the later
        // open of the file is what fails.
        File folder = new File(context.getNoBackupFilesDir(), "chat");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "chat folder not made");
        }
        // One file per account, so account "a1" maps to chat/chat-a1.db inside the no-backup
        // folder.
        return new File(folder, "chat-" + account + ".db");
    }

    /** Deletes an account's chat file. */
    public static void delete(Context context, String account) {
        // Android's deleteDatabase also removes the file's journal, write-ahead log and
        // shared-memory side files, not just the main file.
        SQLiteDatabase.deleteDatabase(file(context, account));
    }

    /** Reads what is on disk, or an empty snapshot when reading fails. */
    public ChatBook.Snapshot load() {
        // Uses getWritableDatabase so that onCreate or onUpgrade can run on first open. Every read
        // happens on the calling thread, not on mWriter.
        Map<String, List<ChatMessage>> messages = new HashMap<>();
        Map<String, List<ChatBook.Tombstone>> tombstones = new HashMap<>();
        Map<String, Boolean> more = new HashMap<>();
        List<ChatBook.Outbox> outbox = new ArrayList<>();
        Map<String, ChatBook.Meta> metas = new HashMap<>();
        // cursor and caughtUp are only assigned inside the try; the catch returns, so both are
        // always set before the final return.
        long cursor;
        boolean caughtUp;
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            List<String> convs = new ArrayList<>();
            try (Cursor rs = db.rawQuery("SELECT DISTINCT conv FROM messages", null)) {
                while (rs.moveToNext()) {
                    convs.add(rs.getString(0));
                }
            }
            for (String conv : convs) {
                // Asking for LOAD + 1 = 201 rows shows whether older rows exist without counting
                // the whole chat.
                List<Row> rows = newest(db, conv, LOAD + 1);
                boolean older = rows.size() > LOAD;
                if (older) {
                    // rows is oldest first, so dropping the front keeps the newest 200; from 201
                    // rows, the oldest one is cut.
                    rows = rows.subList(rows.size() - LOAD, rows.size());
                }
                List<ChatMessage> lines = new ArrayList<>();
                List<ChatBook.Tombstone> lost = new ArrayList<>();
                // Tombstones are part of the 200-row window, so a chat can load fewer than 200
                // messages. A chat made only of tombstones still gets an empty message list.
                for (Row row : rows) {
                    if (row.tombstone != null) {
                        lost.add(row.tombstone);
                    } else {
                        lines.add(row.message);
                    }
                }
                messages.put(conv, lines);
                if (!lost.isEmpty()) {
                    tombstones.put(conv, lost);
                }
                more.put(conv, older);
            }
            try (Cursor rs = db.rawQuery("SELECT nonce, conv, text, created_at, first_sent_at,"
                    + " attempts, state, failure, sticker, reply, rule FROM outbox", null)) {
                while (rs.moveToNext()) {
                    // Only 2 maps to FAILED. An entry stored as SENDING (1) by putOutbox comes
                    // back as WAITING.
                    ChatBook.Outbox.State state =
                            rs.getInt(6) == 2 ? ChatBook.Outbox.State.FAILED : ChatBook.Outbox.State.WAITING;
                    ChatBook.Failure failure = null;
                    if (!rs.isNull(7)) {
                        try {
                            // A failure name that the enum no longer has falls back to FAILED
                            // instead of failing the whole load.
                            failure = ChatBook.Failure.valueOf(rs.getString(7));
                        } catch (IllegalArgumentException e) {
                            failure = ChatBook.Failure.FAILED;
                        }
                    }
                    String sticker = rs.isNull(8) ? null : rs.getString(8);
                    // A sticker that ChatMessage.isSticker does not accept is loaded as no
                    // sticker, and the reply column is parsed back through ChatBook.replyFrom.
                    outbox.add(new ChatBook.Outbox(
                            rs.getString(0), rs.getString(1), rs.getString(2),
                            rs.getLong(3), rs.getLong(4), rs.getInt(5), state, failure, 0L,
                            ChatMessage.isSticker(sticker) ? sticker : null,
                            ChatBook.replyFrom(rs.isNull(9) ? null : rs.getString(9)),
                            rs.isNull(10) ? null : rs.getString(10)));
                }
            }
            try (Cursor rs = db.rawQuery("SELECT conv, last_read, cleared_up_to, muted_until,"
                    + " peer_read FROM convs", null)) {
                while (rs.moveToNext()) {
                    metas.put(rs.getString(0), new ChatBook.Meta(
                            rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)));
                }
            }
            // With no sync_cursor row the cursor is 0. With no caught_up row, or a 0 value,
            // caughtUp is false.
            try (Cursor rs = db.rawQuery("SELECT value FROM state WHERE key = 'sync_cursor'", null)) {
                cursor = rs.moveToNext() ? rs.getLong(0) : 0;
            }
            try (Cursor rs = db.rawQuery("SELECT value FROM state WHERE key = 'caught_up'", null)) {
                caughtUp = rs.moveToNext() && rs.getLong(0) != 0;
            }
        } catch (RuntimeException e) {
            // Any failure part way through throws away everything read so far, and the caller gets
            // an empty snapshot rather than a partial one.
            Log.w(TAG, "chat history not read", e);
            return ChatBook.Snapshot.empty();
        }
        return new ChatBook.Snapshot(messages, more, outbox, metas, cursor, tombstones, caughtUp);
    }

    /** One message, or its tombstone, read by id; both null when it is not kept. */
    public static final class Line {
        public final ChatMessage message;
        public final ChatBook.Tombstone tombstone;

        Line(ChatMessage message, ChatBook.Tombstone tombstone) {
            this.message = message;
            this.tombstone = tombstone;
        }
    }

    /** The message a reply refers to, as kept on disk. Blocking. */
    public Line line(String conv, long id) {
        // Runs on the caller's thread. A row that is not there and a failed read both return
        // Line(null, null), so the caller cannot tell them apart.
        try (Cursor rs = mHelper.getReadableDatabase().rawQuery(
                "SELECT " + COLUMNS + " FROM messages WHERE conv = ? AND id = ?",
                new String[]{conv, String.valueOf(id)})) {
            if (rs.moveToNext()) {
                Row row = read(rs);
                return new Line(row.message, row.tombstone);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "answered message not read", e);
        }
        return new Line(null, null);
    }

    /** One older page, oldest first, with its tombstones apart. */
    public static final class Page {
        public final List<ChatMessage> messages;
        public final List<ChatBook.Tombstone> tombstones;
        /** Whether more older rows are kept on disk. */
        public final boolean more;

        Page(List<ChatMessage> messages, List<ChatBook.Tombstone> tombstones, boolean more) {
            this.messages = messages;
            this.tombstones = tombstones;
            this.more = more;
        }
    }

    /** Up to {@code limit} rows before {@code beforeId}. Blocking. */
    public Page older(String conv, long beforeId, int limit) {
        // Asks for limit + 1 rows just below beforeId, newest first. With limit 50, 51 rows mean
        // more is true and 50 are kept. If the read fails, whatever rows came back before the
        // failure are used.
        List<Row> rows = new ArrayList<>();
        try (Cursor rs = mHelper.getReadableDatabase().rawQuery(
                "SELECT " + COLUMNS + " FROM messages WHERE conv = ? AND id < ?"
                        + " ORDER BY id DESC LIMIT ?",
                new String[]{conv, String.valueOf(beforeId), String.valueOf(limit + 1)})) {
            while (rs.moveToNext()) {
                rows.add(read(rs));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "older messages not read", e);
        }
        boolean more = rows.size() > limit;
        if (more) {
            // The query is in descending order, so the first limit rows are the ones nearest
            // beforeId, and the extra, oldest row is the one dropped.
            rows = rows.subList(0, limit);
        }
        List<ChatMessage> messages = new ArrayList<>();
        List<ChatBook.Tombstone> tombstones = new ArrayList<>();
        List<Row> oldestFirst = new ArrayList<>(rows);
        // The page is turned to oldest first before it is split into messages and tombstones, so
        // both lists keep that order.
        Collections.reverse(oldestFirst);
        for (Row row : oldestFirst) {
            if (row.tombstone != null) {
                tombstones.add(row.tombstone);
            } else {
                messages.add(row.message);
            }
        }
        return new Page(messages, tombstones, more);
    }

    /** The newest rows of a chat, oldest first. */
    private static List<Row> newest(SQLiteDatabase db, String conv, int limit) {
        List<Row> rows = new ArrayList<>();
        try (Cursor rs = db.rawQuery(
                "SELECT " + COLUMNS + " FROM messages WHERE conv = ?"
                        + " ORDER BY id DESC LIMIT ?",
                new String[]{conv, String.valueOf(limit)})) {
            while (rs.moveToNext()) {
                rows.add(read(rs));
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    /** A stored row: either a message or a tombstone. */
    private static final class Row {
        final ChatMessage message;
        final ChatBook.Tombstone tombstone;

        Row(ChatMessage message, ChatBook.Tombstone tombstone) {
            this.message = message;
            this.tombstone = tombstone;
        }
    }

    /**
     * The indexes follow COLUMNS: 0 conv, 1 id, 2 sender, 3 text, 4 mac, 5 edited_at, 6 nonce, 7
     * deleted_by, 8 deleted_at, 9 sticker, 10 reply_id, 11 reply_from, 12 rmac, 13 reactions. A
     * deleted_at above 0 alone decides that the row is a tombstone, which keeps conv, id, sender
     * and nonce.
     */
    private static Row read(Cursor rs) {
        String nonce = rs.isNull(6) ? null : rs.getString(6);
        long deletedAt = rs.getLong(8);
        if (deletedAt > 0) {
            // A deleted_at of 1 marks a tombstone without a known time.
            long at = deletedAt != 1 ? deletedAt : 0L;
            return new Row(null, new ChatBook.Tombstone(
                    rs.getString(0), rs.getLong(1), rs.getString(2),
                    nonce, rs.isNull(7) ? "" : rs.getString(7), at));
        }
        // The sticker is checked again on read, so a value that isSticker does not accept becomes
        // null instead of being shown.
        String sticker = rs.isNull(9) ? null : rs.getString(9);
        return new Row(new ChatMessage(rs.getString(0), rs.getLong(1), rs.getString(2),
                rs.getString(3), ChatMessage.isSticker(sticker) ? sticker : null, rs.getString(4),
                rs.getLong(5), nonce,
                rs.getLong(10), rs.isNull(11) ? null : rs.getString(11),
                rs.isNull(12) ? null : rs.getString(12),
                ChatMessage.reactionsFrom(rs.isNull(13) ? null : rs.getString(13))),
                null);
    }

    /** Queues a write on the writer thread; a write that throws is only logged. */
    private void write(String what, Runnable line) {
        // The inner catch logs a failing statement with its label and keeps it from escaping into
        // the executor. Later queued writes still run; Errors are not caught.
        try {
            mWriter.execute(() -> {
                try {
                    line.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, "chat history not written: " + what, e);
                }
            });
        } catch (RejectedExecutionException e) {
            // The store is closed; the write is dropped.
        }
    }

    @Override
    public void putMessage(ChatMessage message) {
        write("message", () -> {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // conv and id are not in the values for the update, because the where clause picks the
            // row; they are added only for the insert.
            ContentValues values = new ContentValues();
            values.put("sender", message.from);
            values.put("text", message.text);
            values.put("mac", message.mac);
            values.put("edited_at", message.editedAt);
            if (message.nonce != null) {
                values.put("nonce", message.nonce);
            } else {
                values.putNull("nonce");
            }
            if (message.sticker != null) {
                values.put("sticker", message.sticker);
            } else {
                values.putNull("sticker");
            }
            values.put("reply_id", message.replyId);
            // With no reply (reply_id 0 or less), reply_from and rmac are written as NULL so that
            // an edit clears old reply details.
            if (message.replyId > 0) {
                values.put("reply_from", message.replyFrom);
                values.put("rmac", message.rmac);
            } else {
                values.putNull("reply_from");
                values.putNull("rmac");
            }
            // No reactions are stored as NULL; read turns that back through
            // ChatMessage.reactionsFrom(null).
            if (message.reactions.isEmpty()) {
                values.putNull("reactions");
            } else {
                values.put("reactions", ChatMessage.reactionsJson(message.reactions).toString());
            }
            // A tombstone is never overwritten: the update skips it and the insert ignores it.
            int updated = db.update("messages", values,
                    "conv = ? AND id = ? AND deleted_at = 0",
                    new String[]{message.conv, String.valueOf(message.id)});
            // No row updated means the row is missing or is a tombstone. CONFLICT_IGNORE then
            // either adds the new row or, on the tombstone's (conv, id) key, does nothing.
            if (updated == 0) {
                values.put("conv", message.conv);
                values.put("id", message.id);
                db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Every put counts, updates and ignored inserts too. The 100th put resets the count
            // and trims in the same queued task.
            if (++mPutsSinceTrim >= TRIM_AFTER) {
                mPutsSinceTrim = 0;
                trim(db);
            }
        });
    }

    /** Cuts every chat with more than {@link #EACH} rows back to its newest {@link #EACH}. */
    private static void trim(SQLiteDatabase db) {
        // Only chats with more than 5,000 rows are picked, so the subquery below always finds a
        // row. Tombstones count toward the 5,000.
        List<String> full = new ArrayList<>();
        try (Cursor rs = db.rawQuery(
                "SELECT conv FROM messages GROUP BY conv HAVING COUNT(*) > ?",
                new String[]{String.valueOf(EACH)})) {
            while (rs.moveToNext()) {
                full.add(rs.getString(0));
            }
        }
        for (String conv : full) {
            // OFFSET EACH - 1 = 4999 picks the id of the 5,000th newest row, and only lower ids
            // go. With 5,003 rows, ids 1 to 5003, the cutoff is 4, so ids 1 to 3 are deleted.
            db.execSQL(
                    "DELETE FROM messages WHERE conv = ? AND id < (SELECT id FROM messages"
                            + " WHERE conv = ? ORDER BY id DESC LIMIT 1 OFFSET ?)",
                    new Object[]{conv, conv, EACH - 1});
        }
    }

    @Override
    public void removeMessage(String conv, long id) {
        // Deletes the row whether it is a message or a tombstone. Once it is gone, a later
        // putMessage for that id can insert it again.
        write("delete", () -> mHelper.getWritableDatabase().delete("messages",
                "conv = ? AND id = ?", new String[]{conv, String.valueOf(id)}));
    }

    @Override
    public void putTombstone(String conv, long id, String by, long at) {
        write("tombstone", () -> {
            // Blanks the content of a live row in place but keeps its sender and nonce. A message
            // that was never stored gets no tombstone, because there is only an update here, no
            // insert.
            SQLiteDatabase db = mHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("text", "");
            values.put("mac", "");
            values.put("edited_at", 0);
            values.putNull("sticker");
            values.put("reply_id", 0);
            values.putNull("reply_from");
            values.putNull("rmac");
            values.putNull("reactions");
            values.put("deleted_by", by);
            // 1 stands in for an unknown time, so that deleted_at stays above 0, which is what
            // read uses to spot a tombstone.
            values.put("deleted_at", at > 0 ? at : 1);
            int updated = db.update("messages", values,
                    "conv = ? AND id = ? AND deleted_at = 0",
                    new String[]{conv, String.valueOf(id)});
            // The message's link card is removed even when no live row was changed.
            db.delete("cards", "conv = ? AND id = ?", new String[]{conv, String.valueOf(id)});
            // Flushes the write-ahead log so the removed text does not stay in it.
            if (updated > 0) {
                // With secure_delete set in onConfigure, the cleared text is also overwritten in
                // the main file. The checkpoint runs only when a live row was blanked.
                pragma(db, "PRAGMA wal_checkpoint(TRUNCATE)");
            }
        });
    }

    @Override
    public void putOutbox(ChatBook.Outbox entry) {
        // The outbox is keyed by nonce, and CONFLICT_REPLACE overwrites the whole row, so every
        // field must be given on each put.
        write("outbox", () -> {
            ContentValues values = new ContentValues();
            values.put("nonce", entry.nonce);
            values.put("conv", entry.conv);
            values.put("text", entry.text);
            values.put("created_at", entry.createdAt);
            values.put("first_sent_at", entry.firstSentAt);
            values.put("attempts", entry.attempts);
            // State is stored as 0 for waiting, 1 for sending and 2 for failed. Only 2 is told
            // apart again on load.
            values.put("state", entry.state == ChatBook.Outbox.State.FAILED ? 2
                    : entry.state == ChatBook.Outbox.State.SENDING ? 1 : 0);
            if (entry.failure != null) {
                // The failure is stored by its enum name so that load can read it back with
                // valueOf.
                values.put("failure", entry.failure.name());
            } else {
                values.putNull("failure");
            }
            if (entry.sticker != null) {
                values.put("sticker", entry.sticker);
            } else {
                values.putNull("sticker");
            }
            String reply = ChatBook.replyJson(entry);
            if (reply != null) {
                values.put("reply", reply);
            } else {
                values.putNull("reply");
            }
            if (entry.rule != null) {
                values.put("rule", entry.rule);
            } else {
                values.putNull("rule");
            }
            mHelper.getWritableDatabase().insertWithOnConflict("outbox", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    @Override
    public void removeOutbox(String nonce) {
        write("outbox delete", () -> mHelper.getWritableDatabase().delete("outbox",
                "nonce = ?", new String[]{nonce}));
    }

    @Override
    public void putMeta(String conv, ChatBook.Meta meta) {
        // One row per chat in convs. Each put replaces all four values, so a caller changing one
        // field passes the others unchanged.
        write("meta", () -> {
            ContentValues values = new ContentValues();
            values.put("conv", conv);
            values.put("last_read", meta.lastRead);
            values.put("cleared_up_to", meta.clearedUpTo);
            values.put("muted_until", meta.mutedUntil);
            values.put("peer_read", meta.peerRead);
            mHelper.getWritableDatabase().insertWithOnConflict("convs", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    @Override
    public void putCaughtUp() {
        // caught_up is only ever written as 1 in this class; clear does not touch the state table.
        write("caught up", () -> {
            ContentValues values = new ContentValues();
            values.put("key", "caught_up");
            values.put("value", 1);
            mHelper.getWritableDatabase().insertWithOnConflict("state", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    @Override
    public void clear(String conv) {
        // Removes the chat's messages and tombstones, unsent outbox entries and link cards, but
        // keeps its row in convs. The three deletes run one after another without a transaction.
        write("clear", () -> {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.delete("messages", "conv = ?", new String[]{conv});
            db.delete("outbox", "conv = ?", new String[]{conv});
            db.delete("cards", "conv = ?", new String[]{conv});
        });
    }

    @Override
    public void putSyncCursor(long cursor) {
        // Shares the state table with caught_up under its own key, and replaces any earlier value.
        write("cursor", () -> {
            ContentValues values = new ContentValues();
            values.put("key", "sync_cursor");
            values.put("value", cursor);
            mHelper.getWritableDatabase().insertWithOnConflict("state", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    /** Keeps a link card for a message; only the newest {@link #CARDS} are kept. */
    public void putCard(String conv, long id, String card) {
        // Replaces any card for the same (conv, id). It then prunes across all chats at once,
        // comparing ids from different chats.
        write("card", () -> {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("conv", conv);
            values.put("id", id);
            values.put("card", card);
            db.insertWithOnConflict("cards", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The subquery gives the 300th highest id. With fewer than 300 cards it gives NULL,
            // and id < NULL matches no row, so nothing is deleted. Cards whose id ties the cutoff
            // all stay.
            db.execSQL("DELETE FROM cards WHERE id < (SELECT id FROM cards ORDER BY id DESC"
                    + " LIMIT 1 OFFSET ?)", new Object[]{CARDS - 1});
        });
    }

    /** The link cards kept for one chat, by message id. Blocking. */
    public Map<Long, String> cards(String conv) {
        // Runs on the caller's thread. If the read fails, the cards read before the failure are
        // returned, or an empty map if there were none.
        Map<Long, String> cards = new HashMap<>();
        try (Cursor rs = mHelper.getReadableDatabase().rawQuery(
                "SELECT id, card FROM cards WHERE conv = ?", new String[]{conv})) {
            while (rs.moveToNext()) {
                cards.put(rs.getLong(0), rs.getString(1));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "link cards not read", e);
        }
        return cards;
    }

    /** Closes the file once the queued writes are done. */
    public void close() {
        // Same as close(Runnable) with nothing to run afterwards.
        close(null);
    }

    /** Closes the file once the queued writes are done, then runs {@code done} on the writer thread. */
    public void close(Runnable done) {
        // The close is queued behind all earlier writes, and done is queued after it. shutdown
        // lets both run but rejects any later write or afterWrites task.
        write("close", mHelper::close);
        if (done != null) {
            write("after close", done);
        }
        mWriter.shutdown();
    }

    /** Runs {@code task} on the writer thread after the writes queued before it. */
    public void afterWrites(Runnable task) {
        // Unlike write, exceptions thrown by task are not caught or logged here. It can be used to
        // read or act only after the writes queued so far have finished.
        try {
            mWriter.execute(task);
        } catch (RejectedExecutionException e) {
            // The store is closed; the task is dropped.
        }
    }

    /**
     * Opens and migrates the chat file, naming it with the full path from file().
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, File file) {
            super(context, file.getPath(), null, VERSION);
        }

        /**
         * Runs on each open before onCreate or onUpgrade. Write-ahead logging lets caller-thread
         * reads go on while the writer thread writes. A secure_delete that fails is only logged.
         */
        @Override public void onConfigure(SQLiteDatabase db) {
            db.enableWriteAheadLogging();
            pragma(db, "PRAGMA secure_delete = ON");
        }

        @Override public void onCreate(SQLiteDatabase db) {
            // Messages are keyed by (conv, id), with no rowid. deleted_at 0 marks a live message,
            // and any value above 0 marks a tombstone.
            db.execSQL("CREATE TABLE messages (conv TEXT NOT NULL, id INTEGER NOT NULL,"
                    + " sender TEXT NOT NULL, text TEXT NOT NULL, mac TEXT NOT NULL,"
                    + " edited_at INTEGER NOT NULL DEFAULT 0, nonce TEXT,"
                    + " deleted_by TEXT, deleted_at INTEGER NOT NULL DEFAULT 0,"
                    + " sticker TEXT, reply_id INTEGER NOT NULL DEFAULT 0,"
                    + " reply_from TEXT, rmac TEXT, reactions TEXT,"
                    + " PRIMARY KEY (conv, id)) WITHOUT ROWID");
            db.execSQL("CREATE TABLE outbox (nonce TEXT PRIMARY KEY, conv TEXT NOT NULL,"
                    + " text TEXT NOT NULL, created_at INTEGER NOT NULL,"
                    + " first_sent_at INTEGER NOT NULL, attempts INTEGER NOT NULL,"
                    + " state INTEGER NOT NULL, failure TEXT,"
                    + " sticker TEXT, reply TEXT, rule TEXT)");
            db.execSQL("CREATE TABLE convs (conv TEXT PRIMARY KEY,"
                    + " last_read INTEGER NOT NULL, cleared_up_to INTEGER NOT NULL,"
                    + " muted_until INTEGER NOT NULL, peer_read INTEGER NOT NULL DEFAULT 0)");
            // Holds integer settings by key; this class uses sync_cursor and caught_up.
            db.execSQL("CREATE TABLE state (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");
            createCards(db);
        }

        /**
         * Shared by onCreate and by the upgrade from versions below 3, so both paths create the
         * same cards table.
         */
        static void createCards(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE cards (conv TEXT NOT NULL, id INTEGER NOT NULL,"
                    + " card TEXT NOT NULL, PRIMARY KEY (conv, id)) WITHOUT ROWID");
        }

        /**
         * The steps build on each other: a file from version 1 runs both blocks, and one from
         * version 2 runs only the second. Each NOT NULL column added has a default, as SQLite
         * requires when it adds such a column to a table that already has rows.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
            if (from < 2) {
                db.execSQL("ALTER TABLE messages ADD COLUMN deleted_by TEXT");
                db.execSQL("ALTER TABLE messages ADD COLUMN deleted_at INTEGER NOT NULL DEFAULT 0");
            }
            if (from < 3) {
                db.execSQL("ALTER TABLE messages ADD COLUMN sticker TEXT");
                db.execSQL("ALTER TABLE messages ADD COLUMN reply_id INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE messages ADD COLUMN reply_from TEXT");
                db.execSQL("ALTER TABLE messages ADD COLUMN rmac TEXT");
                db.execSQL("ALTER TABLE messages ADD COLUMN reactions TEXT");
                db.execSQL("ALTER TABLE outbox ADD COLUMN sticker TEXT");
                db.execSQL("ALTER TABLE outbox ADD COLUMN reply TEXT");
                db.execSQL("ALTER TABLE outbox ADD COLUMN rule TEXT");
                db.execSQL("ALTER TABLE convs ADD COLUMN peer_read INTEGER NOT NULL DEFAULT 0");
                createCards(db);
            }
        }
    }
}
