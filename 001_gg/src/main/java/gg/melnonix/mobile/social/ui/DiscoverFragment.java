/*
 * Shows the crews a signed-in player can browse and join, filtered on the device and drawn as
 * cards with an action that fits the player's relation to each crew. onResume registers with
 * SocialService, shows the cached listing at once and starts a load. Load results, social changes,
 * search keystrokes, tag chips and the filters dialog all end in show(), which recomputes the
 * visible rows, the state panel and the chip marks. Each filter control swaps mFilter for a new
 * value from its with... methods. Crews with a join in flight are held in mBusy, which is part of
 * each row's bind key, so their buttons disable until the server answers.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.CrewRules;
import gg.melnonix.mobile.social.DiscoverModel;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.FocusRing;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telvira.pojavlaunch.Tools;

/**
 * Listens to SocialService only between onResume and onPause, and renders everything through
 * show().
 */
public class DiscoverFragment extends Fragment implements SocialService.Listener {
    /**
     * Passed to Tools.swapFragment by open() as the fragment's tag.
     */
    public static final String TAG = "ProjectsDiscoverFragment";

    /**
     * Created with the fragment, not the view, so its rows and keys outlive a rebuilt view and are
     * reattached in onViewCreated.
     */
    private final Adapter mAdapter = new Adapter();

    private RecyclerView mList;
    private View mState;
    private TextView mStateTitle;
    private TextView mStateBody;
    private Button mRetry;
    private View mProgress;
    private LinearLayout mChips;

    /**
     * Null until the service has a cached listing or a load succeeds; null means "nothing to show
     * yet", which show() treats differently from a listing with no crews.
     */
    private DiscoverModel.Listing mListing;
    /**
     * Starts as NONE; every control replaces it instead of changing it in place, and show()
     * re-filters from it each time.
     */
    private DiscoverModel.Filter mFilter = DiscoverModel.Filter.NONE;
    /**
     * True from the start of load() until either callback runs; show() only uses it to decide on
     * the progress view.
     */
    private boolean mLoading;
    /**
     * Set only by a failed load when the service has no cached listing to fall back on.
     */
    private boolean mFailed;
    /**
     * Set when a load fails with problem code "discover_off" and cleared by any successful load;
     * it outranks every other state in show().
     */
    private boolean mOff;

    /** Crews with a join request currently in flight. */
    private final Set<String> mBusy = new HashSet<>();

    /**
     * Hands the layout to Fragment so the view is inflated for us; onViewCreated only binds it.
     */
    public DiscoverFragment() {
        super(R.layout.fragment_projects_discover);
    }

    /**
     * Swaps this screen into the activity under TAG, with no arguments.
     */
    public static void open(FragmentActivity activity) {
        Tools.swapFragment(activity, DiscoverFragment.class, TAG, null);
    }

