package net.telvira.pojavlaunch;

import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.CustomControls;
import net.telvira.pojavlaunch.customcontrols.EditorExitable;

/** The control layout editor: drag controls, tap one to edit it, add one, save on leaving. */
public class CustomControlsActivity extends BaseActivity implements EditorExitable {
    public static final String EXTRA_LAYOUT = "layout";
    protected ControlLayout mControlLayout;
    protected String mLayoutPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_controls);
        mControlLayout = findViewById(R.id.customctrl_controllayout);
        mLayoutPath = getIntent().getStringExtra(EXTRA_LAYOUT);
        if (mLayoutPath == null) mLayoutPath = Tools.CTRLDEF_FILE;
        try {
            if (new File(mLayoutPath).isFile()) mControlLayout.loadLayout(mLayoutPath);
            else mControlLayout.loadLayout(new CustomControls());
        } catch (IOException | RuntimeException e) {
            Tools.showError(this, e);
            mControlLayout.loadLayout(new CustomControls());
        }
        mControlLayout.setModifiable(true);
        findViewById(R.id.customctrl_add).setOnClickListener(v ->
                mControlLayout.addControlButton(new ControlData(getString(R.string.customctrl_new_button), new int[4], 0.4f, 0.4f)));
        findViewById(R.id.customctrl_save).setOnClickListener(v -> exitEditor());
    }

    /** Saves the layout and leaves. */
    @Override
    public void exitEditor() {
        try {
            mControlLayout.saveLayout(mLayoutPath);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
