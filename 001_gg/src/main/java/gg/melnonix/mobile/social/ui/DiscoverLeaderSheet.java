/*
 * Shows a crew leader the crew's listing in the crew finder and lets them save its text or take it
 * off. show first fetches the current status with a GET through SocialService. Only when that
 * answers does render build an actions dialog with a text field, a save row and, while the listing
 * is on, an unlist row. Both rows report through one shared result handler.
 */
package gg.melnonix.mobile.social.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.DiscoverModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;

/** The leader's listing of a crew in the crew finder: its text and tags, listing and unlisting. */
public final class DiscoverLeaderSheet {

    private DiscoverLeaderSheet() {}

    public static void show(FragmentActivity activity, String crewId) {
        SocialService service = SocialService.get(activity);
        service.discoverStatus(crewId, "GET", null, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject value) {
                // The answer can arrive after the activity began finishing, so the dialog is built
                // only for a live activity. On failure the problem is toasted and no sheet opens.
                if (!activity.isFinishing()) render(activity, crewId, DiscoverModel.readStatus(value));
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, null);
            }
        });
    }

    private static void render(FragmentActivity activity, String crewId, DiscoverModel.Status status) {
        SocialService service = SocialService.get(activity);
        View sheet = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_actions, null, false);
        TextView quote = sheet.findViewById(R.id.projects_actions_quote);
        // The header is the block title, followed by " · " and the state when a status was read. A
        // null status gives the bare title.
        quote.setText(activity.getString(R.string.projects_discover_block_title) + (status == null ? "" : " · " + status.state));
        quote.setVisibility(View.VISIBLE);
        LinearLayout list = sheet.findViewById(R.id.projects_actions_list);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();

        EditText text = new EditText(activity);
        text.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        text.setHint(R.string.projects_discover_text_hint);
        // The field starts from the draft when there is one, else from the listed text, else stays
        // empty. The same pick supplies the tags sent on save.
        DiscoverModel.Text shown = status == null ? null : status.draft != null ? status.draft : status.listed;
        if (shown != null) text.setText(shown.text);
        list.addView(text);

        // Shared by the save and unlist rows. Success closes the dialog and toasts the waiting
        // message. Failure toasts the problem and leaves the dialog open with its text.
        SocialService.Result<JsonObject> done = new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject value) {
                dialog.dismiss();
                SocialUi.toast(activity, activity.getString(R.string.projects_discover_waiting));
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, null);
            }
        };
        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_check,
                activity.getString(R.string.projects_parity_crew_save), R.color.projects_gold_300, v -> {
                    // Only the text is edited here. The tags are resent as they were in the shown
                    // text, or as an empty array when there was none.
                    JsonObject body = new JsonObject();
                    body.addProperty("text", DiscoverModel.cleanText(text.getText().toString()));
                    body.add("tags", shown == null ? new JsonArray() : tags(shown));
                    service.discoverStatus(crewId, "PUT", body, done);
                }));
        // status.on() decides whether the unlist row is offered. That row sends DELETE with no
        // body.
        if (status != null && status.on()) {
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                    activity.getString(R.string.projects_discover_off), R.color.projects_flare_400,
                    v -> service.discoverStatus(crewId, "DELETE", null, done)));
        }
        dialog.show();
    }

    /**
     * Copies the text's tags, in their order, into a Gson array for the PUT body.
     */
    private static JsonArray tags(DiscoverModel.Text text) {
        JsonArray out = new JsonArray();
        for (String t : text.tags) out.add(t);
        return out;
    }
}