    /**
     * Binds views and wires controls only; data loading waits for onResume, so this runs before
     * any listing is present.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = view.findViewById(R.id.projects_discover_list);
        mState = view.findViewById(R.id.projects_discover_state);
        mStateTitle = view.findViewById(R.id.projects_discover_state_title);
        mStateBody = view.findViewById(R.id.projects_discover_state_body);
        mRetry = view.findViewById(R.id.projects_discover_retry);
        mProgress = view.findViewById(R.id.projects_discover_progress);
        mChips = view.findViewById(R.id.projects_discover_chips);

        mList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mList.setAdapter(mAdapter);

        Press.attach(mRetry, Press.Style.BUTTON);
        // Retry passes force=true to loadDiscover, unlike the force=false load in onResume.
        mRetry.setOnClickListener(v -> load(true));

        EditText search = view.findViewById(R.id.projects_discover_search);
        search.setContentDescription(getString(R.string.projects_discover_search_label));
        // Only afterTextChanged does work, so each edit re-filters once with the full text.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Keystrokes filter the loaded listing locally.
                mFilter = mFilter.withQuery(s.toString());
                show();
            }
        });

        // Must run after mChips is found; refreshChips relies on the child order built here.
        buildChips();
    }

    @Override
    public void onResume() {
        super.onResume();
        SocialService service = SocialService.get(requireContext());
        // Leaves before addListener, so a signed-out visit never registers a listener that onPause
        // would need to remove.
        if (!service.signedIn()) { SocialUi.leave(this); return; }
        service.addListener(this);

        // The cached listing is put in place before loading, so the first show() already draws
        // rows and the spinner stays hidden.
        mListing = service.discoverListing();
        load(false);
        show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume; after this, service changes no longer reach the
        // fragment.
        SocialService.get(requireContext()).removeListener(this);
    }

    @Override
    public void onSocialChanged() {
        // Any social change can alter a row's slot, so the list is shown again.
        if (isResumed()) show();
    }

    // --- Load ----------------------------------------------------------------

    private void load(boolean force) {
        // Flags are set and shown before the request so the spinner (when nothing is cached) or
        // the retry panel updates at once; mFailed is cleared so a retry hides the failure panel
        // right away.
        SocialService service = SocialService.get(requireContext());
        mLoading = true;
        mFailed = false;
        show();

        service.loadDiscover(force, new SocialService.Result<DiscoverModel.Listing>() {
            // Fields are updated even when the fragment is detached, but show() runs only while it
            // is added; the next onResume reloads anyway.
            @Override public void ok(DiscoverModel.Listing value) {
                mLoading = false;
                mOff = false;
                mListing = value;
                if (isAdded()) show();
            }
            @Override public void failed(SocialProblem problem) {
                mLoading = false;
                // Only this code turns the page off; any other problem leaves mOff false.
                mOff = "discover_off".equals(problem.code);
                // A failed refresh falls back to the cached listing; only
                // without one is the page marked as failed.
                mListing = service.discoverListing();
                // For example, a timed-out refresh with a cached listing leaves mFailed false, so
                // the old rows stay and no retry button appears.
                mFailed = mListing == null;
                if (isAdded()) show();
            }
        });
    }

    /**
     * Returns at once when there is no view, because callbacks and listener events can arrive
     * after onDestroyView.
     */
    private void show() {
        if (getView() == null) return;
        SocialService service = SocialService.get(requireContext());
        refreshChips();

        // Filtering runs on the full listing every time, given a function that turns each tag key
        // into its displayed label.
        List<DiscoverModel.Crew> visible = mListing == null ? new ArrayList<>()
                : DiscoverModel.filter(mListing.crews, mFilter,
                tag -> getString(tagWords(tag)));

        // The spinner shows only while loading with nothing to draw; refreshing over a cached
        // listing shows no spinner.
        mProgress.setVisibility(mLoading && mListing == null ? View.VISIBLE : View.GONE);

        // A title of 0 means no state panel. Checks run in priority order: with mOff and mFailed
        // both true, only the "off" title shows, with no body and no retry.
        int title = 0;
        int body = 0;
        boolean retry = false;
        if (mOff) {
            title = R.string.projects_discover_off;
        } else if (mFailed) {
            title = R.string.projects_discover_failed_title;
            body = R.string.projects_discover_failed_body;
            retry = true;
        } else if (mListing != null && mListing.crews.isEmpty()) {
            title = R.string.projects_discover_empty_title;
            body = R.string.projects_discover_empty_body;
        } else if (mListing != null && visible.isEmpty()) {
            // A filter hid everything, which reads differently from an empty
            // listing.
            title = R.string.projects_discover_no_match_title;
            body = R.string.projects_discover_no_match_body;
        }

        // The body and retry are shown or hidden separately, because the "off" state has a title
        // only.
        mState.setVisibility(title != 0 ? View.VISIBLE : View.GONE);
        if (title != 0) mStateTitle.setText(title);
        mStateBody.setVisibility(body != 0 ? View.VISIBLE : View.GONE);
        if (body != 0) mStateBody.setText(body);
        mRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        // The list stays visible in the empty and no-match states; it is hidden only when off or
        // failed.
        mList.setVisibility(mOff || mFailed ? View.GONE : View.VISIBLE);

        // In the off and failed states the adapter gets an empty list, so no crew rows stay bound
        // behind the panel.
        mAdapter.set(mOff || mFailed ? new ArrayList<>() : visible, service);
    }

