/*
 * Shows the launcher profiles in a spinner, stores the picked key in the "currentProfile"
 * preference, and lets each dropdown row delete its profile with an undo. The inner ProfileAdapter
 * holds the display-ordered keys and a key-to-profile map, both rebuilt from
 * LauncherProfiles.mainProfileJson on every reloadProfiles. Row positions are only indexes into
 * that key list, so every path that changes the list (start, delete, undo) reloads and then finds
 * the wanted key's row again through resolveProfileIndex before selecting it.
 */
package com.telvira.mcgui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.join.DefaultProfiles;
import gg.melnonix.mobile.join.ProfileOrder;
import gg.melnonix.mobile.join.ProfileRemoval;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.ui.PressSpinner;
import gg.melnonix.mobile.ui.ProfileRows;
import gg.melnonix.mobile.ui.UndoBar;
import gg.melnonix.mobile.ui.VersionMark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * The profile choice under the home card: the launcher profiles in {@link ProfileOrder}, each
 * labelled by {@link ProfileRows} with the recommended version's badge. Picking one makes it Play's
 * choice ({@code currentProfile}); a row's bin deletes the profile to the trash, with an undo.
 */
public class mcVersionSpinner extends PressSpinner {
    private static final String TAG = "mcVersionSpinner";
    /**
     * The single adapter; its key list decides which key every row position stands for.
     */
    private final ProfileAdapter mProfileAdapter;

    public mcVersionSpinner(@NonNull Context context) {
        this(context, null);
    }

    public mcVersionSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mProfileAdapter = new ProfileAdapter(context);
        setAdapter(mProfileAdapter);
        // In the layout editor the constructor stops here, so previews never touch preferences or
        // the profile file.
        if (isInEditMode()) return;
        // The first start creates the Projects profile once, and may make it Play's choice.
        ProjectsProfile.seedOnce(LauncherPreferences.DEFAULT_PREF, DefaultProfiles.recommended());
        // Profiles must be loaded before the stored key is resolved; an empty adapter would give
        // -1 for every key.
        reloadProfiles();
        // An empty preference or a key no longer in the list gives -1, and the spinner keeps its
        // default position.
        int index = mProfileAdapter.resolveProfileIndex(
                LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        if (index >= 0) setSelection(index);
        // Every selection writes the row's key through choose, so the preference follows what the
        // spinner shows.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choose(mProfileAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public ProfileAdapter getProfileAdapter() {
        return mProfileAdapter;
    }

    /** Reads launcher_profiles.json again and rebuilds the list. */
    public void reloadProfiles() {
        // Order matters: load fills LauncherProfiles.mainProfileJson, and the adapter copies its
        // profiles from there.
        LauncherProfiles.load();
        mProfileAdapter.reload();
    }

    /** Selects a row and makes its profile Play's choice at once. */
    public void setProfileSelection(int position) {
        setSelection(position);
        // Writes the key directly as well, so a caller reading the preference right after this
        // call sees the new choice.
        choose(mProfileAdapter.getItem(position));
    }

    private static void choose(String key) {
        // A null key comes from getItem for a position outside the list, such as one in an empty
        // list; the preference is then left as it was.
        if (key == null) return;
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", key).apply();
    }

    private void delete(String key) {
        MinecraftProfile profile = mProfileAdapter.mProfiles.get(key);
        // The label is taken before deletion, because the later reload drops this key from
        // mProfiles; a key with no profile falls back to the key itself.
        String name = profile == null ? key : String.valueOf(ProfileRows.label(getContext(), profile.name, profile.lastVersionId));
        String chosen;
        try {
            // ProfileRemoval.delete gives the key to select afterwards; null, or a caught failure,
            // means nothing changed, and the method stops once the list is closed.
            chosen = ProfileRemoval.delete(key);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "profile not deleted", e);
            chosen = null;
        }
        // Closes the open list before it is rebuilt.
        onDetachedFromWindow();
        if (chosen == null) return;
        // Stores the undo for this key before the list is rebuilt; the undo action below takes it
        // back with takeUndo.
        ProfileRemoval.offerUndo(key, name);
        reloadProfiles();
        int index = mProfileAdapter.resolveProfileIndex(chosen);
        if (index >= 0) setSelection(index);
        // Newlines in the row label become spaces so the message reads as one line.
        String message = getContext().getString(R.string.projects_profile_deleted, name.replace('\n', ' '));
        UndoBar bar = UndoBar.find(this);
        // Without an undo bar found from this view, a toast reports the deletion and no undo is
        // offered.
        if (bar == null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        bar.show(message, () -> {
            ProfileRemoval.Undo undo = ProfileRemoval.takeUndo();
            // A null from takeUndo means no undo is pending, and the tap does nothing.
            if (undo == null) return;
            try {
                // Only a successful restore reloads the list and selects the restored key's new
                // row.
                if (ProfileRemoval.restore(undo.key)) {
                    reloadProfiles();
                    int restored = mProfileAdapter.resolveProfileIndex(undo.key);
                    if (restored >= 0) setSelection(restored);
                }
            } catch (IOException e) {
                Log.w(TAG, "profile not restored", e);
            }
        });
    }

