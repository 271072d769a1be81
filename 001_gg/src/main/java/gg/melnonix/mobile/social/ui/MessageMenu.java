/*
 * Builds and shows the action dialog for one chat entry, with the message text quoted at the top.
 * A failed send gets retry (only when its failure is retriable), copy and discard, and then
 * returns. A delivered message gets copy, then edit, delete and report, each only when the book's
 * rules allow it for the current user. Every row dismisses the dialog before acting. moderator
 * derives the crew from the board id and checks the caller's role in it.
 */
package gg.melnonix.mobile.social.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.SocialChat;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.Haptics;

/**
 * The action dialog for a chat message: copy, edit, delete (which asks
 * first) and report; retry or discard for a send that failed.
 */
final class MessageMenu {

  private MessageMenu() {}

  static void show(
      FragmentActivity activity,
      ChatFragment host,
      String boardId,
      ChatBook.Entry entry) {
    SocialService service = SocialService.get(activity);
    SocialChat chat = service.chat();
    ChatBook book = chat.book();
    // Without a book there are no edit, delete or report rules to ask, so no dialog is built at
    // all.
    if (book == null) return;

    View sheet = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_projects_actions, null, false);
    TextView quote = sheet.findViewById(R.id.projects_actions_quote);
    quote.setText(entry.text());
    quote.setVisibility(View.VISIBLE);
    LinearLayout list = sheet.findViewById(R.id.projects_actions_list);
    // The dialog is created before any row exists so that each row's listener can capture it and
    // dismiss it; rows added to the list later still appear because the sheet is the dialog's
    // view.
    AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();

    // A bubble that didn't go through goes back, or gets thrown away
    // — actions for something the server has never heard of.
    if (entry.failed()) {
      if (ChatFragment.retriable(entry.outbox.failure))
        list.addView(
            CrewViews.actionRow(
                activity,
                R.drawable.projects_ic_arrows_clockwise,
                activity.getString(R.string.projects_retry),
                R.color.projects_bone_100,
                v -> {
                  dialog.dismiss();
                  chat.retry(entry.outbox.nonce);
                }));
      list.addView(copyRow(activity, dialog, entry));
      list.addView(
          CrewViews.actionRow(
              activity,
              R.drawable.projects_ic_trash,
              activity.getString(R.string.projects_chat_discard),
              R.color.projects_flare_400,
              v -> {
                dialog.dismiss();
                chat.discard(entry.outbox.nonce);
              }));
      dialog.show();
      // Returning here keeps edit, delete and report off entries the server never received.
      return;
    }

    list.addView(copyRow(activity, dialog, entry));

    // The device clock is passed through hubNowMs and taken once, so canEdit and canDelete judge
    // their time windows against the same hub-relative instant.
    long now = book.hubNowMs(System.currentTimeMillis());
    // Edit needs a sent message, the book's edit rule at now, and a canWrite result of NONE for
    // this board.
    if (entry.message != null && book.canEdit(entry, now) && chat.canWrite(boardId) == SocialChat.Refusal.NONE)
      list.addView(
          CrewViews.actionRow(
              activity,
              R.drawable.projects_ic_pencil,
              activity.getString(R.string.projects_chat_edit),
              R.color.projects_bone_100,
              v -> {
                dialog.dismiss();
                host.startEditing(entry.message);
              }));
    // The caller's founder-or-moderator status is passed in so the book can weigh crew role
    // alongside authorship and time.
    if (entry.message != null && book.canDelete(
        entry, now, moderator(service, boardId)))
      list.addView(
          CrewViews.actionRow(
              activity,
              R.drawable.projects_ic_trash,
              activity.getString(R.string.projects_chat_delete),
              R.color.projects_flare_400,
              v -> {
                dialog.dismiss();
                // Nothing is deleted until the user confirms; success shows a toast, and failure
                // shows the problem as a toast.
                SocialUi.confirmDanger(
                    activity,
                    activity.getString(R.string.projects_chat_delete_ask),
                    null,
                    activity.getString(R.string.projects_chat_delete),
                    () -> chat.delete(
                        entry.message.conv,
                        entry.message.id,
                        new SocialChat.Done() {
                          @Override
                          public void ok() {
                            SocialUi.toast(activity, activity.getString(R.string.projects_chat_deleted));
                          }

                          @Override
                          public void failed(SocialProblem problem) {
                            SocialUi.toastProblem(activity, problem, null);
                          }
                        }));
              }));

    // Reporting someone else's words.
    if (book.canReport(entry) && service.gate().reports) {
      SocialModel.Profile author = service.state().profile(entry.message.from);
      list.addView(CrewViews.divider(activity));
      list.addView(
          CrewViews.actionRow(
              activity,
              R.drawable.projects_ic_flag,
              activity.getString(R.string.projects_report),
              R.color.projects_bone_100,
              v -> {
                dialog.dismiss();
                // The author profile is looked up when the menu opens, not when the row is tapped.
                ReportDialog.message(
                    activity, entry.message, host.context(entry.message), author);
              }));
    }
    dialog.show();
  }

  /**
   * Shared by both branches: dismisses, puts entry.text() on the clipboard under the label
   * "Projects", plays a confirm haptic and shows a toast.
   */
  private static View copyRow(
      FragmentActivity activity, AlertDialog dialog, ChatBook.Entry entry) {
    return CrewViews.actionRow(
        activity,
        R.drawable.projects_ic_copy,
        activity.getString(R.string.projects_chat_copy),
        R.color.projects_bone_100,
        v -> {
          dialog.dismiss();
          SocialUi.copy(activity, "Projects", entry.text());
          Haptics.confirm(v);
          SocialUi.toast(activity, activity.getString(R.string.projects_social_copied));
        });
  }

  /**
   * Returns false when the crew isn't in local state or my id is unknown; otherwise true only for
   * a member who is founder or moderator.
   */
  private static boolean moderator(SocialService service, String boardId) {
    String crewId = ChatConv.crewId(boardId);
    String me = service.state().myId();
    SocialModel.Crew crew = service.state().crew(crewId);
    if (crew == null || me == null) return false;
    SocialModel.Member member = crew.team.member(me);
    return member != null && (member.founder || member.moderator);
  }
}