    /** The translatable label for a catalog tag key. */
    static int tagWords(String tag) {
        switch (tag) {
            case "skyblock": return R.string.projects_discover_tag_skyblock;
            case "survival": return R.string.projects_discover_tag_survival;
            case "events": return R.string.projects_discover_tag_events;
            case "hg": return R.string.projects_discover_tag_hg;
            case "pvp": return R.string.projects_discover_tag_pvp;
            case "smp": return R.string.projects_discover_tag_smp;
            case "chat": return R.string.projects_discover_tag_chat;
            case "build": return R.string.projects_discover_tag_build;
            case "voice": return R.string.projects_discover_tag_voice;
            default: return R.string.projects_discover_tag_newcomers;
        }
    }

    // --- Filters -------------------------------------------------------------

    private void buildChips() {
        // Child 0 is always the filters-menu chip, followed by one chip per DiscoverModel.TAGS
        // entry in that order; removeAllViews lets this run again without duplicates.
        Context context = requireContext();
        mChips.removeAllViews();
        mChips.addView(chip(context, getString(R.string.projects_discover_filters),
                v -> filtersMenu()));
        for (String tag : DiscoverModel.TAGS) {
            TextView chip = chip(context, getString(tagWords(tag)),
                    v -> {
                        // The new state is read from mFilter at click time, not when the chip was
                        // built, so repeated taps alternate correctly.
                        boolean on = !mFilter.tags.contains(tag);
                        Haptics.toggle(v, on);
                        mFilter = mFilter.withTag(tag, on);
                        show();
                    });
            // The tag key is stored on the view so refreshChips can match chips to mFilter.tags
            // without keeping a separate list.
            chip.setTag(tag);
            mChips.addView(chip);
        }
        refreshChips();
    }

    private void refreshChips() {
        // Guards against show() running before buildChips has filled the row.
        if (mChips.getChildCount() == 0) return;
        TextView menu = (TextView) mChips.getChildAt(0);
        // With menuCount() at 0 the chip shows the plain label; at 2 it uses the filters_count
        // format with 2.
        int active = mFilter.menuCount();
        menu.setText(active == 0
                ? getString(R.string.projects_discover_filters)
                : getString(R.string.projects_discover_filters_count, active));
        mark(menu, active > 0);

        for (int i = 1; i < mChips.getChildCount(); i++) {
            TextView chip = (TextView) mChips.getChildAt(i);
            // Every child after index 0 was tagged with its String key in buildChips, so the cast
            // holds.
            mark(chip, mFilter.tags.contains((String) chip.getTag()));
        }
    }

    /**
     * Selection, text colour and, on API 30 and later where setStateDescription exists, the spoken
     * on/off state are always changed together.
     */
    private void mark(TextView chip, boolean on) {
        chip.setSelected(on);
        chip.setTextColor(ContextCompat.getColor(chip.getContext(),
                on ? R.color.projects_bone_100 : R.color.projects_ash_300));
        if (Build.VERSION.SDK_INT >= 30) {
            chip.setStateDescription(getString(on
                    ? R.string.projects_parity_role_on : R.string.projects_parity_role_off));
        }
    }

