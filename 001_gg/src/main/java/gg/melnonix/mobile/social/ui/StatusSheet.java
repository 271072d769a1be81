/*
 * Offers the three own statuses in a menu sheet titled with the profile name, the current one
 * checked in gold. Picking a different status sends it with setStatus and reports only a failure;
 * nothing is shown when there is no own profile.
 */
package gg.melnonix.mobile.social.ui;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;

/** The own status: online, do not disturb, or invisible. */
public final class StatusSheet {

    private StatusSheet() {}

    /**
     * Row order in the sheet; each string is both the value sent to setStatus and the key for its
     * label.
     */
    private static final String[] STATUSES = {"online", "dnd", "invisible"};

    public static void show(FragmentActivity activity) {
        SocialService service = SocialService.get(activity);
        SocialModel.Me me = service.state().me();
        if (me == null) return;
        List<SocialMenuSheet.Own> rows = new ArrayList<>();
        for (String status : STATUSES) {
            // If me.status matches none of the three, no row is checked.
            boolean current = status.equals(me.status);
            rows.add(new SocialMenuSheet.Own(current ? R.drawable.projects_ic_check : R.drawable.projects_ic_user_circle,
                    activity.getString(SocialUi.statusLabel(status)),
                    current ? R.color.projects_gold_300 : R.color.projects_bone_100,
                    () -> {
                        // Picking the status already worn sends nothing.
                        if (current) return;
                        service.setStatus(status, new SocialService.Result<JsonObject>() {
                            @Override
                            public void ok(JsonObject value) {
                            }

                            @Override
                            public void failed(SocialProblem problem) {
                                SocialUi.toastProblem(activity, problem, null);
                            }
                        });
                    }));
        }
        SocialMenuSheet.show(activity, me.profile.name(), rows);
    }
}
