package gg.melnonix.mobile.social.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;

/** Wearing and taking off a crew badge, and the offer to wear one after joining a crew. */
public final class BadgeActions {

    private BadgeActions() {}

    /** Wears the badge of {@code crewId}, or takes the worn one off for null. */
    public static void wear(FragmentActivity activity, String crewId, View anchor) {
        SocialService service = SocialService.get(activity);
        service.setBadge(crewId, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject value) {
                SocialUi.toast(activity, activity.getString(crewId == null
                        ? R.string.projects_badge_take_off : R.string.projects_badge_worn));
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(activity, problem, anchor);
            }
        });
    }

    /**
     * Tells that a crew was joined or made; while badges are on and none is worn, the toast
     * offers to wear the new crew's badge.
     */
    public static void joined(FragmentActivity activity, String message, String crewId) {
        SocialService service = SocialService.get(activity);
        String me = service.state().myId();
        boolean offer = crewId != null && service.gate().badges && me != null && service.state().badgeOf(me) == null;
        if (offer) {
            SocialUi.toastAction(activity, message, activity.getString(R.string.projects_badge_wear),
                    () -> wear(activity, crewId, null));
        } else {
            SocialUi.toast(activity, message);
        }
    }
}