    /**
     * Chips are 48dp tall for the touch target, while the background is inset 6 units top and
     * bottom; at density 1 that leaves a 36px visible pill.
     */
    private TextView chip(Context context, String label, View.OnClickListener listener) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTextSize(14);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        // Scales 1dp first and then multiplies, so at density 2.625 dp(1) rounds to 3 and the
        // padding is 42px, where dp(14) would give 37px.
        int pad = dp(context, 1) * 14;
        chip.setPadding(pad, 0, pad, 0);
        chip.setBackground(new InsetDrawable(
                SocialChips.choice(context, 7), 0, dp(context, 1) * 6, 0, dp(context, 1) * 6));
        chip.setClickable(true);
        chip.setFocusable(true);
        Press.attach(chip, Press.Style.BUTTON);
        chip.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48));
        lp.setMarginEnd(dp(context, 1) * 6);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * The dialog's rows are built from mFilter as it is when the dialog opens; each row dismisses
     * the dialog, applies one change and calls show().
     */
    private void filtersMenu() {
        FragmentActivity activity = requireActivity();
        View sheet = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = sheet.findViewById(R.id.projects_actions_list);

        // Created before the rows so their click lambdas can capture and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();

        list.addView(check(activity, R.string.projects_discover_filter_open,
                mFilter.open, () -> {
                    dialog.dismiss();
                    // Reads mFilter again at click time, so the toggle inverts the current value.
                    mFilter = mFilter.withOpen(!mFilter.open);
                    show();
                }));
        list.addView(check(activity, R.string.projects_discover_filter_active,
                mFilter.active, () -> {
                    dialog.dismiss();
                    mFilter = mFilter.withActive(!mFilter.active);
                    show();
                }));

        list.addView(CrewViews.divider(activity));

        DiscoverModel.Size[] sizes = DiscoverModel.Size.values();
        int[] sizeWords = {R.string.projects_discover_size_any, R.string.projects_discover_size_small,
                R.string.projects_discover_size_mid, R.string.projects_discover_size_big};
        for (int i = 0; i < sizes.length; i++) {
            DiscoverModel.Size size = sizes[i];
            list.addView(check(activity, sizeWords[i], mFilter.size == size, () -> {
                dialog.dismiss();
                mFilter = mFilter.withSize(size);
                show();
            }));
        }

        // Clearing resets open, active and size only; tag chips and search text stay as they are.
        if (mFilter.menuCount() > 0) {
            list.addView(CrewViews.divider(activity));
            list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_x,
                    getString(R.string.projects_discover_filters_clear),
                    R.color.projects_ash_300, v -> {
                        dialog.dismiss();
                        mFilter = mFilter.withOpen(false).withActive(false)
                                .withSize(DiscoverModel.Size.ANY);
                        show();
                    }));
        }

        // getWindow() can return null, so the sheet animation is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
        FocusRing.attach(dialog);
    }

    /**
     * The check icon is made transparent instead of removed, so unchecked rows keep the icon's
     * space; index 0 of the relative drawables is the start side.
     */
    private static View check(Context context, int words, boolean on, Runnable onClick) {
        TextView row = CrewViews.actionRow(context, R.drawable.projects_ic_check,
                context.getString(words), on ? R.color.projects_bone_100 : R.color.projects_ash_300,
                v -> onClick.run());
        Drawable icon = row.getCompoundDrawablesRelative()[0];
        if (icon != null && !on) icon.setAlpha(0);
        row.setSelected(on);
        return row;
    }

    // --- Rows ----------------------------------------------------------------

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The crews currently bound, in display order; replaced only when set() finds different
         * keys.
         */
        private final List<DiscoverModel.Crew> mCrews = new ArrayList<>();
        /** What each row looked like when it was last bound: identity, the
         *  player's slot, and in-flight state, so an unchanged list is not
         *  bound again. */
        private final List<String> mKeys = new ArrayList<>();

        /**
         * Builds one key per crew as key|slot|busy, for example "k1|JOIN|false" turning into
         * "k1|JOIN|true" when a join starts. If the whole key list equals the last one, nothing is
         * rebound.
         */
        void set(List<DiscoverModel.Crew> value, SocialService service) {
            List<String> keys = new ArrayList<>();
            for (DiscoverModel.Crew crew : value) {
                keys.add(crew.key() + "|" + slot(crew, service) + "|"
                        + mBusy.contains(crew.id));
            }
            if (keys.equals(mKeys)) return;
            mCrews.clear();
            mCrews.addAll(value);
            mKeys.clear();
            mKeys.addAll(keys);
            // Any change rebinds every row; rows are cheap views rebuilt in card(), so no per-item
            // diff is kept.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return mCrews.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holders are empty frames; all content is built at bind time, so there is one view
            // type.
            FrameLayout wrap = new FrameLayout(parent.getContext());
            return new RecyclerView.ViewHolder(wrap) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout wrap = (FrameLayout) holder.itemView;
            // Recycled holders still contain the previous crew's card, so it is removed before the
            // new one is added.
            wrap.removeAllViews();
            wrap.addView(card(wrap.getContext(), mCrews.get(position)));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Layout params are reset on every bind to give each card a 10dp gap below it.
            lp.bottomMargin = dp(wrap.getContext(), 10);
            wrap.setLayoutParams(lp);
        }
    }

    /**
     * Works out the player's relation to a crew from the service state, then lets
     * DiscoverModel.slot pick the slot.
     */
    private static DiscoverModel.Slot slot(DiscoverModel.Crew crew, SocialService service) {
        SocialState state = service.state();
        boolean member = state.crew(crew.id) != null;
        boolean waiting = false;
        // Checks the requests still open at the current time and marks waiting if any targets this
        // crew; the loop scans them all.
        for (SocialModel.MyRequest request : state.myRequests(SocialService.nowSeconds())) {
            if (request.team.id.equals(crew.id)) waiting = true;
        }
        // When gate().multi is set, there is room unless the crew limit is reached; otherwise
        // there is room only while the player is in no crew at all.
        boolean room = service.gate().multi ? !state.atCrewLimit() : state.crews().isEmpty();
        return DiscoverModel.slot(crew, member, waiting, room);
    }

    private View card(Context context, DiscoverModel.Crew crew) {
        SocialService service = SocialService.get(context);
        // The slot is computed again here, the same way set() did, so the card matches its key.
        DiscoverModel.Slot slot = slot(crew, service);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.projects_social_section_background);
        card.setPadding(dp(context, 16), dp(context, 12), dp(context, 8), dp(context, 10));
        card.setContentDescription(crew.name);

        // Head: mark, name + tag, member line, and the overflow menu button.
        LinearLayout head = new LinearLayout(context);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        CrewMarkView mark = new CrewMarkView(context);
        mark.setLook(crew.emblem, crew.color, crew.frame);
        // The mark is decorative; the card's description already gives the crew name.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(mark, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(LinearLayout.VERTICAL);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(context, crew.name, 15, R.color.projects_bone_100, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // The name takes the leftover width with weight 1, so a long name ends in an ellipsis
        // instead of pushing the tag out.
        nameRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The tag chip appears only for a non-empty tag; crew.tag must not be null here.
        if (!crew.tag.isEmpty()) {
            TextView tag = text(context, crew.tag, 12, R.color.projects_bone_100, true);
            tag.setPadding(dp(context, 5), 0, dp(context, 5), 0);
            CrewViews.tintTag(tag, crew.color);
            LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagLp.setMarginStart(dp(context, 8));
            nameRow.addView(tag, tagLp);
        }
        names.addView(nameRow);

        // Near capacity, the member count is shown against the limit.
        String members;
        // The plural form is picked by crew.members; the "of" variants also take crew.maxMembers
        // as a second format argument.
        if (CrewRules.nearlyFull(crew.members, crew.maxMembers)) {
            members = getResources().getQuantityString(
                    crew.active ? R.plurals.projects_discover_members_of_active
                            : R.plurals.projects_discover_members_of,
                    crew.members, crew.members, crew.maxMembers);
        } else {
            members = getResources().getQuantityString(
                    crew.active ? R.plurals.projects_discover_members_active
                            : R.plurals.projects_discover_members,
                    crew.members, crew.members);
        }
        names.addView(text(context, members, 13, R.color.projects_ash_400, false));

        LinearLayout.LayoutParams namesLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        namesLp.setMarginStart(dp(context, 12));
        head.addView(names, namesLp);

        ImageButton more = new ImageButton(context);
        more.setImageResource(R.drawable.projects_ic_dots);
        more.setImageTintList(ContextCompat.getColorStateList(context, R.color.projects_ash_300));
        more.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        more.setContentDescription(getString(R.string.projects_discover_menu, crew.name));
        Press.attach(more, Press.Style.ICON);
        // Opens the same menu as a long press on the card.
        more.setOnClickListener(v -> menu(crew));
        head.addView(more, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));

        card.addView(head);

        TextView text = text(context, crew.text, 14, R.color.projects_bone_100, false);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.topMargin = dp(context, 8);
        textLp.setMarginEnd(dp(context, 8));
        card.addView(text, textLp);

        // Foot: the crew's tags and the action for this player's slot.
        LinearLayout foot = new LinearLayout(context);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        WrapLayout tags = new WrapLayout(context);
        tags.setGap(dp(context, 6));
        for (String tag : crew.tags) {
            TextView chip = text(context, getString(tagWords(tag)), 12, R.color.projects_ash_300, true);
            chip.setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3));
            chip.setBackground(SocialChips.quiet(context, 5));
            tags.addView(chip);
        }
        // The tag area takes the remaining width, so the action always sits at the end of the
        // footer.
        foot.addView(tags, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        foot.addView(action(context, crew, slot));
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footLp.topMargin = dp(context, 10);
        card.addView(foot, footLp);

        // Returns true to consume the long press after the haptic and the menu.
        card.setOnLongClickListener(v -> {
            Haptics.perform(v, HapticMap.Kind.LONG_PRESS);
            menu(crew);
            return true;
        });
        return card;
    }

    private View action(Context context, DiscoverModel.Crew crew, DiscoverModel.Slot slot) {
        // JOIN and ASK share one button and differ only in label; while the crew is in mBusy the
        // button is disabled and dimmed to 0.6.
        if (slot == DiscoverModel.Slot.JOIN || slot == DiscoverModel.Slot.ASK) {
            Button join = new Button(context, null, android.R.attr.borderlessButtonStyle);
            join.setText(slot == DiscoverModel.Slot.JOIN
                    ? R.string.projects_discover_join : R.string.projects_discover_ask);
            join.setAllCaps(false);
            join.setTextSize(14);
            join.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            join.setBackground(ChamferDrawable.outlined(context));
            join.setMinHeight(dp(context, 40));
            join.setMinimumHeight(dp(context, 40));
            boolean busy = mBusy.contains(crew.id);
            join.setEnabled(!busy);
            join.setAlpha(busy ? 0.6f : 1f);
            Press.attach(join, Press.Style.BUTTON);
            // The button is passed along so join() can attach haptics and problem toasts to it.
            join.setOnClickListener(v -> join(crew, join));
            return join;
        }
        if (slot == DiscoverModel.Slot.MEMBER) {
            Button go = new Button(context, null, android.R.attr.borderlessButtonStyle);
            go.setText(R.string.projects_discover_go_to);
            go.setAllCaps(false);
            go.setTextSize(14);
            go.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
            // The description joins the member label and the go-to action, so a screen reader
            // announces both.
            go.setContentDescription(getString(R.string.projects_discover_member)
                    + ". " + getString(R.string.projects_discover_go_to));
            go.setMinHeight(dp(context, 40));
            go.setMinimumHeight(dp(context, 40));
            go.setBackgroundResource(R.drawable.projects_row_ripple);
            Press.attach(go, Press.Style.BUTTON);
            go.setOnClickListener(v -> openCrew(crew.id));
            return go;
        }
        // WAITING and FULL get their own labels; any other slot reaching here is shown as the crew
        // limit. Only WAITING uses the bright colour.
        TextView status = text(context,
                getString(slot == DiscoverModel.Slot.WAITING
                        ? R.string.projects_discover_waiting
                        : slot == DiscoverModel.Slot.FULL
                        ? R.string.projects_discover_full : R.string.projects_discover_limit),
                13, slot == DiscoverModel.Slot.WAITING ? R.color.projects_bone_100 : R.color.projects_ash_300,
                false);
        status.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        return status;
    }

    // --- Actions -------------------------------------------------------------

    private void join(DiscoverModel.Crew crew, View button) {
        // Ignores repeat taps for a crew with a join in flight. Adding to mBusy before show()
        // changes that row's key, so set() rebinds it with a disabled button.
        if (mBusy.contains(crew.id)) return;
        mBusy.add(crew.id);
        show();

        FragmentActivity activity = requireActivity();
        // The activity is captured up front, so the toasts still work if the fragment is detached
        // when the reply arrives.
        SocialService.get(activity).joinFromDiscover(crew.id, new SocialService.Result<JsonObject>() {
            @Override public void ok(JsonObject value) {
                mBusy.remove(crew.id);
                Haptics.confirm(button);
                // A "request" object in the reply means the join is waiting for approval, so a
                // "sent" toast is shown; otherwise the player has joined and the toast offers a
                // shortcut to the crew.
                JsonObject request = Json.obj(value, "request");
                if (request != null) {
                    SocialUi.toast(activity, activity.getString(R.string.projects_requests_sent));
                } else {
                    SocialUi.toastAction(activity,
                            activity.getString(R.string.projects_crew_joined, crew.name),
                            activity.getString(R.string.projects_discover_go_to),
                            () -> openCrew(crew.id));
                }
                if (isAdded()) show();
            }
            @Override public void failed(SocialProblem problem) {
                // The busy mark is cleared first on every failure, so the button comes back
                // enabled on the next show().
                mBusy.remove(crew.id);
                // The crew is no longer listed: reload the listing instead of
                // reporting a problem.
                if ("discover_gone".equals(problem.code)) {
                    Haptics.reject(button);
                    SocialUi.toast(activity, activity.getString(R.string.projects_discover_gone));
                    // Takes the service's current cached listing instead of reporting a problem.
                    mListing = SocialService.get(activity).discoverListing();
                } else {
                    SocialUi.toastProblem(activity, problem, button);
                }
                if (isAdded()) show();
            }
        });
    }

    /**
     * Uses getActivity, not requireActivity, because the toast action can run after the fragment
     * is gone. It skips the swap once state is saved, where a fragment transaction would throw.
     */
    private void openCrew(String id) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.getSupportFragmentManager().isStateSaved()) return;
        // Must come before the swap so the crew screen opens on this crew.
        CrewFragment.selectNext(id);
        Tools.swapFragment(activity, CrewFragment.class, "ProjectsCrewFragment", null);
    }

    /**
     * Reuses the actions sheet with the crew name as its quote line; its only action is reporting
     * the crew.
     */
    private void menu(DiscoverModel.Crew crew) {
        FragmentActivity activity = requireActivity();
        View sheet = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_projects_actions, null, false);
        LinearLayout list = sheet.findViewById(R.id.projects_actions_list);
        TextView quote = sheet.findViewById(R.id.projects_actions_quote);
        quote.setText(crew.name);
        quote.setVisibility(View.VISIBLE);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();

        list.addView(CrewViews.actionRow(activity, R.drawable.projects_ic_flag,
                getString(R.string.projects_discover_report), R.color.projects_ash_300, v -> {
                    dialog.dismiss();
                    // The dialog is dismissed first, then the report flow gets the crew's summary.
                    ReportDialog.crewFromDiscover(activity, crew.summary());
                }));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ProjectsMenuSheetAnimation);
        }
        dialog.show();
        FocusRing.attach(dialog);
    }

    // --- Small builders --------------------------------------------------------

    private static TextView text(Context context, String value, int sp, int color, boolean bold) {
        // Sizes are in sp so they follow the user's font scale.
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(ContextCompat.getColor(context, color));
        if (bold) {
            try {
                // ResourcesCompat.getFont throws Resources.NotFoundException, a RuntimeException,
                // when the font cannot load; the text then falls back to the system bold face.
                view.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
            } catch (RuntimeException ignored) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        return view;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(10) is round(27.5) = 28.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
