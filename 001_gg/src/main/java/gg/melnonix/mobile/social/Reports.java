package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The report sheet's reason vocabulary and the request bodies each report surface sends,
 * built in one place so every surface files the same shape.
 */
public final class Reports {

    /** What a report files against. */
    public enum Target {
        PLAYER, CREW, MESSAGE, PLAN,
        REACTION, SHARE
    }

    // The reason codes.

    public static final String NAME = "name";
    public static final String PROFILE = "profile";
    public static final String HARASSMENT = "harassment";
    public static final String INAPPROPRIATE = "inappropriate";
    public static final String SPAM = "spam";
    public static final String SCAM = "scam";
    public static final String OTHER = "other";
    /** The voice-share reason, offered first on a share's sheet. */
    public static final String VOICE = "voice";

    /** The reason codes a sheet offers for {@code target}, in display order, the catch-all
     *  last. */
    public static List<String> reasons(Target target) {
        // PLAN and REACTION share one list, and any other target falls through to the PLAYER list.
        // Each call builds a fresh read-only list, and OTHER is always last.
        switch (target) {
            case CREW:
                return Collections.unmodifiableList(Arrays.asList(
                        NAME, HARASSMENT, SPAM, SCAM, OTHER));
            case MESSAGE:
                return Collections.unmodifiableList(Arrays.asList(
                        HARASSMENT, INAPPROPRIATE, SPAM, SCAM, OTHER));
            case SHARE:
                return Collections.unmodifiableList(Arrays.asList(
                        VOICE, NAME, PROFILE, HARASSMENT, SPAM, SCAM, OTHER));
            case PLAN:
            case REACTION:
                return Collections.unmodifiableList(Arrays.asList(
                        INAPPROPRIATE, NAME, PROFILE, HARASSMENT, SPAM, SCAM, OTHER));
            case PLAYER:
            default:
                return Collections.unmodifiableList(Arrays.asList(
                        NAME, PROFILE, HARASSMENT, SPAM, SCAM, OTHER));
        }
    }

    /** Whether the sheet offers blocking alongside the report: every target but a crew. */
    public static boolean offersBlock(Target target) {
        // The crew builders below never send a block flag, which matches a crew sheet offering no
        // block.
        return target != Target.CREW;
    }

    // ── The request body, built in exactly one place. ──

    /** The most code points a note carries. */
    public static final int NOTE_MAX = 200;

    /** The most recent lines scanned for a message report's context. */
    public static final int CONTEXT = 20;

    /** The note to file, or an empty string for none. Control characters, line and paragraph
     *  separators and format characters become spaces, whitespace is collapsed to one line,
     *  and the result is capped at {@link #NOTE_MAX} code points (a surrogate pair never
     *  splits). */
    public static String cleanNote(String note) {
        if (note == null) return "";
        final StringBuilder out = new StringBuilder();
        // The loop steps by code point, so a surrogate pair is kept or replaced whole and never as
        // two halves.
        for (int i = 0; i < note.length();) {
            final int cp = note.codePointAt(i);
            i += Character.charCount(cp);
            final int type = Character.getType(cp);
            // ISO controls include tab, CR and LF. Format characters include zero-width and
            // direction marks, which would otherwise hide or reorder the note's text.
            if (Character.isISOControl(cp) || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || type == Character.FORMAT) {
                out.append(' ');
            } else {
                out.appendCodePoint(cp);
            }
        }
        String cleaned = out.toString().replaceAll("[\\s\\p{Z}]+", " ").trim();
        final int length = cleaned.codePointCount(0, cleaned.length());
        if (length > NOTE_MAX) {
            // The cut lands on the boundary after the 200th code point. Trimming again drops a
            // space left at the end, so the result can be shorter than NOTE_MAX.
            cleaned = cleaned.substring(0, cleaned.offsetByCodePoints(0, NOTE_MAX)).trim();
        }
        return cleaned;
    }

    /** Assemble the body around its target. {@code note} rides through {@link #cleanNote}
     *  and is left out when nothing remains. */
    private static JsonObject body(JsonObject target, String reason, String note,
                                   boolean block) {
        final JsonObject body = new JsonObject();
        body.add("target", target);
        body.addProperty("reason", reason);
        final String clean = cleanNote(note);
        // A note that cleans down to nothing omits the key rather than sending an empty string.
        if (!clean.isEmpty()) body.addProperty("note", clean);
        // The block key appears only when true; it is never sent as false.
        if (block) body.addProperty("block", true);
        return body;
    }

