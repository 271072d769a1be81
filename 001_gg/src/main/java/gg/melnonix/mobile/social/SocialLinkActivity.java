package gg.melnonix.mobile.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Invisible router for {@code projects://} links: auth callbacks, friend
 * codes and crew invites. It hands the target to {@link SocialRoutes},
 * brings the app up and closes at once. Links are ignored while the
 * social service is disabled.
 */
public final class SocialLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
        // A zero transition keeps the closing of this invisible activity from animating.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link arriving while this instance still exists is routed the same way.
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"projects".equalsIgnoreCase(data.getScheme())) return;
        String deepLink = data.toString();
        SocialService service = SocialService.get(this);
        // While disabled, links are dropped rather than kept as pending.
        if (!service.enabled()) return;
        // The auth callback completes sign-in; a user still waiting on
        // identity lands in settings, everyone else in friends.
        if ("auth".equalsIgnoreCase(data.getHost())) {
            // Read before onAuthLink runs, so the route reflects the state from before the
            // callback.
            boolean consenting = service.signedIn()
                    && service.identityStatus() == SocialService.IdentityStatus.WAITING;
            // A null code from a malformed link is still passed on. Routing happens only when
            // onAuthLink returns true.
            if (service.onAuthLink(SocialCodes.authCodeFromDeepLink(deepLink))) {
                SocialRoutes.set(consenting ? "settings" : "friends", null);
                SocialRoutes.bringUp(this);
            }
            return;
        }
        if ("friend".equalsIgnoreCase(data.getHost())) {
            String code = SocialCodes.friendCodeFromDeepLink(deepLink);
            // A malformed friend link leaves the app where it is.
            if (code == null) return;
            // Signed out, the code is kept as pending; signed in, straight to the add.
            if (service.signedIn()) {
                SocialRoutes.set("add", code);
            } else {
                service.setPendingFriendCode(code);
                SocialRoutes.set("friends", null);
            }
            SocialRoutes.bringUp(this);
            return;
        }
        // Crew invites arrive on the crew host or the retired ekip host.
        if (!"crew".equalsIgnoreCase(data.getHost())
                && !"ekip".equalsIgnoreCase(data.getHost())) return;
        String token = SocialCodes.inviteLinkFromDeepLink(deepLink);
        if (token == null) return;
        // Signed out, the invite is kept as pending.
        if (service.signedIn()) {
            SocialRoutes.set("crew_link", token);
        } else {
            service.setPendingCrewLink(token);
            SocialRoutes.set("friends", null);
        }
        SocialRoutes.bringUp(this);
    }
}
