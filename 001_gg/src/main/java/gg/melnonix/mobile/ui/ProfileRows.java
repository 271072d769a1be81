/*
 * Builds text and backgrounds for profile list rows. label() turns a profile name and version into
 * one line, or into two lines where the version detail uses a smaller regular font and a muted
 * colour. listRowBackground() swaps between the selected and unselected row drawables without
 * losing the view's padding.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;

import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

public final class ProfileRows {
    private ProfileRows() {}

    public static CharSequence label(Context context, String name, String version) {
        // A null or blank name, or "New" in any case, is treated as having no title.
        String title = name == null || name.trim().isEmpty() || "New".equalsIgnoreCase(name)
                ? null : name;
        // A name the version helper marks as default is shown as the localised default profile
        // name.
        if (VersionLabel.isDefaultName(title)) {
            title = context.getString(R.string.projects_profile_default_name);
        }

        String detail;
        // The latest-release and latest-snapshot markers match in any case and become localised
        // text; any other version goes to VersionLabel.describe().
        if (MinecraftProfile.LATEST_RELEASE.equalsIgnoreCase(version)) {
            detail = context.getString(R.string.profiles_latest_release);
        } else if (MinecraftProfile.LATEST_SNAPSHOT.equalsIgnoreCase(version)) {
            detail = context.getString(R.string.profiles_latest_snapshot);
        } else {
            detail = VersionLabel.describe(version);
        }

        // With no title, the detail is returned alone with no styling; with an empty detail, the
        // title is returned alone.
        if (title == null) return detail;
        if (detail.isEmpty()) return title;

        // The layout is title, newline, detail. Every span starts at detailStart, so only the
        // detail is styled.
        SpannableStringBuilder builder = new SpannableStringBuilder(title).append('\n');
        int detailStart = builder.length();
        builder.append(detail);

        // The typeface is cached in a static field after its first successful load; if the load
        // returns null, it is tried again on the next call.
        if (sRegular == null) sRegular = ResourcesCompat.getFont(context, R.font.figtree_regular);
        if (sRegular != null) {
            builder.setSpan(new FontSpan(sRegular), detailStart, builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Converts 13sp to pixels, for example 39px at a scale of 3.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f,
                context.getResources().getDisplayMetrics()));
        builder.setSpan(new AbsoluteSizeSpan(size), detailStart, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.projects_ash_400)),
                detailStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static void listRowBackground(View view, boolean selected) {
        // Setting a background can replace the view's padding with the drawable's padding, so the
        // padding is saved first and restored afterwards.
        int start = view.getPaddingStart();
        int top = view.getPaddingTop();
        int end = view.getPaddingEnd();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(selected ? R.drawable.projects_profile_item_selected
                : R.drawable.projects_profile_item);
        view.setPaddingRelative(start, top, end, bottom);
    }

    private static Typeface sRegular;
}
