package gg.melnonix.mobile.mods;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.ItemResolver;
import gg.melnonix.mobile.content.ModsSelection;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackSelection;
import gg.melnonix.mobile.content.PackSyncApplier;
import gg.melnonix.mobile.content.PackVersions;
import gg.melnonix.mobile.content.SodiumSupport;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.VersionMark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.PojavApplication;

/**
 * The mods screen: the pack's optional items with their switches, the pack's Minecraft versions,
 * the Sodium notices, and Apply, which syncs the chosen set into the Projects instance with
 * progress ({@link ModsApply}). The model is read off the installed instance ({@link ModsModel}).
 */
public class ProjectsModsFragment extends Fragment implements ModsApply.Listener {
    public static final String TAG = "ProjectsModsFragment";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TextView mMessage;
    private Spinner mVersions;
    private TextView mSodium;
    private Button mSodiumAction;
    private LinearLayout mList;
    private ProgressBar mProgress;
    private Button mApply;
    private ModsModel mModel;
    private Map<String, Boolean> mChoices;
    private boolean mSwitching;

    public ProjectsModsFragment() {
        super(R.layout.fragment_projects_mods);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mMessage = view.findViewById(R.id.projects_mods_message);
        mVersions = view.findViewById(R.id.projects_mods_versions);
        mSodium = view.findViewById(R.id.projects_mods_sodium);
        mSodiumAction = view.findViewById(R.id.projects_mods_sodium_action);
        mList = view.findViewById(R.id.projects_mods_list);
        mProgress = view.findViewById(R.id.projects_mods_progress);
        mApply = view.findViewById(R.id.projects_mods_apply);
        mApply.setBackground(ChamferDrawable.primary(view.getContext()));
        Press.attach(mApply, Press.Style.BUTTON);
        mApply.setOnClickListener(v -> apply());
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        ModsApply.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ModsApply.setListener(null);
    }

    /** Reads the model off the main thread, then shows it. */
    private void load() {
        Context app = requireContext().getApplicationContext();
        mMessage.setText(R.string.projects_mods_loading);
        mMessage.setVisibility(View.VISIBLE);
        PojavApplication.sExecutorService.execute(() -> {
            ModsModel model = ModsModel.load(app);
            try {
                model.markSeen();
            } catch (IOException e) {
                Log.w(TAG, "mods not marked seen", e);
            }
            MAIN.post(() -> {
                if (getView() != null) bind(model);
            });
        });
    }

