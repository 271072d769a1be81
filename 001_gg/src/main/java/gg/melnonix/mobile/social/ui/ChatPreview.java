/*
 * Builds the one-line preview of a chat entry. A deleted entry defers to ChatFragment's deleted
 * text, a sticker shows its resolved name or an unknown-sticker label, and plain text has its
 * newlines flattened to spaces. Own entries get the "you" format from a string resource. Other
 * people's entries get the sender's profile name only inside groups, so direct chats show the bare
 * content.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialState;

final class ChatPreview {

    private ChatPreview() {}

    static String line(Context ctx, SocialState state, ChatBook.Entry entry, String me, boolean inGroup) {
        if (entry.deleted()) return ChatFragment.deletedText(ctx, entry.tombstone, me, state);
        boolean mine = me != null && entry.mine(me);
        // The sender profile is looked up only for someone else's entry in a group. With a null
        // me, no entry counts as mine and none gets a prefix.
        SocialModel.Profile them = inGroup && me != null && !mine
                ? state.profile(entry.from(me)) : null;

        String sticker = entry.sticker();
        if (sticker != null) {
            String name = EmojiStore.stickerName(ctx, sticker);
            if (name == null) {
                String unknown = ctx.getString(R.string.projects_stickers_unknown);
                if (mine) return ctx.getString(R.string.projects_chat_you, unknown);
                return them != null ? (them.name() + ": " + unknown) : unknown;
            }
            if (mine) return ctx.getString(R.string.projects_stickers_preview_mine, name);
            return them != null
                    ? ctx.getString(R.string.projects_stickers_preview_of, them.name(), name)
                    : ctx.getString(R.string.projects_stickers_preview, name);
        }

        String text = entry.text().replace('\n', ' ');
        if (mine) return ctx.getString(R.string.projects_chat_you, text);
        return them != null ? (them.name() + ": " + text) : text;
    }
}
