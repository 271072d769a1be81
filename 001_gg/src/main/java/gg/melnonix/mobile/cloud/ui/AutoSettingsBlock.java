/*
 * Builds the Android views for two auto-job settings panels, fishing and mining, each headed by an
 * on/off switch and followed by a column of options. The fishing and mining entry points work on a
 * copy of the passed settings. Every edit to a chip, field, segmented control or toggle writes
 * into that copy and then hands a fresh copy to the Host. Host also supplies validation messages
 * keyed by mode plus a field suffix; these keep the options column visible and open the advanced
 * section. Each entry point returns a Block, and pairing two Blocks makes switching one on switch
 * the other off, with a note explaining why.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.auto.Auto;
import gg.melnonix.mobile.cloud.auto.AutoSettings;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ui.WrapLayout;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AutoSettingsBlock {
  /**
   * Receives the whole current text of an input after each edit; watch is its only caller.
   */
  private interface Typed {
    void changed(String text);
  }

  /**
   * Tracks one mode's switch and the note that explains the one-job-at-a-time rule. other is the
   * paired Block set by pair, and did records that turning this switch on turned the other one
   * off.
   */
  static final class Block {
    final String mode;
    TextView exclusive;
    SwitchCompat sw;
    Block other;
    boolean did;

    Block(String mode) {
      this.mode = mode;
    }

    /**
     * A null switch counts as off, so a Block whose modeSwitch has not run yet never triggers the
     * exclusive logic.
     */
    boolean on() {
      return sw != null && sw.isChecked();
    }

    /**
     * Skips setChecked when the switch is missing or already unchecked.
     */
    void turnOff() {
      if (sw != null && sw.isChecked()) sw.setChecked(false);
    }

    /**
     * Called from the switch listener after the settings are saved. Example: mining is on and the
     * user turns fishing on; fishing turns mining off and sets did. Fishing then refreshes to the
     * "did" note, and mining refreshes to the "will" note because fishing is on. Turning a switch
     * off clears its did flag.
     */
    void changed(boolean on) {
      if (on && other != null && other.on()) {
        other.turnOff();
        did = true;
      }
      if (!on) did = false;
      refresh();
      if (other != null) other.refresh();
    }

    /**
     * Picks one of three states. The "will" note shows when the other mode is on and this switch
     * is enabled, so a locked switch never shows it. Otherwise the "did" note shows if this switch
     * displaced the other, and if neither applies the note is hidden.
     */
    void refresh() {
      if (exclusive == null) return;
      boolean fish = "fishing".equals(mode);
      if (other != null && other.on() && sw != null && sw.isEnabled()) {
        exclusive.setText(fish ? R.string.projects_auto_one_job_will_fishing : R.string.projects_auto_one_job_will_mining);
        exclusive.setVisibility(View.VISIBLE);
      } else if (did) {
        exclusive.setText(fish ? R.string.projects_auto_one_job_did_fishing : R.string.projects_auto_one_job_did_mining);
        exclusive.setVisibility(View.VISIBLE);
      } else {
        exclusive.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Links both ways, then refreshes both so the notes reflect the saved states at once; for
   * example, two saved-on modes each show "will" on an enabled switch.
   */
  static void pair(Block one, Block two) {
    one.other = two;
    two.other = one;
    one.refresh();
    two.refresh();
  }

  /**
   * Builds, in order, the mode switch, the full-inventory choice, the look toggle and the rod
   * section. s is a private copy that all listeners mutate, and each save sends s.copy(), so Host
   * never receives the live object.
   */
  static Block fishing(LinearLayout parent, Host host, CloudModel.AutoFeature feature, boolean open, AutoSettings.Fishing settings) {
    Context ctx = host.ctx();
    AutoSettings.Fishing s = settings.copy();
    LinearLayout part = column(ctx);
    Block block = new Block("fishing");
    boolean saved = s.enabled;
    modeSwitch(parent, host, "fishing", feature, open, saved, block, on -> {
      s.enabled = on;
      // The options column shows when the mode is on and not limited, or when any field has an
      // issue, so errors stay reachable even while the mode is off.
      part.setVisibility((on && feature.limited == null) || partIssue(host, "fishing") ? View.VISIBLE : View.GONE);
      host.fishing(s.copy());
      block.changed(on);
    });
    full(part, host, "fishing", s.full, () -> host.fishing(s.copy()));
    part.addView(CloudUi.gap(ctx, 12));
    LinearLayout group = CloudUi.group(ctx);
    group.addView(CloudUi.toggle(ctx, ctx.getString(R.string.projects_auto_look_label), s.look, on -> { s.look = on; host.fishing(s.copy()); }));
    part.addView(group);
    part.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_auto_look_line)));
    care(part, host, "fishing", s.rod, () -> host.fishing(s.copy()));
    // Applies the same visibility rule once at build time, from the saved state.
    part.setVisibility((s.enabled && feature.limited == null) || partIssue(host, "fishing") ? View.VISIBLE : View.GONE);
    parent.addView(part, CloudUi.matchWrap());
    return block;
  }

  /**
   * True when Host reports an issue for any of four keys under the mode prefix, for example
   * "mining.keep", "mining.command", "mining.blocks" or "mining.every".
   */
  private static boolean partIssue(Host host, String mode) {
    return host.issue(mode + ".keep") != null
        || host.issue(mode + ".command") != null
        || host.issue(mode + ".blocks") != null
        || host.issue(mode + ".every") != null;
  }

  /**
   * Builds, in order, the mode switch, the block picker, the full-inventory choice, the idle
   * actions and the tool section. Every listener mutates m and saves m.copy().
   */
  static Block mining(LinearLayout parent, Host host, CloudModel.AutoFeature feature, boolean open, AutoSettings.Mining settings) {
    Context ctx = host.ctx();
    AutoSettings.Mining m = settings.copy();
    LinearLayout part = column(ctx);
    Block block = new Block("mining");
    boolean saved = m.enabled;
    modeSwitch(parent, host, "mining", feature, open, saved, block, on -> {
      m.enabled = on;
      part.setVisibility((on && feature.limited == null) || partIssue(host, "mining") ? View.VISIBLE : View.GONE);
      host.mining(m.copy());
      block.changed(on);
    });
    blocks(part, host, m, () -> host.mining(m.copy()));
    full(part, host, "mining", m.full, () -> host.mining(m.copy()));
    idle(part, host, m.idle, () -> host.mining(m.copy()));
    care(part, host, "mining", m.tool, () -> host.mining(m.copy()));
    part.setVisibility((m.enabled && feature.limited == null) || partIssue(host, "mining") ? View.VISIBLE : View.GONE);
    parent.addView(part, CloudUi.matchWrap());
    return block;
  }

  /**
   * Fills a collapsible section for the rod or tool: a keep count, a divider and a change toggle.
   * The section starts expanded only when keep has an issue, and the help line is dropped while an
   * error shows.
   */
  private static void care(LinearLayout part, Host host, String mode, AutoSettings.Tool tool, Runnable saved) {
    Context ctx = host.ctx();
    boolean fish = "fishing".equals(mode);
    String keepError = host.issue(mode + ".keep");
    LinearLayout body = advanced(part, ctx, ctx.getString(fish ? R.string.projects_auto_rod_summary : R.string.projects_auto_tool_summary), keepError != null);
    CloudUi.Field keep = CloudUi.field(ctx, ctx.getString(R.string.projects_auto_keep_label), String.valueOf(tool.keep), null, InputType.TYPE_CLASS_NUMBER);
    // Caps the keep entry at three characters.
    keep.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
    keep.setError(keepError);
    keep.setHelp(keepError == null ? ctx.getString(fish ? R.string.projects_auto_rod_keep_help : R.string.projects_auto_tool_keep_help) : null);
    watch(keep.input, text -> {
      // Parses with -1 passed as the second argument to CloudRowSheet.number. It saves after every
      // edit, including in-between states such as an empty field.
      tool.keep = CloudRowSheet.number(text, -1);
      saved.run();
    });
    body.addView(keep.view);
    View divide = new View(ctx);
    divide.setBackgroundColor(CloudUi.color(ctx, R.color.projects_obsidian_700));
    // Math.max keeps the divider at least one pixel tall even if the 1dp conversion comes out as
    // zero.
    LinearLayout.LayoutParams divideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, CloudUi.dp(ctx, 1)));
    divideParams.topMargin = CloudUi.dp(ctx, 12);
    divideParams.setMarginStart(CloudUi.dp(ctx, 8));
    divideParams.setMarginEnd(CloudUi.dp(ctx, 8));
    body.addView(divide, divideParams);
    SwitchCompat change = CloudUi.toggle(ctx, ctx.getString(fish ? R.string.projects_auto_rod_switch : R.string.projects_auto_tool_switch), tool.change, on -> {
      tool.change = on;
      saved.run();
    });
    change.setPadding(CloudUi.dp(ctx, 8), 0, CloudUi.dp(ctx, 6), 0);
    body.addView(change);
    body.addView(CloudUi.note(ctx, ctx.getString(fish ? R.string.projects_auto_rod_switch_line : R.string.projects_auto_tool_switch_line)));
  }

  /**
   * Builds a header row that expands or collapses the returned body, which callers then fill. When
   * open, the row shows the "hide" title with no summary line and the caret rotated 180 degrees.
   * When closed, it shows the "advanced" title with the summary line.
   */
  private static LinearLayout advanced(LinearLayout parent, Context ctx, String summary, boolean open) {
    LinearLayout body = column(ctx);
    body.setPadding(CloudUi.dp(ctx, 8), 0, CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 12));
    body.setVisibility(open ? View.VISIBLE : View.GONE);
    CloudUi.Row row = CloudUi.row(ctx, R.drawable.projects_ic_sliders, ctx.getString(open ? R.string.projects_setup_hide : R.string.projects_setup_advanced), null);
    row.setLine(open ? null : summary, R.color.projects_ash_400);
    ImageView caret = new ImageView(ctx);
    caret.setImageResource(R.drawable.projects_ic_caret_down_bold);
    caret.setImageTintList(ColorStateList.valueOf(CloudUi.color(ctx, R.color.projects_ash_400)));
    caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    caret.setRotation(open ? 180 : 0);
    row.view.addView(caret, new LinearLayout.LayoutParams(CloudUi.dp(ctx, 18), CloudUi.dp(ctx, 18)));
    row.view.setBackgroundResource(R.drawable.projects_row_ripple);
    row.view.setClickable(true);
    row.view.setFocusable(true);
    // Reads the body's current visibility instead of a flag, so each click flips whatever state is
    // shown. The caret animates over 180 ms only when Motion.enabled, otherwise it jumps.
    row.view.setOnClickListener(click -> {
      boolean show = body.getVisibility() != View.VISIBLE;
      body.setVisibility(show ? View.VISIBLE : View.GONE);
      row.title.setText(show ? R.string.projects_setup_hide : R.string.projects_setup_advanced);
      row.setLine(show ? null : summary, R.color.projects_ash_400);
      if (Motion.enabled(ctx)) caret.animate().rotation(show ? 180 : 0).setDuration(180L).start();
      else caret.setRotation(show ? 180 : 0);
      Haptics.tick(click);
    });
    Press.attach(row.view, Press.Style.ROW);
    LinearLayout group = CloudUi.group(ctx);
    group.addView(row.view);
    group.addView(body, CloudUi.matchWrap());
    LinearLayout.LayoutParams params = CloudUi.matchWrap();
    params.topMargin = CloudUi.dp(ctx, 16);
    parent.addView(group, params);
    return body;
  }

  /**
   * Adds a segmented choice of what to do when full: wait, keep or command. values and names line
   * up by index, and a command field appears only for "command".
   */
  private static void full(LinearLayout part, Host host, String mode, AutoSettings.Full full, Runnable saved) {
    Context ctx = host.ctx();
    part.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_auto_full_label)));
    String[] values = {"wait", "keep", "command"};
    CharSequence[] names = new CharSequence[]{ctx.getString(R.string.projects_auto_full_wait), ctx.getString(R.string.projects_auto_full_keep), ctx.getString(R.string.projects_auto_full_command)};
    // An unknown or null full.what yields -1, which selects the first segment (wait) on screen.
    // full.what itself stays unchanged until a segment is tapped.
    int at = Arrays.asList(values).indexOf(full.what);
    TextView help = CloudUi.note(ctx, "");
    CloudUi.Field command = CloudUi.field(ctx, ctx.getString(R.string.projects_auto_command_label), full.command, ctx.getString(R.string.projects_auto_command_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Caps the command at 256 characters.
    command.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
    String commandError = host.issue(mode + ".command");
    command.setError(commandError);
    // The help text depends on full.paused and is dropped when an error shows.
    command.setHelp(commandError == null ? ctx.getString(full.paused ? R.string.projects_auto_command_paused : R.string.projects_auto_full_command_help) : null);
    watch(command.input, text -> {
      full.command = text;
      saved.run();
    });
    // Swaps the command field and the help note. The help text is the keep help for "keep" and the
    // wait help for any other value.
    Runnable show = () -> {
      boolean cmd = "command".equals(full.what);
      command.view.setVisibility(cmd ? View.VISIBLE : View.GONE);
      help.setVisibility(cmd ? View.GONE : View.VISIBLE);
      help.setText("keep".equals(full.what) ? R.string.projects_auto_full_keep_help : R.string.projects_auto_full_wait_help);
    };
    part.addView(CloudUi.segmented(ctx, names, at >= 0 ? at : 0, index -> {
      full.what = values[index];
      show.run();
      saved.run();
    }));
    part.addView(help);
    part.addView(command.view);
    // The first run sets visibility from the saved choice before any tap.
    show.run();
  }

  /**
   * A null mining.blocks means mine every block, and a list means only the chosen ones. remembered
   * holds the last non-empty chosen list, so going All then Chosen restores it; it starts from the
   * saved list or FIRST_CHOSEN.
   */
  private static void blocks(LinearLayout part, Host host, AutoSettings.Mining mining, Runnable saved) {
    Context ctx = host.ctx();
    part.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_auto_blocks_label)));
    List<String> remembered = new ArrayList<>(mining.blocks != null && !mining.blocks.isEmpty() ? mining.blocks : FIRST_CHOSEN);
    TextView every = CloudUi.note(ctx, ctx.getString(R.string.projects_auto_blocks_all_help));
    LinearLayout picker = column(ctx);
    picker.setContentDescription(ctx.getString(R.string.projects_auto_blocks_pick));
    List<TextView> labels = new ArrayList<>();
    List<LinearLayout> chips = new ArrayList<>();
    List<AutoSettings.Choice> order = new ArrayList<>();
    String[] groups = {"stone", "ore"};
    // Makes one pass over MINING_CHOICES per group, each with a heading and a wrapping row.
    // labels, chips and order stay parallel by index for show and relabel.
    for (String group : groups) {
      TextView heading = CloudUi.text(ctx, ctx.getString("stone".equals(group) ? R.string.projects_auto_blocks_stone : R.string.projects_auto_blocks_ore), 12.5f, R.color.projects_ash_400, true);
      heading.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 8), 0);
      picker.addView(heading);
      WrapLayout row = new WrapLayout(ctx);
      row.setGap(CloudUi.dp(ctx, 6));
      row.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 6), CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 4));
      for (AutoSettings.Choice block : AutoSettings.MINING_CHOICES) {
        if (!group.equals(block.group)) continue;
        // Art and name come from the choice's first id. All of its ids are added or removed
        // together when the chip is tapped.
        String key = block.ids.get(0);
        ToggleChip chip = chip(ctx);
        View art = CloudItemArt.tile(ctx, key, 24);
        art.setBackground(null);
        chip.addView(art, new LinearLayout.LayoutParams(CloudUi.dp(ctx, 24), CloudUi.dp(ctx, 24)));
        TextView text = CloudUi.text(ctx, host.itemName(key), 14, R.color.projects_ash_300, true);
        text.setDuplicateParentStateEnabled(true);
        text.setTextColor(chipText(ctx));
        LinearLayout.LayoutParams name = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        name.setMarginStart(CloudUi.dp(ctx, 8));
        chip.addView(text, name);
        chip.addMark();
        labels.add(text);
        chips.add(chip);
        order.add(block);
        chip.setOnClickListener(click -> {
          // Toggles a copy: on when block.in reports the choice absent. All its ids are removed
          // first so none repeat, and the result is normalised by AutoSettings.ordered. Example:
          // [cobblestone, stone] with a tap on cobblestone gives [stone], and remembered becomes
          // [stone].
          List<String> current = mining.blocks == null ? new ArrayList<>() : new ArrayList<>(mining.blocks);
          boolean on = !block.in(current);
          current.removeAll(block.ids);
          if (on) current.addAll(block.ids);
          mining.blocks = AutoSettings.ordered(current);
          // An emptied list does not overwrite remembered, so deselecting the last chip keeps the
          // previous selection for later.
          if (!mining.blocks.isEmpty()) {
            remembered.clear();
            remembered.addAll(mining.blocks);
          }
          // Setting activated on the chip also shows or hides its check mark through ToggleChip.
          click.setActivated(on);
          Haptics.tick(click);
          saved.run();
        });
        row.addView(chip);
      }
      picker.addView(row, CloudUi.matchWrap());
    }
    TextView error = CloudRowSheet.error(ctx);
    String issue = host.issue("mining.blocks");
    if (issue != null) CloudRowSheet.show(error, issue);
    // All mode shows the note and hides both the picker and the error. Chosen mode recomputes each
    // chip's activated state from mining.blocks.
    Runnable show = () -> {
      boolean all = mining.blocks == null;
      every.setVisibility(all ? View.VISIBLE : View.GONE);
      picker.setVisibility(all ? View.GONE : View.VISIBLE);
      if (all) error.setVisibility(View.GONE);
      for (int i = 0; i < chips.size(); i++) chips.get(i).setActivated(!all && order.get(i).in(mining.blocks));
    };
    CharSequence[] names = new CharSequence[]{ctx.getString(R.string.projects_auto_blocks_all), ctx.getString(R.string.projects_auto_blocks_chosen)};
    // Segment 0 is All (null) and segment 1 is Chosen.
    int selected = mining.blocks == null ? 0 : 1;
    part.addView(CloudUi.segmented(ctx, names, selected, index -> {
      // Switching to All stores a non-empty list into remembered before nulling it. Switching to
      // Chosen from All restores a copy of remembered and asks Host to relabel the chips once
      // names are ready. Tapping Chosen again changes nothing but still refreshes and saves.
      if (index == 0) {
        if (mining.blocks != null && !mining.blocks.isEmpty()) {
          remembered.clear();
          remembered.addAll(mining.blocks);
        }
        mining.blocks = null;
      } else if (mining.blocks == null) {
        mining.blocks = new ArrayList<>(remembered);
        host.needNames(() -> relabel(host, labels, order));
      }
      show.run();
      saved.run();
    }));
    part.addView(every);
    part.addView(picker, CloudUi.matchWrap());
    part.addView(error);
    show.run();
    // Names are requested at build time only when the picker starts visible.
    if (mining.blocks != null) host.needNames(() -> relabel(host, labels, order));
  }

  /**
   * Relies on labels and order sharing indices, and names each chip by its choice's first id.
   */
  private static void relabel(Host host, List<TextView> labels, List<AutoSettings.Choice> order) {
    for (int i = 0; i < labels.size(); i++) labels.get(i).setText(host.itemName(order.get(i).ids.get(0)));
  }

  /**
   * Four chips map to slots 0 to 3: look, sneak, jump and step. The min and max seconds section
   * shows only while any action is on or a "mining.every" issue exists.
   */
  private static void idle(LinearLayout part, Host host, AutoSettings.Idle idle, Runnable saved) {
    Context ctx = host.ctx();
    part.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_auto_idle_label)));
    LinearLayout cycle = column(ctx);
    WrapLayout actions = new WrapLayout(ctx);
    actions.setGap(CloudUi.dp(ctx, 6));
    actions.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 2), CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 2));
    int[] ids = {R.string.projects_auto_idle_look, R.string.projects_auto_idle_sneak, R.string.projects_auto_idle_jump, R.string.projects_auto_idle_step};
    for (int i = 0; i < ids.length; i++) {
      ToggleChip chip = chip(ctx);
      TextView name = CloudUi.text(ctx, ctx.getString(ids[i]), 14, R.color.projects_ash_300, true);
      name.setDuplicateParentStateEnabled(true);
      name.setTextColor(chipText(ctx));
      chip.addView(name);
      chip.addMark();
      // The nested ternary picks the idle field for slot i, in the same order as ids and the click
      // listener.
      chip.setActivated(i == 0 ? idle.look : i == 1 ? idle.sneak : i == 2 ? idle.jump : idle.step);
      final int slot = i;
      chip.setOnClickListener(click -> {
        // The new value comes from the chip's own activated state, which setActivated keeps equal
        // to the idle field.
        boolean next = !click.isActivated();
        if (slot == 0) idle.look = next;
        else if (slot == 1) idle.sneak = next;
        else if (slot == 2) idle.jump = next;
        else idle.step = next;
        click.setActivated(next);
        Haptics.tick(click);
        // A click recomputes visibility from idle.any() alone, so it can hide a section that an
        // issue kept open at build time.
        cycle.setVisibility(idle.any() ? View.VISIBLE : View.GONE);
        saved.run();
      });
      actions.addView(chip);
    }
    part.addView(actions, CloudUi.matchWrap());
    cycle.addView(CloudRowSheet.label(ctx, ctx.getString(R.string.projects_auto_idle_every)));
    LinearLayout range = new LinearLayout(ctx);
    range.setOrientation(LinearLayout.HORIZONTAL);
    CloudUi.Field min = CloudUi.field(ctx, ctx.getString(R.string.projects_cloud_settings_at_least), String.valueOf(idle.min), null, InputType.TYPE_CLASS_NUMBER);
    // Each bound is capped at four characters and parsed with -1 passed to CloudRowSheet.number.
    min.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    watch(min.input, text -> {
      idle.min = CloudRowSheet.number(text, -1);
      saved.run();
    });
    CloudUi.Field max = CloudUi.field(ctx, ctx.getString(R.string.projects_cloud_settings_at_most), String.valueOf(idle.max), null, InputType.TYPE_CLASS_NUMBER);
    max.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    watch(max.input, text -> {
      idle.max = CloudRowSheet.number(text, -1);
      saved.run();
    });
    min.unit(ctx.getString(R.string.projects_cloud_settings_seconds));
    max.unit(ctx.getString(R.string.projects_cloud_settings_seconds));
    range.addView(min.view, CloudUi.weight(1));
    range.addView(max.view, CloudUi.weight(1));
    cycle.addView(range, CloudUi.matchWrap());
    String issue = host.issue("mining.every");
    // When there is an issue, the error replaces the help note.
    if (issue != null) {
      TextView error = CloudRowSheet.error(ctx);
      CloudRowSheet.show(error, issue);
      cycle.addView(error);
    } else {
      cycle.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_auto_idle_help)));
    }
    cycle.setVisibility(idle.any() || issue != null ? View.VISIBLE : View.GONE);
    part.addView(cycle, CloudUi.matchWrap());
  }

  /**
   * Only afterTextChanged does any work, so listeners run once per edit, with the whole text.
   */
  private static void watch(EditText input, Typed done) {
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int from, int count, int next) { }
      @Override public void onTextChanged(CharSequence value, int from, int old, int next) { }
      @Override public void afterTextChanged(Editable value) { done.changed(value.toString()); }
    });
  }

  private static LinearLayout column(Context ctx) {
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Adds a gap, the switch, an optional error, then either a limited note with a link or a
   * description note, the hidden exclusive note and a disclaimer. It sets block.sw and
   * block.exclusive, so Block works only after this call.
   */
  private static void modeSwitch(LinearLayout parent, Host host, String mode, CloudModel.AutoFeature feature, boolean open, boolean saved, Block block, CloudUi.Toggle change) {
    Context ctx = host.ctx();
    parent.addView(CloudUi.gap(ctx, 16));
    LinearLayout group = CloudUi.group(ctx);
    // Slot text replaces the normal description only when the panel is not open, the mode was not
    // saved on, and feature.slot exists.
    boolean slot = !open && !saved && feature.slot != null;
    // A locked switch is disabled and dimmed to 55% alpha.
    boolean locked = Auto.switchLocked(feature, open, saved);
    SwitchCompat sw = CloudUi.toggle(ctx, ctx.getString(Auto.name(mode)), saved, change);
    sw.setEnabled(!locked);
    if (locked) sw.setAlpha(0.55f);
    group.addView(sw);
    parent.addView(group);
    block.sw = sw;
    String issue = host.issue(mode);
    if (issue != null) {
      TextView error = CloudRowSheet.error(ctx);
      CloudRowSheet.show(error, issue);
      parent.addView(error);
    }
    if (feature.limited != null) {
      String reason = Auto.limited(ctx, mode, feature.limited);
      // While open, the reason is wrapped in the "stored on" string.
      parent.addView(CloudUi.note(ctx, open ? ctx.getString(R.string.projects_auto_limited_stored_on, reason) : reason));
      Button see = CloudUi.siteLink(ctx, ctx.getString(R.string.projects_auto_limited_see), click -> host.openLimited());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // A negative 4dp start margin shifts the link left.
      params.setMarginStart(CloudUi.dp(ctx, -4));
      parent.addView(see, params);
    } else {
      parent.addView(CloudUi.note(ctx, slot ? Auto.slot(ctx, mode, feature.slot) : ctx.getString(Auto.line(mode))));
    }
    TextView exclusive = CloudUi.note(ctx, "");
    exclusive.setVisibility(View.GONE);
    parent.addView(exclusive);
    block.exclusive = exclusive;
    parent.addView(CloudUi.note(ctx, ctx.getString(R.string.projects_auto_disclaimer)));
  }

  /**
   * Makes a chip at least 44dp tall with the TOGGLE delegate, so accessibility reports it as a
   * checkable toggle button whose checked state is its activated state.
   */
  private static ToggleChip chip(Context ctx) {
    ToggleChip chip = new ToggleChip(ctx);
    chip.setOrientation(LinearLayout.HORIZONTAL);
    chip.setGravity(Gravity.CENTER_VERTICAL);
    chip.setMinimumHeight(CloudUi.dp(ctx, 44));
    chip.setBackground(ChamferDrawable.toggle(ctx));
    chip.setPaddingRelative(CloudUi.dp(ctx, 12), CloudUi.dp(ctx, 6), CloudUi.dp(ctx, 14), CloudUi.dp(ctx, 6));
    chip.setClickable(true);
    chip.setFocusable(true);
    chip.setAccessibilityDelegate(TOGGLE);
    Press.attach(chip, Press.Style.BUTTON);
    return chip;
  }

  /**
   * The activated entry comes first because a ColorStateList uses its first matching state; the
   * empty state set is the fallback.
   */
  private static ColorStateList chipText(Context ctx) {
    return new ColorStateList(
        new int[][]{new int[]{android.R.attr.state_activated}, new int[0]},
        new int[]{CloudUi.color(ctx, R.color.projects_bone_50), CloudUi.color(ctx, R.color.projects_ash_300)});
  }

  /**
   * Keeps a check mark in step with the activated state. Call addMark after the other children so
   * the mark sits last; before that, setActivated only updates the view state.
   */
  final static class ToggleChip extends LinearLayout {
    private ImageView mMark;

    ToggleChip(Context ctx) {
      super(ctx);
    }

    void addMark() {
      Context ctx = getContext();
      ImageView mark = new ImageView(ctx);
      mark.setImageDrawable(CloudUi.tinted(ctx, R.drawable.projects_ic_check, R.color.projects_bone_100, 14));
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CloudUi.dp(ctx, 14), CloudUi.dp(ctx, 14));
      params.setMarginStart(CloudUi.dp(ctx, 6));
      addView(mark, params);
      mMark = mark;
      // Syncs the mark with any activated state set before addMark.
      mark.setVisibility(isActivated() ? View.VISIBLE : View.GONE);
    }

    @Override public void setActivated(boolean on) {
      super.setActivated(on);
      if (mMark != null) mMark.setVisibility(on ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * One delegate is shared by every chip; it reads the checked state from each host view when
   * asked.
   */
  private static final View.AccessibilityDelegate TOGGLE = new View.AccessibilityDelegate() {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
      super.onInitializeAccessibilityNodeInfo(host, node);
      node.setClassName(ToggleButton.class.getName());
      node.setCheckable(true);
      node.setChecked(host.isActivated());
    }
  };

  /**
   * Default selection when no chosen blocks were saved.
   */
  private static final List<String> FIRST_CHOSEN = Arrays.asList("minecraft:cobblestone", "minecraft:stone");

  /**
   * The issue method returns null when a key has no problem. fishing and mining receive a fresh
   * copy on every edit, and needNames is handed a callback that relabels chips.
   */
  interface Host {
    Context ctx();
    String issue(String key);
    void fishing(AutoSettings.Fishing settings);
    void mining(AutoSettings.Mining settings);
    String itemName(String blockId);
    void needNames(Runnable done);
    void openLimited();
  }

  private AutoSettingsBlock() {
  }
}