    /** A player report. */
    public static JsonObject player(String userId, String reason, String note,
                                    boolean block) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "player");
        target.addProperty("id", userId);
        return body(target, reason, note, block);
    }

    /** A reaction report - the reacting player plus the conversation, message id and emoji
     *  of the reaction. */
    public static JsonObject reaction(String userId, String conversationId, long messageId,
                                      String emoji, String reason, String note,
                                      boolean block) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "player");
        target.addProperty("id", userId);
        final JsonObject picked = new JsonObject();
        picked.addProperty("conv", conversationId);
        picked.addProperty("id", messageId);
        picked.addProperty("e", emoji);
        target.add("reaction", picked);
        return body(target, reason, note, block);
    }

    /**
     * A voice-share report - the participant whose share it is, plus the room it runs in and
     * which of their shares. {@code frame}, when given and not empty, is filed beside it.
     */
    public static JsonObject share(String userId, String room, int shareId, String frame,
                                   String reason, String note, boolean block) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "player");
        target.addProperty("id", userId);
        final JsonObject voice = new JsonObject();
        voice.addProperty("room", room);
        voice.addProperty("share", shareId);
        target.add("voice", voice);
        final JsonObject body = body(target, reason, note, block);
        // The frame goes on the body beside the target, not inside it.
        if (frame != null && !frame.isEmpty()) body.addProperty("frame", frame);
        return body;
    }

    /** A plan report - one plan of a crew plus its author. */
    public static JsonObject planMaker(String userId, String crew, String plan,
                                       String reason, String note, boolean block) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "player");
        target.addProperty("id", userId);
        final JsonObject picked = new JsonObject();
        picked.addProperty("crew", crew);
        picked.addProperty("id", plan);
        target.add("plan", picked);
        return body(target, reason, note, block);
    }

    /**
     * A crew report where the viewer holds an invitation - the link normalized by
     * {@link SocialCodes#normalizeInviteLink}, or else the raw code; at most one is sent.
     */
    public static JsonObject crew(String crewId, String invite, String reason, String note) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "crew");
        target.addProperty("id", crewId);
        // When the invite does not normalize to a link, the raw invite goes as the code. A null
        // invite sends neither.
        final String link = SocialCodes.normalizeInviteLink(invite);
        if (link != null) target.addProperty("link", link);
        else if (invite != null) target.addProperty("code", invite);
        return body(target, reason, note, false);
    }

    /**
     * A crew report hung on a channel tag, sent verbatim as {@code via}.
     */
    public static JsonObject crewFromTag(String crewId, String channelTag, String reason, String note) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "crew");
        target.addProperty("id", crewId);
        target.addProperty("via", channelTag);
        return body(target, reason, note, false);
    }

    /**
     * A crew report on a crew the viewer only saw listed on the discover sheet.
     */
    public static JsonObject crewFromDiscover(String crewId, String reason, String note) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "crew");
        target.addProperty("id", crewId);
        target.addProperty("discover", true);
        return body(target, reason, note, false);
    }

    /**
     * A message report. {@code recent} is the loaded window; the lines of {@code message}'s
     * own conversation older than it, among the last {@link #CONTEXT}, ride along as context.
     */
    public static JsonObject message(ChatMessage message, List<ChatMessage> recent,
                                     String reason, String note, boolean block) {
        // With no replied message, nothing is ever quoted.
        return message(message, recent, null, reason, note, block);
    }

    /**
     * The same report with the message it replied to - {@code replied} - quoted when the
     * context does not already hold it and it is the reply the message declares, in the same
     * conversation.
     */
    public static JsonObject message(ChatMessage message, List<ChatMessage> recent,
                                     ChatMessage replied, String reason, String note,
                                     boolean block) {
        final JsonObject target = new JsonObject();
        target.addProperty("kind", "message");
        target.add("message", message.wire());
        // For example, a 35-line window scans indices 15 to 34. A window shorter than CONTEXT is
        // scanned whole, and the filter can keep fewer lines.
        final JsonArray before = new JsonArray();
        // This is set only when the replied message's id is among the lines kept below. A replied
        // message that fails any of the checks below is left out without error.
        boolean parentInWindow = false;
        // Only the last CONTEXT lines of the window are looked at.
        final int start = recent.size() - CONTEXT;
        for (int i = Math.max(0, start); i < recent.size(); i++) {
            final ChatMessage candidate = recent.get(i);
            // Only strictly older lines of the same conversation qualify, so the reported message
            // itself is never in "before".
            if (candidate.conv.equals(message.conv) && candidate.id < message.id) {
                before.add(candidate.wire());
                if (replied != null && candidate.id == replied.id) parentInWindow = true;
            }
        }
        if (before.size() > 0) target.add("before", before);
        // The replied-to message joins only when the context lacks it.
        if (replied != null && !parentInWindow
                && message.replyId > 0 && replied.id == message.replyId
                && replied.conv.equals(message.conv)) {
            target.add("quoted", replied.wire());
        }
        return body(target, reason, note, block);
    }

    private Reports() {}
}
