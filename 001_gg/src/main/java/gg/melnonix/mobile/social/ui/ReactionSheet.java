/*
 * Lists the people who reacted to one chat message with a given emoji, as rows in the shared
 * actions sheet. The message is looked up in the chat book and its reactions are filtered to that
 * emoji. Each reacting user becomes a row. Tapping a row opens a second sheet for that person,
 * with an optional report row placed above the usual person rows.
 */
package gg.melnonix.mobile.social.ui;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatMessage;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;

/** Who reacted to a message with one emoji; a row opens that person's sheet, which can report their reaction. */
public final class ReactionSheet {

    private ReactionSheet() {}

    public static void show(FragmentActivity activity, String conv, long messageId, String emoji) {
        SocialService service = SocialService.get(activity);
        ChatBook book = service.chat().book();
        // Nothing is shown when no chat book is loaded or the conversation has no message with
        // this id.
        ChatMessage message = book == null ? null : book.message(conv, messageId);
        if (message == null) return;
        List<SocialMenuSheet.Own> rows = new ArrayList<>();
        for (ChatMessage.Reaction reaction : message.reactions) {
            if (!reaction.e.equals(emoji)) continue;
            for (String id : reaction.by) {
                SocialModel.Profile p = service.state().profile(id);
                // The current user is labelled with the reply "you" string and an unknown profile
                // with the "someone" string. Anyone else shows their profile name.
                String name = id.equals(service.state().myId())
                        ? activity.getString(R.string.projects_reply_you)
                        : p == null ? activity.getString(R.string.projects_voice_someone) : p.name();
                rows.add(new SocialMenuSheet.Own(R.drawable.projects_ic_user_circle, name, R.color.projects_bone_100,
                        () -> {
                            // A row for an unknown profile still appears but does nothing when
                            // tapped, because the person sheet needs a profile.
                            if (p == null) return;
                            // Someone else's reaction can be reported from their sheet.
                            List<SocialMenuSheet.Own> sheet = new ArrayList<>();
                            // The report row needs the reports gate and is never offered for the
                            // user's own reaction.
                            if (service.gate().reports && !id.equals(service.state().myId())) sheet.add(new SocialMenuSheet.Own(
                                    R.drawable.projects_ic_flag, activity.getString(R.string.projects_report_reaction_action),
                                    R.color.projects_ash_300, () -> ReportDialog.reaction(activity, p, conv, messageId, emoji)));
                            // No crew id is passed, so personRows treats the person as having no
                            // crew membership here.
                            sheet.addAll(SocialMenuSheet.personRows(activity, p, null, SocialMenuSheet.Place.CHAT,
                                    gg.melnonix.mobile.social.SocialMenus.Pending.NONE));
                            if (!sheet.isEmpty()) SocialMenuSheet.show(activity, p.name(), sheet);
                        }));
            }
        }
        // With no matching reactor no sheet opens. The emoji itself is the sheet's title.
        if (!rows.isEmpty()) SocialMenuSheet.show(activity, emoji, rows);
    }
}
