/*
 * Builds a scrolling mute dialog from the caller's pieces, in this fixed order: an optional note
 * about a live mute, an optional leading row, an unmute section when an unmute label is given, the
 * four presets, and an optional trailing row. The preset rows and the unmute button all dismiss
 * the dialog before calling the caller's Choice, so the caller always acts after the sheet is
 * gone. The morning preset's label and its time line depend on whether the next morning falls
 * today or tomorrow in the device's time zone. line builds a muted action row with its own layout
 * params, so it can be handed in as one of those rows.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.MutePresets;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Press;

import java.util.TimeZone;

/**
 * The mute menu: the presets, and — when a mute is live — the note
 * about it and the button to unmute.
 */
final class MuteSheet {

  /** What the caller does with a chosen preset, or with unmute. */
  interface Choice {
    /**
     * Both callbacks get the tapped view, and both run after the dialog has already been
     * dismissed.
     */
    void preset(MutePresets.Preset preset, View button);

    void unmute(View button);
  }

  private MuteSheet() {}

  /** Assemble and show. Returns the shown dialog. */
  static AlertDialog show(
      FragmentActivity activity,
      String title,
      String activeNote,
      String unmuteLabel,
      long nowMs,
      View preRow,
      View postRow,
      Choice choice) {
    // Density turns dp into pixels: at a density of 2.0, the 20 dp side padding becomes 40 px.
    float d = activity.getResources().getDisplayMetrics().density;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(Math.round(20 * d), Math.round(4 * d), Math.round(20 * d), 0);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);

    // The Close button has no listener, so it only dismisses the dialog.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(scroll)
        .setNegativeButton(R.string.projects_close, null)
        .create();

    // A null activeNote or unmuteLabel leaves that part out; with no unmute label there is no
    // unmute button either.
    if (activeNote != null) {
      TextView note = new TextView(activity);
      note.setText(activeNote);
      note.setTextSize(14);
      note.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
      note.setPadding(0, 0, 0, Math.round(6 * d));
      content.addView(note);
    }
    if (preRow != null) content.addView(preRow);
    if (unmuteLabel != null) {
      TextView activeLabel = new TextView(activity);
      activeLabel.setText(unmuteLabel);
      activeLabel.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
      activeLabel.setTextSize(14);
      activeLabel.setPadding(0, Math.round(10 * d), 0, Math.round(4 * d));
      content.addView(activeLabel);
      // The borderless style attribute drops the stock button background before the chamfered
      // outline replaces it.
      Button unmute = new Button(activity, null, android.R.attr.borderlessButtonStyle);
      unmute.setText(R.string.projects_crew_unmute);
      unmute.setAllCaps(false);
      unmute.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
      unmute.setBackground(ChamferDrawable.outlined(activity));
      Press.attach(unmute, Press.Style.BUTTON);
      unmute.setOnClickListener(
          v -> {
            dialog.dismiss();
            choice.unmute(v);
          });
      LinearLayout.LayoutParams ulp =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      ulp.topMargin = Math.round(4 * d);
      content.addView(unmute, ulp);
    }
    TextView presetsLabel = new TextView(activity);
    presetsLabel.setText(R.string.projects_crew_mute);
    presetsLabel.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
    presetsLabel.setTextSize(13);
    presetsLabel.setPadding(0, Math.round(18 * d), 0, Math.round(4 * d));
    // If the font can't be loaded, the label keeps the default typeface and is still added.
    try {
      presetsLabel.setTypeface(ResourcesCompat.getFont(activity, R.font.figtree_semibold));
    } catch (RuntimeException ignored) {
    }
    content.addView(presetsLabel);

    // The morning preset is worked out in the device's local zone, so both its label and its time
    // follow the phone's clock.
    TimeZone zone = TimeZone.getDefault();
    // One answer picks both strings: the "morning" label with "tomorrow at …" when the next
    // morning is tomorrow, or the "this morning" label with "today at …" otherwise.
    boolean tomorrow = MutePresets.morningIsTomorrow(nowMs, zone);
    String morningLabel = activity.getString(
        tomorrow
            ? R.string.projects_crew_mute_morning
            : R.string.projects_crew_mute_this_morning);
    String sub = activity.getString(
        tomorrow ? R.string.projects_crew_tomorrow_at : R.string.projects_crew_today_at,
        CrewViews.time(activity, MutePresets.nextMorning(nowMs, zone)));
    // Presets go in from shortest to open-ended; only MORNING carries a second line.
    addPreset(activity, content, dialog, choice, MutePresets.Preset.HOUR,
        activity.getString(R.string.projects_crew_mute_hour), null);
    addPreset(activity, content, dialog, choice, MutePresets.Preset.EIGHT_HOURS,
        activity.getString(R.string.projects_crew_mute_eight), null);
    addPreset(activity, content, dialog, choice, MutePresets.Preset.MORNING, morningLabel, sub);
    addPreset(activity, content, dialog, choice, MutePresets.Preset.UNTIL_UNMUTED,
        activity.getString(R.string.projects_crew_mute_forever), null);
    if (postRow != null) content.addView(postRow);

    dialog.show();
    return dialog;
  }

  /**
   * One tappable preset row at least 52 dp tall: the label fills the width and the optional time
   * sits at the end.
   */
  private static void addPreset(
      FragmentActivity activity,
      LinearLayout parent,
      AlertDialog dialog,
      Choice choice,
      MutePresets.Preset preset,
      String label,
      String sub) {
    float d = activity.getResources().getDisplayMetrics().density;
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(Math.round(52 * d));
    row.setBackgroundResource(R.drawable.projects_row_ripple);
    row.setPaddingRelative(Math.round(8 * d), 0, Math.round(8 * d), 0);
    row.setClickable(true);
    row.setFocusable(true);
    TextView name = new TextView(activity);
    name.setText(label);
    name.setTextSize(16);
    name.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
    // Zero width with weight 1 makes the label take all the width that is left, which pushes the
    // time text to the row's end edge.
    row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    if (sub != null) {
      TextView when = new TextView(activity);
      when.setText(sub);
      when.setTextSize(13);
      when.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
      row.addView(when);
    }
    Press.attach(row, Press.Style.ROW);
    row.setOnClickListener(
        v -> {
          dialog.dismiss();
          choice.preset(preset, v);
        });
    parent.addView(
        row,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /** A muted-colour "mute" action row with a top margin. */
  static TextView line(Context context, String text, View.OnClickListener onClick) {
    float d = context.getResources().getDisplayMetrics().density;
    TextView line = CrewViews.actionRow(
        context, R.drawable.projects_ic_bell_slash, text, R.color.projects_ash_300, onClick);
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    llp.topMargin = Math.round(10 * d);
    // The params are set on the view itself, so a plain addView, as show does with its leading and
    // trailing rows, keeps the 10 dp top margin.
    line.setLayoutParams(llp);
    return line;
  }
}
