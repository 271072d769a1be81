/*
 * Builds an emoji picker, with an optional sticker tab, either as a bottom panel or as a view
 * handed back for inline display. Each entry point waits for EmojiStore to load, then builds one
 * Sheet whose constructor assembles the whole view tree and runs a first refill. Every change to
 * the tab, the search text or the skin tone calls refill, which rebuilds a flat list of typed cell
 * arrays for one GridAdapter and records where each category header lands in groupAt. The category
 * rail reads groupAt in two directions: a tap scrolls to a header, and scrolling maps the first
 * visible row back to a rail slot. Picks go out through Pick for normal use or through Reaction
 * for the single-emoji reaction mode.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.PaintCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.emoji.EmojiData;
import gg.melnonix.mobile.social.emoji.EmojiRecents;
import gg.melnonix.mobile.social.emoji.EmojiSearch;
import gg.melnonix.mobile.social.emoji.EmojiTone;
import gg.melnonix.mobile.social.emoji.QuickReactions;
import gg.melnonix.mobile.social.emoji.StickerSet;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Emoji picker sheet with an Emoji tab and, optionally, a Stickers tab.
 * Emoji tab: a search field with a skin-tone action over a single
 * scrolling grid grouped by category (recently used first), plus a
 * category rail whose gold indicator follows the scroll position.
 * Stickers tab: recent stickers and the themed sticker grid; tap to
 * send, long-press to preview. Emojis the device can't draw are
 * skipped; the reaction picker also skips refused emojis.
 */
final class EmojiSheet {

    /**
     * Only holds static entry points and helpers, so it is never instantiated.
     */
    private EmojiSheet() {
    }

    /** The emoji-only picker for picking a message reaction. */
    static void pickReaction(final FragmentActivity activity, final Reaction onPick) {
        // Passes stickers as false and no Pick, so the sheet shows only emojis and sends the
        // choice to the Reaction callback alone.
        open(activity, false, null, onPick);
    }

    /** Builds the picker content for inline display and hands it to {@code onReady}. */
    static void inline(final FragmentActivity activity, final boolean stickers,
                       final Pick pick, final Inline onReady) {
        // The callback can run after the activity has started finishing or saved its state, so
        // both are checked again before any view is built.
        EmojiStore.whenLoaded(activity, () -> {
            if (activity.isFinishing()
                    || activity.getSupportFragmentManager().isStateSaved()) {
                return;
            }
            EmojiData data = EmojiStore.data();
            if (data != null) {
                // With no Reaction and a non-null Inline, the Sheet creates no BottomPanel, and
                // only its content view is handed to the caller.
                onReady.ready(new Sheet(activity, data, stickers, pick, null,
                        onReady).content);
            }
        });
    }

    private static void open(final FragmentActivity activity, final boolean stickers,
                             final Pick pick, final Reaction reaction) {
        // Same guard as the inline path; here the finished Sheet is shown as a bottom panel
        // instead of returning its content.
        EmojiStore.whenLoaded(activity, () -> {
            if (activity.isFinishing()
                    || activity.getSupportFragmentManager().isStateSaved()) {
                return;
            }
            EmojiData data = EmojiStore.data();
            if (data != null) {
                new Sheet(activity, data, stickers, pick, reaction, null).show();
            }
        });
    }

    private static final int COLUMNS = 8;
    private static final int STICKER_COLUMNS = 4;
    /**
     * View types stored as element 0 of every cell array; the adapter and the span lookup both
     * switch on them.
     */
    private static final int H_HEADER = 0;
    private static final int H_EMOJI = 1;
    private static final int H_STICKER = 2;
    private static final int H_EMPTY = 3;

    /**
     * Indexed by group 0 to 8, in the same order as GROUP_NAMES, the nine entries of groupAt and
     * the nine data.group(g) calls in refill.
     */
    private static final int[] GROUP_ICONS = {
            R.drawable.projects_ic_picker_smileys,
            R.drawable.projects_ic_picker_people,
            R.drawable.projects_ic_picker_nature,
            R.drawable.projects_ic_picker_food,
            R.drawable.projects_ic_picker_travel,
            R.drawable.projects_ic_picker_activities,
            R.drawable.projects_ic_picker_objects,
            R.drawable.projects_ic_picker_symbols,
            R.drawable.projects_ic_picker_flags
    };

    private static final int[] GROUP_NAMES = {
            R.string.projects_picker_group_smileys,
            R.string.projects_picker_group_people,
            R.string.projects_picker_group_nature,
            R.string.projects_picker_group_food,
            R.string.projects_picker_group_travel,
            R.string.projects_picker_group_activities,
            R.string.projects_picker_group_objects,
            R.string.projects_picker_group_symbols,
            R.string.projects_picker_group_flags
    };

    /** Cached glyph checks per emoji string; concurrent so several threads may use it. */
    private static final Map<String, Boolean> DRAWABLE = new ConcurrentHashMap<>();
    /**
     * The single default Paint that drawable() measures glyphs with.
     */
    private static final Paint PAINT = new Paint();