    /** The profiles in display order. */
    public final class ProfileAdapter extends BaseAdapter {
        private final Context mContext;
        /**
         * Row order: position i shows mKeys.get(i).
         */
        private final List<String> mKeys = new ArrayList<>();
        /**
         * Profiles by key, used only to build row labels.
         */
        private final Map<String, MinecraftProfile> mProfiles = new HashMap<>();

        ProfileAdapter(Context context) {
            mContext = context;
        }

        void reload() {
            // Both collections are cleared first, so a missing file or profiles map leaves an
            // empty list instead of stale rows.
            mKeys.clear();
            mProfiles.clear();
            if (LauncherProfiles.mainProfileJson != null && LauncherProfiles.mainProfileJson.profiles != null) {
                mProfiles.putAll(LauncherProfiles.mainProfileJson.profiles);
                // ProfileOrder sorts the keys with the device locale.
                mKeys.addAll(ProfileOrder.keys(mProfiles, Locale.getDefault()));
            }
            notifyDataSetChanged();
        }

        /** The row of a profile key, or -1. */
        public int resolveProfileIndex(String key) {
            // Gives -1 for a null key or one not in the list.
            return mKeys.indexOf(key);
        }

        @Override
        public int getCount() {
            return mKeys.size();
        }

        @Override
        public String getItem(int position) {
            // Out-of-range positions give null, which choose ignores.
            return position >= 0 && position < mKeys.size() ? mKeys.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so ids change whenever the list is rebuilt.
            return position;
        }

        private CharSequence label(String key) {
            MinecraftProfile profile = mProfiles.get(key);
            if (profile == null) return key;
            SpannableStringBuilder label = new SpannableStringBuilder(
                    ProfileRows.label(mContext, profile.name, profile.lastVersionId));
            // A null version becomes "", so the length arithmetic below works and anything
            // VersionMark returns is appended whole.
            String version = profile.lastVersionId == null ? "" : profile.lastVersionId;
            // For example, with version "1.20.1" (6 characters) and a marked result of 8
            // characters, the last 2 characters are appended as the badge; an equal length adds
            // nothing.
            CharSequence marked = VersionMark.label(mContext, version);
            // Only the recommended version gets the badge; it follows the label.
            if (marked.length() > version.length()) label.append(marked.subSequence(version.length(), marked.length()));
            return label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView; otherwise the closed-spinner
            // layout is inflated.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_projects_profile, parent, false);
            view.setText(label(getItem(position)));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown uses its own row layout; a recycled view is reused only if it has the
            // delete button, which marks it as one of these rows.
            View view = convertView != null && convertView.findViewById(R.id.projects_profile_row_delete) != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.item_projects_profile_row, parent, false);
            String key = getItem(position);
            ((TextView) view.findViewById(R.id.projects_profile_row_label)).setText(label(key));
            // Highlights the row of the spinner's current selection.
            ProfileRows.listRowBackground(view, position == getSelectedItemPosition());
            ImageView delete = view.findViewById(R.id.projects_profile_row_delete);
            // The bin is hidden for keys ProfileRemoval refuses to delete.
            delete.setVisibility(ProfileRemoval.canDelete(key) ? View.VISIBLE : View.GONE);
            // Rebound on every call, because a recycled row still carries the listener of the key
            // it showed before.
            delete.setOnClickListener(v -> delete(key));
            return view;
        }
    }
}