    private void bind(ModsModel model) {
        Context context = requireContext();
        mModel = model;
        mList.removeAllViews();
        boolean ready = model.status == ModsModel.Status.READY;
        switch (model.status) {
            case UNAVAILABLE: mMessage.setText(R.string.projects_mods_unavailable); break;
            case EMPTY: mMessage.setText(R.string.projects_mods_empty); break;
            case DROPPED: mMessage.setText(getString(R.string.projects_mods_dropped,
                    model.recommendedMinecraft == null ? "" : model.recommendedMinecraft)); break;
            default: mMessage.setText(null);
        }
        mMessage.setVisibility(ready ? View.GONE : View.VISIBLE);
        bindVersions(model);
        bindSodium(context, model);
        mChoices = ready ? ModsSelection.choicesOf(model.plan.items) : null;
        if (ready) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (ItemResolver.ItemStatus status : model.plan.items) {
                PackManifest.PackItem item = model.item(status.id);
                if (status.library || item == null) continue;
                mList.addView(row(inflater, context, status, item));
            }
        }
        mApply.setVisibility(ready ? View.VISIBLE : View.GONE);
        showRunning(ModsApply.isRunning());
        updateApply();
    }

    private View row(LayoutInflater inflater, Context context, ItemResolver.ItemStatus status,
            PackManifest.PackItem item) {
        View row = inflater.inflate(R.layout.item_projects_mod, mList, false);
        ((TextView) row.findViewById(R.id.projects_mod_title)).setText(item.title == null ? item.id : item.title);
        TextView summary = row.findViewById(R.id.projects_mod_summary);
        summary.setText(status.requiredBy.isEmpty() ? item.summary
                : getString(R.string.projects_mods_needed_by, String.join(", ", status.requiredBy)));
        summary.setVisibility(summary.getText() == null || summary.getText().length() == 0 ? View.GONE : View.VISIBLE);
        TextView letter = row.findViewById(R.id.projects_mod_letter);
        String title = item.title == null || item.title.isEmpty() ? item.id : item.title;
        letter.setText(title.substring(0, 1));
        ImageView icon = row.findViewById(R.id.projects_mod_icon);
        ModIcons.load(context, item.iconUrl, icon, letter,
                Math.round(40 * context.getResources().getDisplayMetrics().density), false);
        CompoundButton toggle = row.findViewById(R.id.projects_mod_switch);
        toggle.setChecked(Boolean.TRUE.equals(mChoices.get(status.id)));
        toggle.setContentDescription(title);
        toggle.setOnCheckedChangeListener((button, on) -> {
            mChoices.put(status.id, on);
            updateApply();
        });
        return row;
    }

    private void bindVersions(ModsModel model) {
        List<PackVersions.Option> options = new ArrayList<>();
        for (PackVersions.Option option : model.versions) if (option.available || option.current) options.add(option);
        if (options.size() < 2 || model.currentMinecraft == null) {
            mVersions.setVisibility(View.GONE);
            return;
        }
        List<CharSequence> labels = new ArrayList<>();
        int current = 0;
        for (int i = 0; i < options.size(); i++) {
            PackVersions.Option option = options.get(i);
            labels.add(option.recommended ? VersionMark.label(requireContext(), option.minecraft) : option.minecraft);
            if (option.current) current = i;
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVersions.setOnItemSelectedListener(null);
        mVersions.setAdapter(adapter);
        mVersions.setSelection(current, false);
        mVersions.setVisibility(View.VISIBLE);
        mVersions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PackVersions.Option option = options.get(position);
                if (!option.current) switchVersion(model, option);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /** Parks this version's mods and brings the other version's set (or its pack) in. */
    private void switchVersion(ModsModel model, PackVersions.Option option) {
        if (mSwitching || ModsApply.isRunning()) return;
        mSwitching = true;
        mMessage.setText(R.string.projects_mods_switching);
        mMessage.setVisibility(View.VISIBLE);
        Context app = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            boolean ok;
            try {
                ModsModel.switchVersion(model.gameDir, model.currentMinecraft, option.minecraft, option.packId);
                ok = true;
            } catch (IOException e) {
                Log.w(TAG, "version switch failed", e);
                ok = false;
            }
            boolean done = ok;
            MAIN.post(() -> {
                mSwitching = false;
                if (!done) Toast.makeText(app, R.string.projects_mods_failed, Toast.LENGTH_LONG).show();
                if (getView() != null) load();
            });
        });
    }

    private void bindSodium(Context context, ModsModel model) {
        if (model.sodiumBlock != SodiumSupport.Block.NONE && !model.sodiumFamily.isEmpty()) {
            mSodium.setText(model.sodiumBlock == SodiumSupport.Block.CRASHED
                    ? R.string.projects_mods_sodium_crashed : R.string.projects_mods_sodium_renderer);
            mSodiumAction.setText(R.string.projects_mods_sodium_allow);
            mSodiumAction.setOnClickListener(v -> {
                SodiumState.setOverride(context, true);
                load();
            });
        } else if (model.sodiumOffer) {
            mSodium.setText(R.string.projects_mods_sodium_offer);
            mSodiumAction.setText(R.string.projects_not_now);
            mSodiumAction.setOnClickListener(v -> {
                SodiumState.answerOffer(context);
                mSodium.setVisibility(View.GONE);
                mSodiumAction.setVisibility(View.GONE);
            });
        } else {
            mSodium.setVisibility(View.GONE);
            mSodiumAction.setVisibility(View.GONE);
            return;
        }
        mSodium.setVisibility(View.VISIBLE);
        mSodiumAction.setVisibility(View.VISIBLE);
    }

    private PackSelection pending() {
        return mModel == null || mChoices == null ? null
                : ModsSelection.pending(mModel.plan.items, mChoices, null);
    }

    private void updateApply() {
        // A plan that still has work (an update, a repair) applies even without a changed switch.
        boolean work = mModel != null && mModel.plan != null && !mModel.plan.summary().isNoop();
        mApply.setEnabled(!ModsApply.isRunning() && (pending() != null || work));
    }

    private void apply() {
        if (mModel == null || mModel.manifest == null) return;
        if (!ModsApply.start(requireContext(), mModel.manifest, mModel.gameDir, pending())) {
            Toast.makeText(requireContext(), R.string.projects_join_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        showRunning(true);
    }

    private void showRunning(boolean running) {
        mProgress.setVisibility(running ? View.VISIBLE : View.GONE);
        mProgress.setIndeterminate(true);
        for (int i = 0; i < mList.getChildCount(); i++) {
            mList.getChildAt(i).findViewById(R.id.projects_mod_switch).setEnabled(!running);
        }
        updateApply();
    }

    @Override
    public void onProgress(PackSyncApplier.Phase phase, float fraction) {
        if (getView() == null) return;
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(fraction < 0);
        if (fraction >= 0) mProgress.setProgress(Math.round(fraction * 100));
    }

    @Override
    public void onFinished(ModsApply.Result result) {
        Context context = getContext();
        if (context == null) return;
        Toast.makeText(context, result.outcome == ModsApply.Outcome.DONE
                ? R.string.projects_mods_applied : R.string.projects_mods_failed, Toast.LENGTH_SHORT).show();
        showRunning(false);
        load();
    }
}