    /**
     * Returns true at once when the emoji2 font has loaded. Otherwise it answers from the cache,
     * or measures the glyph once and stores the answer for later calls.
     */
    private static boolean drawable(final String glyph) {
        if (emojiFontLoaded()) {
            return true;
        }
        Boolean cached = DRAWABLE.get(glyph);
        if (cached != null) {
            return cached;
        }
        // The result is stored even when it is false, so a glyph the device lacks is not measured
        // again on every refill.
        boolean result = hasGlyph(PAINT, glyph);
        DRAWABLE.put(glyph, result);
        return result;
    }

    /** PaintCompat.hasGlyph can throw for some strings; those count as drawable. */
    private static boolean hasGlyph(final Paint paint, final String glyph) {
        try {
            return PaintCompat.hasGlyph(paint, glyph);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Pre-fills the glyph cache for every entry. No-op when the emoji2
     * font is loaded; entries already cached are skipped.
     */
    static void warm(final EmojiData data) {
        // Skips all the work when the emoji font has loaded, because drawable() would never read
        // the cache then.
        if (emojiFontLoaded()) {
            return;
        }
        // Uses a fresh Paint of its own rather than the shared PAINT.
        Paint paint = new Paint();
        for (EmojiData.Entry entry : data.entries()) {
            // The containsKey check keeps results that drawable() has already cached.
            if (!DRAWABLE.containsKey(entry.emoji)) {
                DRAWABLE.put(entry.emoji, hasGlyph(paint, entry.emoji));
            }
        }
    }

    private static boolean emojiFontLoaded() {
        // After a true result, the cached flag answers with no reflection. A false or null value
        // falls through and asks EmojiCompat again.
        Boolean cached = sEmojiFont;
        if (cached != null && cached) {
            return true;
        }
        boolean result = false;
        try {
            // Looked up by name, so a missing emoji2 class or method ends in the catch below and
            // the method returns false.
            Class<?> compat = Class.forName("androidx.emoji2.text.EmojiCompat");
            Object configured = compat.getMethod("isConfigured").invoke(null);
            if (Boolean.TRUE.equals(configured)) {
                Object instance = compat.getMethod("get").invoke(null);
                Object state = compat.getMethod("getLoadState").invoke(instance);
                // 1 == LOAD_STATE_SUCCEEDED.
                result = Integer.valueOf(1).equals(state);
            }
        } catch (Throwable ignored) {
            // emoji2 unavailable: the glyph check decides.
        }
        // Only a true value short-circuits later calls; false is re-checked.
        sEmojiFont = result;
        return result;
    }

    /**
     * Null until the first check; afterwards it holds the latest result.
     */
    private static Boolean sEmojiFont;

    /** Receives picked emojis and stickers. */
    interface Pick {
        /**
         * Called for each emoji tapped outside reaction mode; the picker stays open for further
         * picks.
         */
        void emoji(String value);

        /**
         * Receives the sticker reference and the tapped cell, after the picker has been closed.
         */
        void sticker(String ref, View from);
    }

    /** Callback type of the single-emoji reaction picker. */
    interface Reaction {
        /**
         * Called at most once per picker, after the picker has been closed.
         */
        void picked(String emoji);
    }

    /**
     * Callback type of the inline mode: `ready` hands over the picker
     * content, `close` is reported once when the inline picker closes.
     */
    interface Inline {
        void ready(View content);

        void close();
    }

    /**
     * One instance per opened picker. It owns every view, the tab and query state, and the grid
     * data.
     */
    private static final class Sheet {
        final FragmentActivity activity;
        final EmojiData data;
        final boolean stickers;
        final Pick pick;
        final Reaction reaction;
        final LinearLayout content;
        final View emojiTools;
        final EditText search;
        final TextView toneButton;
        final LinearLayout tones;
        final RecyclerView grid;
        final GridLayoutManager layout;
        /**
         * Only used in inline mode. It starts as true and flips once in close(), so Inline.close
         * is reported a single time.
         */
        boolean inlineOpen = true;
        final Inline inline;
        final BottomPanel panel;
        /**
         * A copy taken when the sheet opens. The recent section is built only from this list, so
         * it does not reorder while the picker is still open.
         */
        final List<String> recentSnapshot;
        final List<String> recentStickers;
        /**
         * Pixels per dp. Every size below is a dp value multiplied by this and rounded.
         */
        final float dp;
        /**
         * True while the sticker tab is active. refill and groupInView both branch on it.
         */
        boolean stickerTab;

        Sheet(final FragmentActivity activity, final EmojiData data,
              final boolean stickers, final Pick pick, final Reaction reaction,
              final Inline inline) {
            this.activity = activity;
            this.data = data;
            this.stickers = stickers;
            this.pick = pick;
            this.reaction = reaction;
            this.inline = inline;
            recentSnapshot = new ArrayList<>(EmojiStore.recentEmoji(activity));
            recentStickers = new ArrayList<>(EmojiStore.recentStickers(activity));
            dp = activity.getResources().getDisplayMetrics().density;

            content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // Half the screen height.
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // Example: a 2000px screen with a density of 2.75 gives 1000px. Inline mode then
            // computes max(660, 800) = 800, and min(1000, 800) = 800.
            int pickerHeight = Math.round(screenHeight * 0.5f);
            if (inline != null) {
                // Inline mode: 40% of the screen but at least 240dp,
                // never more than half the screen.
                pickerHeight = Math.min(pickerHeight, Math.max(Math.round(240f * dp),
                        Math.round(screenHeight * 0.4f)));
            }
            content.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, pickerHeight));
            // A 10dp top padding is applied in inline mode only.
            if (inline != null) {
                // Inline mode needs its own opaque background.
                content.setBackgroundColor(ContextCompat.getColor(activity,
                        R.color.projects_obsidian_850));
                content.setPadding(0, Math.round(10f * dp), 0, 0);
            }
            // Tabs exist only when stickers are allowed and this is not a reaction picker. Without
            // them stickerTab stays false and only the emoji grid shows.
            if (stickers && reaction == null) {
                LinearLayout tabs = new LinearLayout(activity);
                tabs.setOrientation(LinearLayout.HORIZONTAL);
                tabs.setPadding(Math.round(12f * dp), 0,
                        Math.round(12f * dp), Math.round(8f * dp));
                final TextView emojiTab = tab(activity, R.string.projects_picker_tab_emoji);
                final TextView stickerTab = tab(activity, R.string.projects_picker_tab_stickers);
                tabs.addView(emojiTab, new LinearLayout.LayoutParams(0,
                        Math.round(36f * dp), 1f));
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                        0, Math.round(36f * dp), 1f);
                tabParams.setMarginStart(Math.round(8f * dp));
                tabs.addView(stickerTab, tabParams);
                emojiTab.setOnClickListener(v -> {
                    Haptics.press(v);
                    showTab(false, emojiTab, stickerTab);
                });
                stickerTab.setOnClickListener(v -> {
                    Haptics.press(v);
                    showTab(true, emojiTab, stickerTab);
                });
                content.addView(tabs);
                // The sheet opens on the emoji tab, so that tab starts styled as selected.
                styleTab(emojiTab, true);
                styleTab(stickerTab, false);
            }

            // Search row + skin-tone action; visibility follows the active tab.
            LinearLayout tools = new LinearLayout(activity);
            tools.setOrientation(LinearLayout.VERTICAL);
            // Kept as a field so showTab can hide the search row and the tone row together.
            emojiTools = tools;
            LinearLayout searchRow = new LinearLayout(activity);
            searchRow.setOrientation(LinearLayout.HORIZONTAL);
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            searchRow.setPadding(Math.round(12f * dp), 0,
                    Math.round(8f * dp), Math.round(6f * dp));
            search = new EditText(activity);
            search.setHint(R.string.projects_picker_search);
            search.setSingleLine(true);
            search.setTextSize(15f);
            search.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
            search.setHintTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
            search.setBackgroundResource(R.drawable.projects_chat_input);
            search.setPadding(Math.round(14f * dp), 0, Math.round(14f * dp), 0);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(search, new LinearLayout.LayoutParams(0,
                    Math.round(40f * dp), 1f));
            toneButton = new AppCompatTextView(activity);
            toneButton.setTextSize(20f);
            toneButton.setGravity(Gravity.CENTER);
            toneButton.setBackgroundResource(R.drawable.projects_icon_button_ripple);
            // Shows the hand glyph for the stored tone, so the button reflects the current choice.
            toneButton.setText(EmojiTone.hand(EmojiStore.tone(activity)));
            toneButton.setContentDescription(
                    activity.getString(R.string.projects_picker_tone));
            Press.attach(toneButton, Press.Style.ICON);
            LinearLayout.LayoutParams toneParams = new LinearLayout.LayoutParams(
                    Math.round(44f * dp), Math.round(44f * dp));
            toneParams.setMarginStart(Math.round(4f * dp));
            searchRow.addView(toneButton, toneParams);
            tools.addView(searchRow);
            tones = new LinearLayout(activity);
            tones.setOrientation(LinearLayout.HORIZONTAL);
            tones.setGravity(Gravity.CENTER);
            tones.setVisibility(View.GONE);
            int[] toneLabels = {
                    R.string.projects_picker_tone_default,
                    R.string.projects_picker_tone_light,
                    R.string.projects_picker_tone_medium_light,
                    R.string.projects_picker_tone_medium,
                    R.string.projects_picker_tone_medium_dark,
                    R.string.projects_picker_tone_dark};
            // Six swatches for tones 0 to 5, each labelled from toneLabels with the same index.
            for (int tone = 0; tone < 6; tone++) {
                final int choice = tone;
                TextView swatch = new AppCompatTextView(activity);
                swatch.setText(EmojiTone.hand(tone));
                swatch.setTextSize(22f);
                swatch.setGravity(Gravity.CENTER);
                swatch.setContentDescription(
                        activity.getString(toneLabels[tone]));
                swatch.setBackgroundResource(R.drawable.projects_icon_button_ripple);
                Press.attach(swatch, Press.Style.ICON);
                swatch.setOnClickListener(v -> {
                    Haptics.press(v);
                    // The tone is saved before refill runs, because refill reads the tone from
                    // EmojiStore and not from this view.
                    EmojiStore.setTone(v.getContext(), choice);
                    toneButton.setText(EmojiTone.hand(choice));
                    tones.setVisibility(View.GONE);
                    refill();
                });
                tones.addView(swatch, new LinearLayout.LayoutParams(
                        Math.round(48f * dp), Math.round(48f * dp)));
            }
            tools.addView(tones);
            toneButton.setOnClickListener(v -> {
                Haptics.press(v);
                // The button toggles the tone row; the row only animates when it opens.
                boolean open = tones.getVisibility() != View.VISIBLE;
                tones.setVisibility(open ? View.VISIBLE : View.GONE);
                // Short reveal when the tone row opens.
                if (open && Motion.enabled(v.getContext())) {
                    tones.setAlpha(0f);
                    tones.setTranslationY(-6f * dp);
                    tones.animate().alpha(1f).translationY(0f).setDuration(180)
                            .setInterpolator(Motion.EASE_OUT).start();
                }
            });

            content.addView(tools);
            grid = new FadingRecyclerView(activity);
            // Column counts come from the window width in dp, capped by
            // the column / sheet maximum width.
            int sheetDp = Math.min(activity.getResources().getConfiguration().screenWidthDp,
                    Math.round(activity.getResources().getDimension(
                            inline != null ? R.dimen.projects_column_max
                                    : R.dimen.projects_sheet_max) / dp));
            // Emoji and sticker cells have different widths, so the grid
            // uses columns * stickerColumns spans: an emoji takes
            // stickerColumns spans, a sticker takes columns spans.
            final int columns = Math.max(8, Math.min(12, sheetDp / 50));
            final int stickerColumns = Math.max(4, Math.min(6, sheetDp / 100));
            layout = new GridLayoutManager(activity,
                    columns * stickerColumns);
            layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // adapter is a field initializer, so it already exists when the constructor
                    // body runs and this lookup is installed.
                    int type = adapter.getItemViewType(position);
                    if (type == H_EMOJI) {
                        return stickerColumns;
                    }
                    if (type == H_STICKER) {
                        return columns;
                    }
                    // Headers and the empty message: full width.
                    return columns * stickerColumns;
                }
            });
            grid.setLayoutManager(layout);
            grid.setAdapter(adapter);
            // No item animator: refill replaces the whole list through notifyDataSetChanged, and
            // cells are not animated.
            grid.setItemAnimator(null);
            grid.setClipToPadding(false);
            grid.setPadding(Math.round(6f * dp), 0,
                    Math.round(6f * dp), Math.round(8f * dp));
            content.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // Worked out once from the snapshot. The rail's slot count is fixed for the life of
            // the sheet, even as refills happen.
            hasRecent = !EmojiRecents.recentEntries(data, recentSnapshot).isEmpty();
            // Rail: a frame around the icon row so the gold indicator can
            // slide under the active category.
            railFrame = new FrameLayout(activity);
            rail = new LinearLayout(activity);
            rail.setOrientation(LinearLayout.HORIZONTAL);
            rail.setGravity(Gravity.CENTER);
            rail.setPadding(0, Math.round(2f * dp), 0, Math.round(6f * dp));
            // The Recent slot exists only when there are recent emojis.
            int recentSlot = hasRecent ? 1 : 0;
            // Ten slots when there are recents, nine when there are none.
            marks = new ImageView[recentSlot + GROUP_ICONS.length];
            for (int slot = 0; slot < marks.length; slot++) {
                // With recents, slot 0 maps to group -1, which means Recent, and slot n maps to
                // group n-1. Without recents, slots and groups match.
                final int group = hasRecent ? slot - 1 : slot;
                ImageView mark = new ImageView(activity);
                mark.setImageResource(group < 0
                        ? R.drawable.projects_ic_picker_recent : GROUP_ICONS[group]);
                mark.setScaleType(ImageView.ScaleType.CENTER);
                mark.setImageTintList(ContextCompat.getColorStateList(activity,
                        R.color.projects_ash_400));
                mark.setContentDescription(activity.getString(group < 0
                        ? R.string.projects_picker_recent : GROUP_NAMES[group]));
                mark.setBackgroundResource(R.drawable.projects_icon_button_ripple);
                Press.attach(mark, Press.Style.ICON);
                final int target = slot;
                mark.setOnClickListener(v -> {
                    Haptics.press(v);
                    // Clearing the search restores the grouped view
                    // first — the category targets live there.
                    if (!query.isEmpty()) {
                        search.setText("");
                    }
                    // Recent scrolls to position 0; a category scrolls so that its header sits at
                    // the top.
                    layout.scrollToPositionWithOffset(
                            group < 0 ? 0 : groupAt[group], 0);
                    setActive(target);
                });
                rail.addView(mark, new LinearLayout.LayoutParams(0,
                        Math.round(40f * dp), 1f));
                // Stored under the slot index, which is the index that setActive and placeMarker
                // use.
                marks[target] = mark;
            }
            railFrame.addView(rail, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            marker = new View(activity);
            GradientDrawable dot = new GradientDrawable();
            dot.setColor(ContextCompat.getColor(activity, R.color.projects_gold_400));
            dot.setCornerRadius(dp);
            marker.setBackground(dot);
            marker.setAlpha(0f);
            // 2dp indicator, 3dp above the rail's bottom edge.
            FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
                    0, Math.round(2f * dp), Gravity.BOTTOM | Gravity.START);
            markerParams.bottomMargin = Math.round(3f * dp);
            railFrame.addView(marker, markerParams);
            // The lambda receives the new and old left, top, right and bottom values. Only a
            // change in width, including the first layout from zero, moves the marker, and it
            // moves without animation.
            railFrame.addOnLayoutChangeListener((v, a, top, c, b,
                                                 a2, t2, c2, b2) -> {
                if ((c - a) != (c2 - a2)) {
                    placeMarker(false); // first layout and width changes
                }
            });
            // Each scroll recomputes the slot in view. setActive returns early when it has not
            // changed.
            grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    setActive(groupInView());
                }
            });
            content.addView(railFrame);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The trimmed text decides the mode: an empty query shows the grouped view,
                    // anything else shows search results.
                    query = s.toString().trim();
                    refill();
                }
            });
            // Inline mode: while the search field has focus the picker
            // shrinks to at most 200dp, and grows back when focus leaves.
            if (inline != null) {
                // Example: a picker 800px tall with a density of 2.75 shrinks to 550px while
                // searching. A picker already under 200dp keeps its height.
                final int searching = Math.min(pickerHeight,
                        Math.round(200f * dp));
                final int browsing = pickerHeight;
                search.setOnFocusChangeListener((v, focused) -> {
                    ViewGroup.LayoutParams params = content.getLayoutParams();
                    if (params == null) {
                        return;
                    }
                    params.height = focused ? searching : browsing;
                    content.setLayoutParams(params);
                });
            }
            // Only the non-inline mode gets a BottomPanel. Inline callers place content
            // themselves.
            panel = inline == null ? BottomPanel.of(activity, content, 0.62f) : null;
            // The first refill fills the grid and groupAt before the rail can be tapped or
            // scrolled.
            refill();
        }

        void show() {
            if (panel != null) {
                panel.show();
            }
        }

        /**
         * Reaction and sticker picks ask this first, so a second tap after close does nothing.
         */
        private boolean showing() {
            return panel != null ? panel.showing() : inlineOpen;
        }

        /** Dismisses the panel, or reports the inline picker as closed once. */
        private void close() {
            if (panel != null) {
                panel.dismiss();
            } else if (inlineOpen) {
                inlineOpen = false;
                if (inline != null) {
                    inline.close();
                }
            }
        }

        final ImageView[] marks;
        final View marker;
        final LinearLayout rail;
        final FrameLayout railFrame;
        final boolean hasRecent;
        final GridAdapter adapter = new GridAdapter();
        /**
         * Starts at -1 so the first setActive call always applies. -1 also hides the marker.
         */
        int active = -1;
        String query = "";
        /** First grid position per group header (grouped view). */
        final int[] groupAt = new int[9];

        /** The rail slot of the group owning the first visible row. */
        private int groupInView() {
            // -1 here makes setActive clear every highlight and fade the marker out.
            if (stickerTab || !query.isEmpty()) {
                return -1; // no groups while searching or on the sticker tab
            }
            // With no visible row yet, the current slot is kept.
            int first = layout.findFirstVisibleItemPosition();
            if (first < 0) {
                return active;
            }
            // At the end of the list the last slot is active.
            if (!grid.canScrollVertically(1) && grid.canScrollVertically(-1)) {
                return marks.length - 1;
            }
            // Takes the last group whose header is at or before the first visible row. Example:
            // groupAt {6, 40, 95, ...} and first = 50 give group 1, which is slot 2 when there are
            // recents.
            int group = -1;
            for (int g = 0; g < groupAt.length; g++) {
                if (groupAt[g] <= first) {
                    group = g;
                }
            }
            // Above the first header (the recent tiles): slot 0.
            if (group < 0) {
                // Only reachable with recents present, because otherwise groupAt[0] is 0 and every
                // visible row is at or past it.
                return 0;
            }
            // Slot 0 is Recent only when the recent slot exists.
            return hasRecent ? group + 1 : group;
        }

        /**
         * Tints the active slot gold and the others ash, marks it selected, then moves the marker.
         */
        private void setActive(final int slot) {
            if (slot == active) {
                return;
            }
            active = slot;
            Context ctx = rail.getContext();
            for (int i = 0; i < marks.length; i++) {
                marks[i].setImageTintList(ContextCompat.getColorStateList(ctx,
                        i == slot ? R.color.projects_gold_300 : R.color.projects_ash_400));
                marks[i].setSelected(i == slot);
            }
            placeMarker(true);
        }

        /** Moves the indicator under the active category's cell. */
        private void placeMarker(final boolean animated) {
            // Before the rail is laid out its width is 0, so this returns and the layout listener
            // places the marker later.
            int railWidth = rail.getWidth();
            if (railWidth == 0 || marks.length == 0) {
                return;
            }
            float cell = railWidth / (float) marks.length;
            ViewGroup.LayoutParams params = marker.getLayoutParams();
            // Cell width minus 18dp, centered in the cell.
            int markerWidth = Math.max(0, Math.round(cell - 18f * dp));
            if (params.width != markerWidth) {
                params.width = markerWidth;
                marker.setLayoutParams(params);
            }
            // For -1 the marker is placed at slot 0 but fully transparent.
            float x = Math.max(0, active) * cell + 9f * dp;
            float alpha = active >= 0 ? 1f : 0f;
            marker.animate().cancel();
            // It slides only when it is already visible and stays visible. Appearing, disappearing
            // and reduced motion snap straight to the new position.
            if (animated && Motion.enabled(marker.getContext())
                    && marker.getAlpha() > 0f && alpha > 0f) {
                marker.animate().translationX(x).alpha(alpha).setDuration(200)
                        .setInterpolator(Motion.EASE_OUT).start();
            } else {
                marker.setTranslationX(x);
                marker.setAlpha(alpha);
            }
        }

        /**
         * Builds a tab button; its selected look comes from the SocialChips background together
         * with setSelected in styleTab.
         */
        private TextView tab(final Context context, final int label) {
            TextView tab = new TextView(context);
            tab.setText(label);
            tab.setTextSize(14f);
            tab.setGravity(Gravity.CENTER);
            // If the font cannot be loaded the default typeface stays, and the tab still works.
            try {
                tab.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
            } catch (RuntimeException ignored) {
            }
            tab.setBackground(SocialChips.choice(context, 7f));
            Press.attach(tab, Press.Style.BUTTON);
            return tab;
        }

        private void styleTab(final TextView tab, final boolean active) {
            tab.setTextColor(ContextCompat.getColor(tab.getContext(),
                    active ? R.color.projects_bone_100 : R.color.projects_ash_300));
            tab.setSelected(active);
        }

        /**
         * Tapping the tab that is already active does nothing, so the grid is not rebuilt and the
         * scroll position is kept.
         */
        private void showTab(final boolean sticker, final TextView emojiTab,
                             final TextView stickerTab) {
            if (this.stickerTab == sticker) {
                return;
            }
            this.stickerTab = sticker;
            styleTab(emojiTab, !sticker);
            styleTab(stickerTab, sticker);
            // The search row and the category rail belong to the emoji tab.
            emojiTools.setVisibility(sticker ? View.GONE : View.VISIBLE);
            railFrame.setVisibility(sticker ? View.GONE : View.VISIBLE);
            refill();
            // Fade the rebuilt grid in when motion is enabled.
            if (Motion.enabled(grid.getContext())) {
                grid.setAlpha(0f);
                grid.animate().alpha(1f).setDuration(160)
                        .setInterpolator(Motion.EASE_OUT).start();
            }
            // The new content always starts at the top, whatever the offset was on the other tab.
            layout.scrollToPosition(0);
        }

        /** Rebuilds the grid from the active tab and the query. */
        private void refill() {
            Context ctx = activity;
            List<Object[]> cells = new ArrayList<>();
            if (stickerTab) {
                // With no sticker set, the grid is simply left empty.
                StickerSet set = EmojiStore.stickers(ctx);
                if (set != null) {
                    // Theme and sticker names are asked for in Turkish when that language is
                    // active, and in English otherwise.
                    String lang = LanguageManager.isTurkish(ctx) ? "tr" : "en";
                    List<StickerSet.Sticker> recents = set.recent(recentStickers);
                    if (!recents.isEmpty()) {
                        cells.add(new Object[]{H_HEADER,
                                ctx.getString(R.string.projects_picker_recent)});
                        for (StickerSet.Sticker sticker : recents) {
                            cells.add(new Object[]{H_STICKER, sticker});
                        }
                    }
                    for (StickerSet.Theme theme : set.themes()) {
                        cells.add(new Object[]{H_HEADER, theme.name(lang)});
                        for (StickerSet.Sticker sticker : set.inTheme(theme.id)) {
                            cells.add(new Object[]{H_STICKER, sticker});
                        }
                    }
                }
                adapter.set(cells);
                return;
            }
            // Zero or less means no tone, and shown() then keeps the base emoji.
            int tone = EmojiStore.tone(ctx);
            if (!query.isEmpty()) {
                for (EmojiData.Entry entry : EmojiSearch.search(data, query)) {
                    String value = shown(entry, tone);
                    if (value != null) {
                        cells.add(new Object[]{H_EMOJI, value, entry});
                    }
                }
                // When no result can be drawn, or all are refused, a single full-width message is
                // shown instead of an empty grid.
                if (cells.isEmpty()) {
                    cells.add(new Object[]{H_EMPTY,
                            ctx.getString(R.string.projects_picker_empty)});
                }
                adapter.set(cells);
                return;
            }
            // Uses the snapshot taken at construction, so a refill after a pick does not move the
            // recents.
            List<EmojiData.Entry> recents = EmojiRecents.recentEntries(data, recentSnapshot);
            if (!recents.isEmpty()) {
                cells.add(new Object[]{H_HEADER,
                        ctx.getString(R.string.projects_picker_recent)});
                for (EmojiData.Entry entry : recents) {
                    // Passes -1 to test the base form. The cell then shows the stored string,
                    // which may carry a tone that differs from the current one.
                    if (shown(entry, -1) != null) {
                        // Recent cells show the form the user stored.
                        cells.add(new Object[]{H_EMOJI, recentForm(entry), entry});
                    }
                }
            }
            // Each header's position is stored before it is added. These are the scroll targets
            // for the rail and the bounds that groupInView uses.
            for (int g = 0; g < 9; g++) {
                groupAt[g] = cells.size();
                cells.add(new Object[]{H_HEADER,
                        ctx.getString(GROUP_NAMES[g])});
                for (EmojiData.Entry entry : data.group(g)) {
                    String value = shown(entry, tone);
                    if (value != null) {
                        cells.add(new Object[]{H_EMOJI, value, entry});
                    }
                }
            }
            adapter.set(cells);
        }

        /**
         * The adapter reads Sheet's dp, data and pick handlers, so it only works as an inner class
         * of one Sheet.
         */
        final class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            List<Object[]> cells = new ArrayList<>();

            /**
             * Replaces the whole list and redraws everything; no item-level diffing is done.
             */
            void set(final List<Object[]> next) {
                cells = next;
                notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                // Element 0 of every cell is one of the H_ constants, boxed as an Integer.
                return (Integer) cells.get(position)[0];
            }

            @Override
            public int getItemCount() {
                return cells.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                              final int type) {
                Context ctx = parent.getContext();
                View view;
                // Holders are built per view type; the payload is bound later in onBindViewHolder.
                if (type == H_EMOJI) {
                    AppCompatTextView emoji = new AppCompatTextView(ctx);
                    emoji.setTextSize(26f);
                    emoji.setGravity(Gravity.CENTER);
                    emoji.setBackgroundResource(R.drawable.projects_icon_button_ripple);
                    emoji.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Math.round(46f * dp)));
                    view = emoji;
                    Press.attach(emoji, Press.Style.ICON);
                } else if (type == H_STICKER) {
                    // 84dp cell with a centered 72dp sticker.
                    FrameLayout cell = new FrameLayout(ctx);
                    cell.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Math.round(84f * dp)));
                    cell.setBackgroundResource(R.drawable.projects_icon_button_ripple);
                    ImageView art = new ImageView(ctx);
                    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cell.addView(art, new FrameLayout.LayoutParams(
                            Math.round(72f * dp), Math.round(72f * dp), Gravity.CENTER));
                    view = cell;
                    Press.attach(cell, Press.Style.ICON);
                } else {
                    TextView text = new TextView(ctx);
                    // The empty message is larger, centered and has more top padding; section
                    // headers are smaller and aligned to the start.
                    text.setTextSize(type == H_EMPTY ? 14f : 12f);
                    text.setTextColor(ContextCompat.getColor(ctx, R.color.projects_ash_400));
                    text.setPadding(Math.round(8f * dp),
                            Math.round((type == H_EMPTY ? 24 : 10) * dp),
                            Math.round(8f * dp), Math.round(4f * dp));
                    text.setGravity(type == H_EMPTY ? Gravity.CENTER : Gravity.START);
                    try {
                        text.setTypeface(ResourcesCompat.getFont(ctx, R.font.figtree_semibold));
                    } catch (RuntimeException ignored) {
                    }
                    text.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    view = text;
                }
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                Object[] cell = cells.get(position);
                int type = (Integer) cell[0];
                if (type == H_EMOJI) {
                    final String value = (String) cell[1];
                    EmojiData.Entry entry = (EmojiData.Entry) cell[2];
                    TextView emoji = (TextView) holder.itemView;
                    emoji.setText(value);
                    emoji.setContentDescription(EmojiData.displayName(
                            entry.name, data.lang()));
                    // The listener is rebound on every bind, so a recycled cell always sends its
                    // current value.
                    emoji.setOnClickListener(v -> picked(value, v));
                    return;
                }
                if (type == H_STICKER) {
                    final StickerSet.Sticker sticker = (StickerSet.Sticker) cell[1];
                    FrameLayout cell2 = (FrameLayout) holder.itemView;
                    ImageView art = (ImageView) cell2.getChildAt(0);
                    // A reference with no resource clears the image, so a recycled cell does not
                    // keep the previous sticker.
                    int res = EmojiStore.stickerRes(cell2.getContext(), sticker.ref);
                    if (res != 0) {
                        art.setImageResource(res);
                    } else {
                        art.setImageDrawable(null);
                    }
                    String lang = LanguageManager.isTurkish(cell2.getContext()) ? "tr" : "en";
                    cell2.setContentDescription(cell2.getContext().getString(
                            R.string.projects_stickers_label, sticker.name(lang)));
                    cell2.setOnClickListener(v -> pickedSticker(sticker, v));
                    cell2.setOnLongClickListener(v -> {
                        Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
                        preview(sticker);
                        return true;
                    });
                    return;
                }
                ((TextView) holder.itemView).setText((String) cell[1]);
            }
        }

        /**
         * The stored recent string matching the entry (directly or by its
         * canonical form), otherwise the entry's own emoji.
         */
        private String recentForm(final EmojiData.Entry entry) {
            // The first stored string wins. A stored string matches when its canonical form is the
            // entry's emoji, or when it is that emoji exactly.
            for (String stored : recentSnapshot) {
                if (entry.emoji.equals(data.canonical(stored)) || stored.equals(entry.emoji)) {
                    return stored;
                }
            }
            return entry.emoji;
        }

        /** The form to show (skin tone applied), or null when it can't be
         *  drawn or is refused as a reaction. */
        private String shown(final EmojiData.Entry entry, final int tone) {
            // Example: tone 3 on an entry with tones uses EmojiTone.withTone. Tone 0, tone -1 or
            // an entry without tones uses entry.emoji.
            String value = tone > 0 && entry.hasTones()
                    ? EmojiTone.withTone(entry, tone, data) : entry.emoji;
            if (reaction != null && QuickReactions.isRefused(value)) {
                return null;
            }
            return drawable(value) ? value : null;
        }

        private void picked(final String emoji, final View from) {
            // Only reaction mode checks showing(). A normal picker takes taps for as long as its
            // cells can be touched.
            if (reaction != null && !showing()) {
                return; // reaction picker already closed
            }
            Haptics.press(from);
            if (reaction != null) {
                // The picker is closed before the callback runs, so the callback sees it already
                // closed.
                close();
                reaction.picked(emoji);
                return;
            }
            if (pick != null) {
                pick.emoji(emoji);
            }
            // Each non-reaction pick is recorded in EmojiStore. Reaction picks return early and
            // are not recorded here.
            EmojiStore.usedEmoji(from.getContext(), emoji);
            // Small pop on the picked cell.
            if (Motion.enabled(from.getContext())) {
                from.animate().cancel();
                from.setScaleX(0.86f);
                from.setScaleY(0.86f);
                from.animate().scaleX(1f).scaleY(1f)
                        .setDuration(200).setInterpolator(Motion.EASE_OUT).start();
            }
        }

        /**
         * Stickers close the picker before the Pick callback receives the reference and the tapped
         * view.
         */
        private void pickedSticker(final StickerSet.Sticker sticker, final View from) {
            if (!showing()) {
                return;
            }
            close();
            if (pick != null) {
                pick.sticker(sticker.ref, from);
            }
        }

        /** Long-press preview: the sticker large with its name, played once when shown. */
        private void preview(final StickerSet.Sticker sticker) {
            // The dialog is built on the activity on each long-press. The preview art is 160dp
            // square and the name sits under it.
            Context ctx = activity;
            String lang = LanguageManager.isTurkish(ctx) ? "tr" : "en";
            LinearLayout body = new LinearLayout(ctx);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            body.setPadding(Math.round(24f * dp), Math.round(20f * dp),
                    Math.round(24f * dp), Math.round(8f * dp));
            ImageView art = new ImageView(ctx);
            int res = EmojiStore.stickerRes(ctx, sticker.ref);
            if (res != 0) {
                art.setImageResource(res);
            }
            body.addView(art, new LinearLayout.LayoutParams(
                    Math.round(160f * dp), Math.round(160f * dp)));
            TextView name = new TextView(ctx);
            name.setText(sticker.name(lang));
            name.setTextSize(16f);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(ContextCompat.getColor(ctx, R.color.projects_bone_100));
            name.setPadding(0, Math.round(12f * dp), 0, 0);
            body.addView(name);
            AlertDialog dialog = new AlertDialog.Builder(ctx).setView(body).create();
            // The play call is posted from the show listener, so it runs on a later frame, after
            // the show has been handled.
            dialog.setOnShowListener(shown -> art.post(() -> EmojiStore.playSticker(art, sticker.ref, true)));
            dialog.show();
        }
    }
}
