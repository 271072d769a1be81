/*
 * Builds the entry row that leads to the crew listing: a standard action row with a
 * magnifying-glass icon and gold tint, on the social section background, whose click runs the
 * caller's listener.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import gg.melnonix.mobile.R;

/** The entry into the crew listing, above the join-by-code group. */
public final class DiscoverViews {

    private DiscoverViews() {}

    public static View entry(Context context, View.OnClickListener onClick) {
        TextView row = CrewViews.actionRow(context, R.drawable.projects_ic_magnifying_glass,
                context.getString(R.string.projects_discover_go_to), R.color.projects_gold_300, onClick);
        row.setBackgroundResource(R.drawable.projects_social_section_background);
        return row;
    }
}
