package gg.melnonix.mobile.social;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives Firebase pushes and hands them to {@link SocialPush}. */
public final class ProjectsMessagingService extends FirebaseMessagingService {

    @Override public void onMessageReceived(RemoteMessage message) {
        // The raw data map goes on unparsed; validation happens downstream.
        SocialPush.handle(this, message.getData());
    }

    /**
     * The token is not passed on; registration asks Firebase for it again.
     */
    @Override public void onNewToken(String token) {
        // The social service re-registers on the main thread.
        new Handler(Looper.getMainLooper())
                .post(() -> SocialService.get(getApplicationContext()).onNewPushToken());
    }
}
