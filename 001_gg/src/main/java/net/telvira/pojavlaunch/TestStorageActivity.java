package net.telvira.pojavlaunch;

import android.content.Intent;
import android.os.Bundle;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** The launcher icon's activity: readies the folders and settings, then hands on to the launcher. */
public class TestStorageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LauncherPreferences.DEFAULT_PREF == null) LauncherPreferences.loadPreferences(getApplicationContext());
        Intent launcher = new Intent(this, LauncherActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) launcher.putExtras(getIntent().getExtras());
        startActivity(launcher);
        finish();
    }
}
