/*
 * Base for the launcher's activities: it wraps each one's context through LanguageManager, fills
 * Tools' directory constants on the first create in the process, and hides the system bars on
 * every resume unless a subclass's setFullscreen returns false.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import gg.melnonix.mobile.language.LanguageManager;

/** The app's activities: the folders are known before any of them draws; full screen unless one says no. */
public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        // The activity runs on the context that LanguageManager.wrap returns, so its resources are
        // resolved through that context.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DIR_DATA doubles as the "already initialised" marker, so only the first activity created
        // in a process calls initContextConstants.
        if (Tools.DIR_DATA == null) Tools.initContextConstants(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not once, so the bars are hidden again each time the activity
        // comes back to the front.
        if (setFullscreen()) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            controller.hide(WindowInsetsCompat.Type.systemBars());
            // A swipe shows the bars only for a moment; after that they hide again.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** Whether the activity hides the system bars. */
    public boolean setFullscreen() {
        return true;
    }
}
