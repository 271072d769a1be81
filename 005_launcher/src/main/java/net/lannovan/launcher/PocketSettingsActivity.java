/*
 * Shows the launcher preference fragment on its own screen and goes back when the
 * "back_preference" extra is set to "true". The listener is added in onCreate and removed in
 * onDestroy. Preferences are then reloaded so the edits take effect in the rest of the launcher.
 */
package net.lannovan.launcher;

import android.os.Bundle;

import net.telvira.pojavlaunch.BaseActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

/**
 * หน้าตั้งค่าที่แสดง LauncherPreferenceFragment; ปิดตัวเมื่อได้ extra back_preference = "true"
 */
public class PocketSettingsActivity extends BaseActivity {
    private final ExtraListener<String> backListener =
            (key, value) -> {
                // Only the value "true" triggers going back; other values are ignored.
                if ("true".equals(value)) onBackPressed();
                return false;
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pocket_settings);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so no duplicate is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.container_fragment, LauncherPreferenceFragment.class, null, "ROOT")
                    .commit();
        }

        ExtraCore.addExtraListener("back_preference", backListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the same listener instance added in onCreate keeps it from outliving the
        // activity.
        ExtraCore.removeExtraListenerFromValue("back_preference", backListener);
        // โหลด preference ใหม่หลังแก้ค่า
        LauncherPreferences.loadPreferences(getApplicationContext());
    }

    @Override
    public boolean setFullscreen() {
        return false; // ไม่ใช้โหมดเต็มจอ
    }
}
