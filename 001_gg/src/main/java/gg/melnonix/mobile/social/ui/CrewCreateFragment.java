/*
 * Runs a screen that either creates a crew or edits one the signed-in member belongs to. It takes
 * a typed name, tag and optional motto, plus an emblem, color and frame picked from tiles.
 * onViewCreated reads the look gate and, when a crew id is passed, loads that crew's current picks
 * before it finds the views, builds the pickers and draws the first preview. Each keystroke or
 * tile tap updates the shared fields mEmblem, mColor, mFrame or the text boxes, then calls preview
 * to redraw the mark and the live card. A submit tap runs validate, then sends a full create body
 * or, through save, only the changed fields, and server problems come back onto the field they
 * concern.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.CrewLook;
import gg.melnonix.mobile.social.CrewRules;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ScreenHeader;

import java.util.List;

import net.telvira.pojavlaunch.Tools;

/**
 * The crew builder: name and tag, then the mark assembled from a fixed emblem
 * set, fixed frames and fixed colors. Also edits an existing crew.
 */
public class CrewCreateFragment extends Fragment {

    /**
     * Bundle key for the crew id; if it is present in the arguments, the fragment opens in edit
     * mode instead of create mode.
     */
    private static final String ARG_EDIT = "edit_crew";

    /** Opens the builder to edit the crew with the given id. */
    public static void edit(FragmentActivity activity, String crewId) {
        // Puts the crew id in the arguments and swaps this fragment in under TAG, so onViewCreated
        // finds the id and loads that crew.
        Bundle args = new Bundle();
        args.putString(ARG_EDIT, crewId);
        Tools.swapFragment(activity, CrewCreateFragment.class, TAG, args);
    }

    /** The crew being changed, null while creating. */
    private SocialModel.Team mEditing;

    /** The signed-in member founded the crew. */
    private boolean mLeads;

    /** Whether the look options (colors, frames, motto) are on. */
    private boolean mLook;

    /**
     * Targets of preview: the assembled mark and the live card's name, tag and motto, rewritten on
     * every change.
     */
    private CrewMarkView mMark;
    private TextView mPreviewName;
    private TextView mPreviewTag;
    private TextView mPreviewMotto;

    /**
     * Each input is paired with an error line; show switches a field's error line and its
     * activated state together.
     */
    private EditText mName;
    private EditText mTag;
    private EditText mMotto;
    private TextView mNameError;
    private TextView mTagError;
    private TextView mMottoError;
    private TextView mMottoCount;

    /**
     * Picker containers, refilled from the CrewLook lists; each child tile keeps its value string
     * in its view tag, which the refresh methods read back.
     */
    private GridLayout mEmblems;
    private GridLayout mColors;
    private LinearLayout mFrames;

    /**
     * Current picks, with defaults for a new crew; edit mode overwrites them with the stored
     * values, and buildEmblems may still replace mEmblem when it is not in the offered list.
     */
    private String mEmblem = "sword";
    private String mColor = "gold";
    private String mFrame = "cut";

    /**
     * mTried turns on live validation after the first submit attempt; mBusy is set while a create
     * or edit request is pending and cleared in both result callbacks.
     */
    private boolean mTried;
    private boolean mBusy;

    /**
     * Fragment tag handed to Tools.swapFragment by edit.
     */
    public static final String TAG = "ProjectsCrewCreateFragment";

    /**
     * The layout is inflated by the Fragment base class from this resource, so onViewCreated only
     * has to find and fill its views.
     */
    public CrewCreateFragment() {
        super(R.layout.fragment_projects_crew_create);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Context context = view.getContext();
        // The look gate is read once here, and mLook then decides for this view whether colors,
        // frames and the motto are built, checked and sent.
        mLook = SocialService.get(context).gate().look;

        // Without arguments, or without the key, editing stays null and the screen creates a new
        // crew.
        String editing = getArguments() == null ? null : getArguments().getString(ARG_EDIT);
        if (editing != null) {
            SocialService service = SocialService.get(context);
            SocialModel.Crew crew = service.state().crew(editing);
            // The member record is looked up only when both the crew and the signed-in id are
            // known; a missing crew, an unknown id or a non-member all leave me null.
            SocialModel.Member me = crew == null || service.state().myId() == null
                    ? null : crew.team.member(service.state().myId());
            if (me == null) {
                // Not a member of this crew: there is nothing here to edit.
                view.post(() -> SocialUi.leave(this));
                // Returns before any view is found or listener attached; the posted leave runs
                // later from the view's message queue, after onViewCreated has finished.
                return;
            }
            // The stored emblem, color and frame replace the defaults so the pickers and preview
            // open on the crew's current look; mLeads later decides whether name and tag are
            // editable.
            mEditing = crew.team;
            mLeads = me.founder;
            mEmblem = mEditing.emblem;
            mColor = mEditing.color;
            mFrame = mEditing.frame;
        }

        mMark = view.findViewById(R.id.projects_create_mark);
        mPreviewName = view.findViewById(R.id.projects_create_preview_name);
        mPreviewTag = view.findViewById(R.id.projects_create_preview_tag);
        mPreviewMotto = view.findViewById(R.id.projects_create_preview_motto);

        mName = view.findViewById(R.id.projects_create_name);
        mTag = view.findViewById(R.id.projects_create_tag);
        mMotto = view.findViewById(R.id.projects_create_motto);
        mNameError = view.findViewById(R.id.projects_create_name_error);
        mTagError = view.findViewById(R.id.projects_create_tag_error);
        mMottoError = view.findViewById(R.id.projects_create_motto_error);
        mMottoCount = view.findViewById(R.id.projects_create_motto_count);

        // The picker containers are only found here; they are filled further down, after the edit
        // state and look flag are settled.
        mEmblems = view.findViewById(R.id.projects_create_emblems);
        mColors = view.findViewById(R.id.projects_create_colors);
        mFrames = view.findViewById(R.id.projects_create_frames);

        // prepareEdit must run after the fields are found, because it writes into mName, mTag and
        // mMotto and hides their rows.
        if (mEditing != null) prepareEdit(view);

        // Without look, the motto stays hidden and is neither checked nor sent. With look, it keeps
        // what prepareEdit chose, so a lock still hides it.
        if (!mLook) view.findViewById(R.id.projects_create_motto_group).setVisibility(View.GONE);
        // The assembly only appears once look is on.
        view.findViewById(R.id.projects_create_look).setVisibility(mLook ? View.VISIBLE : View.GONE);

        // The single submit button serves both modes; create sends edits on to save once
        // validation passes.
        View submit = view.findViewById(R.id.projects_create_submit);
        Press.attach(submit, Press.Style.BUTTON);
        submit.setOnClickListener(this::create);

        // One watcher is shared by all three boxes; it does not care which box changed and redraws
        // the whole preview each time.
        TextWatcher typed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preview();
                // Once the player has been shown their mistakes, clear them as
                // soon as the words are right rather than on the next tap.
                if (mTried) validate();
            }
        };
        // Listeners are attached after prepareEdit has set the text, so filling the form in edit
        // mode does not fire them; the preview call at the end draws that first state instead.
        mName.addTextChangedListener(typed);
        mTag.addTextChangedListener(typed);
        mMotto.addTextChangedListener(typed);

        // Emblems are built in both modes because CrewLook.emblemsFor takes mLook; the color and
        // frame containers are filled only when look is on.
        buildEmblems();
        if (mLook) {
            buildColors();
            buildFrames();
        }
        // Draws the starting state, including any picks and words loaded for editing.
        preview();
    }

    /**
     * Fill the form from the crew being edited; name and tag are shown only to
     * the founder while the words are not locked.
     */
    private void prepareEdit(@NonNull View view) {
        SocialModel.Team crew = mEditing;
        // Repeats the caller's null check, so a call with no crew loaded changes nothing.
        if (crew == null) return;

        // In edit mode the header and the submit label switch to their save wording.
        ScreenHeader header = view.findViewById(R.id.projects_create_header);
        header.setTitle(getString(R.string.projects_parity_crew_edit_title));
        TextView submit = view.findViewById(R.id.projects_create_submit);
        submit.setText(R.string.projects_parity_crew_save);

        mName.setText(crew.name);
        mTag.setText(crew.tag);
        // A null stored motto shows as empty text, the same value save compares against, so an
        // untouched box is not sent as a change.
        mMotto.setText(crew.motto == null ? "" : crew.motto);

        // When the words are locked at the current time, name, tag and motto are all hidden. When
        // they are not locked, only the founder sees name and tag. For example, a founder during a
        // lock gets words false, and a non-founder outside a lock also gets words false but keeps
        // the motto.
        boolean inside = crew.textLocked(SocialService.nowSeconds());
        boolean words = mLeads && !inside;
        // A hidden mName is the signal that both validate and save use to skip name and tag in
        // edit mode.
        view.findViewById(R.id.projects_create_name_label).setVisibility(words ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.projects_create_name).setVisibility(words ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.projects_create_tag_label).setVisibility(words ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.projects_create_tag).setVisibility(words ? View.VISIBLE : View.GONE);
        // Hiding the motto group makes mMotto.isShown false, so validate skips the motto and save
        // leaves it out of the body.
        if (inside) view.findViewById(R.id.projects_create_motto_group).setVisibility(View.GONE);
    }

    /** Redraw the assembly and the live card from what is typed. */
    private void preview() {
        // The big mark always reflects all three current picks, even with look off, when color and
        // frame keep their defaults or stored values.
        mMark.setLook(mEmblem, mColor, mFrame);

        String name = CrewRules.clean(mName.getText().toString());
        // An empty cleaned name shows the generic crew-name string as a placeholder.
        mPreviewName.setText(name.isEmpty() ? getString(R.string.projects_crew_name) : name);
        // The placeholder name is dimmed; real input renders at full weight.
        mPreviewName.setAlpha(name.isEmpty() ? 0.5f : 1f);

        // The tag row is hidden while the derived tag is empty, and it is tinted with the current
        // color so it follows color taps.
        String tag = CrewRules.tagOf(mTag.getText().toString());
        mPreviewTag.setText(tag);
        mPreviewTag.setVisibility(tag.isEmpty() ? View.GONE : View.VISIBLE);
        CrewViews.tintTag(mPreviewTag, mColor);

        String motto = CrewRules.clean(mMotto.getText().toString());
        mPreviewMotto.setText(motto);
        // The motto card line needs look on and a non-empty cleaned motto; either missing hides
        // it.
        mPreviewMotto.setVisibility(mLook && !motto.isEmpty() ? View.VISIBLE : View.GONE);

        // The counter shows the CrewRules length of the cleaned motto against the limit 40, which
        // is written here as a literal.
        mMottoCount.setText(getString(R.string.projects_crew_count,
                CrewRules.length(motto), 40));
    }

    /** Check every field, showing each problem at its own field. */
    private boolean validate() {
        // In edit mode with name and tag hidden, this returns true when look is off or the motto
        // is hidden. Otherwise the result is the motto check, and name and tag are never judged.
        if (mEditing != null && mName.getVisibility() != View.VISIBLE) {
            // Without name and tag, only the motto is checked, and only while
            // it is shown.
            return !mLook || !mMotto.isShown()
                    || show(mMottoError, mMotto, mottoProblem(CrewRules.motto(mMotto.getText().toString())));
        }

        // The &= form evaluates every show call even after a failure, so all field errors appear
        // at once instead of stopping at the first.
        boolean valid = show(mNameError, mName,
                nameProblem(CrewRules.name(mName.getText().toString())));
        // Only the TAG problem has a message here; any other result from CrewRules.tag clears the
        // tag error.
        valid &= show(mTagError, mTag,
                CrewRules.tag(mTag.getText().toString()) == CrewRules.Problem.TAG
                        ? R.string.projects_crew_tag_invalid : 0);
        // The motto is checked only with look on, which matches create sending a motto only in
        // that case.
        if (mLook) {
            valid &= show(mMottoError, mMotto,
                    mottoProblem(CrewRules.motto(mMotto.getText().toString())));
        }
        return valid;
    }

    /** Map one of the offline checks to its sentence; 0 is the line that passes. */
    @StringRes
    private static int nameProblem(CrewRules.Problem problem) {
        // Any problem that is not a name problem, null included, maps to 0, which show treats as
        // passing.
        if (problem == CrewRules.Problem.NAME_SHORT) return R.string.projects_crew_name_short;
        if (problem == CrewRules.Problem.NAME_LONG) return R.string.projects_crew_name_long;
        if (problem == CrewRules.Problem.NAME_CHARS) return R.string.projects_crew_name_chars;
        return 0;
    }

    /** The motto's sentences, shared by create and edit. */
    @StringRes
    private static int mottoProblem(CrewRules.Problem problem) {
        // Any problem that is not a motto problem, null included, maps to 0, so the motto field is
        // cleared.
        if (problem == CrewRules.Problem.MOTTO_LONG) return R.string.projects_crew_motto_long;
        if (problem == CrewRules.Problem.MOTTO_CHARS) return R.string.projects_crew_motto_chars;
        if (problem == CrewRules.Problem.MOTTO_LETTERS) return R.string.projects_crew_motto_letters;
        return 0;
    }

    /** Show one field's sentence and light its border; 0 clears both. */
    private static boolean show(@NonNull TextView errorView, @NonNull EditText field, @StringRes int problem) {
        // Returns true for 0 so validate can fold the results together; the activated state is
        // what lights the field's border.
        errorView.setVisibility(problem == 0 ? View.GONE : View.VISIBLE);
        // setText with an int resolves the string resource, so problem must be a valid resource id
        // whenever it is not 0.
        if (problem != 0) errorView.setText(problem);
        field.setActivated(problem != 0);
        return problem == 0;
    }

    /** Create the crew, and show a problem on the exact field that owns it. */
    private void create(@NonNull View button) {
        // Taps while a request is pending are dropped; the button is also disabled below, and this
        // flag covers any tap that gets through.
        if (mBusy) return;
        // Set before validating, so from this point on every keystroke reruns validate and clears
        // errors as soon as input becomes valid.
        mTried = true;
        if (!validate()) {
            // The form stays as it was and the problem lights in place.
            Haptics.reject(button);
            return;
        }
        // Edit mode passes through the same validation, then hands off to save, which builds its
        // own body of changes only.
        if (mEditing != null) {
            save(button);
            return;
        }

        // A new crew always gets name, tag and emblem; color, frame and a non-empty motto are
        // added only with look on, so an empty motto is simply left out.
        JsonObject body = new JsonObject();
        body.addProperty("name", CrewRules.clean(mName.getText().toString()));
        body.addProperty("tag", CrewRules.tagOf(mTag.getText().toString()));
        body.addProperty("emblem", mEmblem);
        if (mLook) {
            body.addProperty("color", mColor);
            body.addProperty("frame", mFrame);
            String motto = CrewRules.clean(mMotto.getText().toString());
            if (!motto.isEmpty()) body.addProperty("motto", motto);
        }

        mBusy = true;
        button.setEnabled(false);
        FragmentActivity activity = requireActivity();
        // The cleaned name is taken before the request so the success message names what was sent,
        // not whatever the box holds later.
        String name = CrewRules.clean(mName.getText().toString());

        SocialService.get(activity).createTeam(body, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(@NonNull JsonObject value) {
                // On success the button stays disabled, because the screen is then left.
                mBusy = false;
                Haptics.confirm(button);
                // The new team is read from the response's "team" member; if it cannot be read, a
                // null id goes to both the badge and the next selection.
                SocialModel.Team team = SocialModel.Team.read(Json.obj(value, "team"));
                BadgeActions.joined(activity, activity.getString(R.string.projects_crew_created, name), team == null ? null : team.id);
                // The crew just founded becomes the one to show next.
                CrewFragment.selectNext(team == null ? null : team.id);
                SocialUi.leave(CrewCreateFragment.this);
            }

            @Override
            public void failed(@NonNull SocialProblem problem) {
                // Re-enables the button so the player can correct a field and try again.
                mBusy = false;
                button.setEnabled(true);
                // A crew problem lands on the field it belongs to.
                switch (problem.kind) {
                    case CREW_NAME:
                    case CREW_NAME_REJECTED:
                        show(mNameError, mName, problem.kind == SocialProblem.Kind.CREW_NAME
                                ? R.string.projects_social_error_crew_name
                                : R.string.projects_social_error_crew_name_rejected);
                        Haptics.reject(button);
                        break;
                    case CREW_TAG:
                        show(mTagError, mTag, R.string.projects_social_error_crew_tag);
                        Haptics.reject(button);
                        break;
                    case CREW_MOTTO:
                    case CREW_MOTTO_REJECTED:
                        show(mMottoError, mMotto, problem.kind == SocialProblem.Kind.CREW_MOTTO
                                ? R.string.projects_social_error_crew_motto
                                : R.string.projects_social_error_crew_motto_rejected);
                        Haptics.reject(button);
                        break;
                    // Kinds that are not about name, tag or motto are shown as a toast near the
                    // button.
                    default:
                        // Anything else is not about the form's own fields.
                        SocialUi.toastProblem(activity, problem, button);
                }
            }
        });
    }

    /**
     * Send only the fields that actually changed, and say whether any of the
     * words (name, tag, motto) are among them.
     */
    private void save(@NonNull View button) {
        SocialModel.Team crew = mEditing;
        // Repeats the caller's check; without a crew being edited, nothing is sent.
        if (crew == null) return;

        JsonObject body = new JsonObject();
        boolean words = false;
        // Name and tag are compared only when their boxes are visible. For example, a founder who
        // changes the tag from ABC to ABD sends only the tag, and words becomes true.
        if (mName.getVisibility() == View.VISIBLE) {
            String name = CrewRules.clean(mName.getText().toString());
            if (!name.equals(crew.name)) {
                body.addProperty("name", name);
                words = true;
            }
            String tag = CrewRules.tagOf(mTag.getText().toString());
            if (!tag.equals(crew.tag)) {
                body.addProperty("tag", tag);
                words = true;
            }
        }
        // The emblem is compared in every case, so one that buildEmblems swapped for the first
        // offered emblem counts as a change.
        if (!mEmblem.equals(crew.emblem)) body.addProperty("emblem", mEmblem);
        if (mLook) {
            if (!mColor.equals(crew.color)) body.addProperty("color", mColor);
            if (!mFrame.equals(crew.frame)) body.addProperty("frame", mFrame);
            // The motto is compared only while shown, with a null stored motto treated as empty.
            // Clearing an existing motto sends an empty string here, while create omits an empty
            // motto.
            if (mMotto.isShown()) {
                String motto = CrewRules.clean(mMotto.getText().toString());
                if (!motto.equals(crew.motto == null ? "" : crew.motto)) {
                    body.addProperty("motto", motto);
                    words = true;
                }
            }
        }
        // With nothing changed, the screen closes without making any request.
        if (body.size() == 0) {
            SocialUi.leave(this);
            return;
        }

        mBusy = true;
        button.setEnabled(false);
        FragmentActivity activity = requireActivity();
        // Along with the id and body, words tells editCrew whether any of name, tag or motto
        // changed.
        SocialService.get(activity).editCrew(crew.id, body, words,
                new SocialService.Result<JsonObject>() {
                    @Override
                    public void ok(@NonNull JsonObject value) {
                        mBusy = false;
                        Haptics.confirm(button);
                        SocialUi.toast(activity, activity.getString(R.string.projects_parity_crew_saved));
                        // The screen is left only if the fragment is still attached when the reply
                        // arrives; the toast uses the activity and shows either way.
                        if (isAdded()) SocialUi.leave(CrewCreateFragment.this);
                    }

                    @Override
                    public void failed(@NonNull SocialProblem problem) {
                        mBusy = false;
                        button.setEnabled(true);
                        // The form is gone; a toast is the only place left to
                        // say so.
                        if (!isAdded()) {
                            SocialUi.toastProblem(activity, problem, null);
                            return;
                        }
                        // While still attached, the same field routing as create applies, lighting
                        // the error on the field the server rejected.
                        switch (problem.kind) {
                            case CREW_NAME:
                            case CREW_NAME_REJECTED:
                                show(mNameError, mName, problem.kind == SocialProblem.Kind.CREW_NAME
                                        ? R.string.projects_social_error_crew_name
                                        : R.string.projects_social_error_crew_name_rejected);
                                Haptics.reject(button);
                                break;
                            case CREW_TAG:
                                show(mTagError, mTag, R.string.projects_social_error_crew_tag);
                                Haptics.reject(button);
                                break;
                            case CREW_MOTTO:
                            case CREW_MOTTO_REJECTED:
                                show(mMottoError, mMotto, problem.kind == SocialProblem.Kind.CREW_MOTTO
                                        ? R.string.projects_social_error_crew_motto
                                        : R.string.projects_social_error_crew_motto_rejected);
                                Haptics.reject(button);
                                break;
                            default:
                                SocialUi.toastProblem(activity, problem, button);
                        }
                    }
                });
    }

    /** The side of the tile pickers: phone width split six ways, between 44dp and 56dp. */
    private int cellSize() {
        // Screen width minus 32dp, split into six and clamped to the 44dp to 56dp range. For
        // example, at density 2.75 and 1080px wide: 1080 minus 88 is 992, divided by 6 is 165,
        // capped at 154 (56dp). At density 2 and 720px: 656 divided by 6 is 109, which lies
        // between 88 and 112, so it is kept.
        float density = getResources().getDisplayMetrics().density;
        int screen = getResources().getDisplayMetrics().widthPixels - Math.round(32 * density);
        return Math.max(Math.round(44 * density), Math.min(Math.round(56 * density), screen / 6));
    }

    private void buildEmblems() {
        // The container is cleared first so a rebuild does not add duplicate tiles.
        mEmblems.removeAllViews();
        List<String> emblems = CrewLook.emblemsFor(mLook);
        // Fall back to the first emblem when the current one is not offered.
        if (!emblems.contains(mEmblem)) mEmblem = emblems.get(0);
        int cell = cellSize();
        for (String emblem : emblems) {
            FrameLayout tile = new FrameLayout(requireContext());
            tile.setClickable(true);
            tile.setFocusable(true);
            // The label is looked up by resource name; when no resource matches, the identifier is
            // 0 and the raw emblem id becomes the content description.
            int name = getResources().getIdentifier("projects_crew_emblem_" + emblem,
                    "string", requireContext().getPackageName());
            tile.setContentDescription(name == 0 ? emblem : getString(name));
            tile.setBackgroundResource(R.drawable.projects_row_ripple);
            // Inner padding is 12% of the cell, so a 154px cell gets 18px on each side.
            int pad = Math.round(cell * 0.12f);
            tile.setPadding(pad, pad, pad, pad);
            // The view tag carries the emblem id that refreshEmblems reads back to decide which
            // tile is selected.
            tile.setTag(emblem);
            tile.setOnClickListener(v -> {
                mEmblem = emblem;
                Haptics.perform(v, HapticMap.Kind.TOGGLE_ON);
                refreshEmblems();
                preview();
            });
            Press.attach(tile, Press.Style.ICON);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            mEmblems.addView(tile, params);
        }
        // Draws each tile's contents for the first time; until this call the tiles are empty
        // frames.
        refreshEmblems();
    }

    /** The picked mark is drawn as the mark, in the chosen color; the rest are icons. */
    private void refreshEmblems() {
        // Each tile's content is rebuilt on every call: the selected emblem becomes a full
        // CrewMarkView in the current color and frame, the others flat gold icons. That is why
        // color and frame taps also call this.
        Context context = requireContext();
        for (int i = 0; i < mEmblems.getChildCount(); i++) {
            FrameLayout tile = (FrameLayout) mEmblems.getChildAt(i);
            String emblem = (String) tile.getTag();
            tile.removeAllViews();
            boolean selected = emblem.equals(mEmblem);
            tile.setSelected(selected);
            if (selected) {
                CrewMarkView shown = new CrewMarkView(context);
                shown.setLook(emblem, mColor, mFrame);
                tile.addView(shown, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                ImageView icon = new ImageView(context);
                Drawable drawable = CrewMarkView.emblemDrawable(context, emblem);
                // A null drawable is left untinted and simply set on the icon.
                if (drawable != null) {
                    drawable.setTint(ContextCompat.getColor(context, R.color.projects_gold_300));
                }
                icon.setImageDrawable(drawable);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Icon padding is 16% of the tile's layout width, or 8px if the tile has no layout
                // params yet.
                int pad = Math.round(tile.getLayoutParams() == null
                        ? 8f : tile.getLayoutParams().width * 0.16f);
                icon.setPadding(pad, pad, pad, pad);
                GradientDrawable tilePaint = new GradientDrawable();
                // 8dp rounded obsidian backing behind each unselected icon.
                tilePaint.setCornerRadius(8 * getResources().getDisplayMetrics().density);
                tilePaint.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_800));
                icon.setBackground(tilePaint);
                tile.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void buildColors() {
        mColors.removeAllViews();
        int cell = cellSize();
        for (String color : CrewLook.COLORS) {
            // One Swatch per CrewLook color; its content description uses colorName, so unknown
            // ids are read out as gold.
            Swatch swatch = new Swatch(requireContext(), color);
            swatch.setContentDescription(getString(colorName(color)));
            // A tap selects only the swatch that was tapped, by comparing each view's identity,
            // then redraws the emblem tiles and frame tiles because both draw in the chosen color.
            swatch.setOnClickListener(v -> {
                mColor = color;
                Haptics.perform(v, HapticMap.Kind.TOGGLE_ON);
                for (int i = 0; i < mColors.getChildCount(); i++) {
                    mColors.getChildAt(i).setSelected(mColors.getChildAt(i) == v);
                }
                refreshEmblems();
                refreshFrames();
                preview();
            });
            // The current color, default or stored, starts selected.
            swatch.setSelected(color.equals(mColor));
            Press.attach(swatch, Press.Style.ICON);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            mColors.addView(swatch, params);
        }
    }

    private void buildFrames() {
        mFrames.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (String frame : CrewLook.FRAMES) {
            // Each frame tile stacks a 44dp mark above its name; refreshFrames relies on the mark
            // being child 0 and the label child 1.
            LinearLayout tile = new LinearLayout(requireContext());
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(0, Math.round(6 * density), 0, Math.round(6 * density));
            tile.setBackgroundResource(R.drawable.projects_row_ripple);
            tile.setClickable(true);
            tile.setFocusable(true);
            tile.setTag(frame);

            CrewMarkView mark = new CrewMarkView(requireContext());
            tile.addView(mark, new LinearLayout.LayoutParams(Math.round(44 * density), Math.round(44 * density)));

            TextView label = new TextView(requireContext());
            label.setText(frameName(frame));
            label.setTextSize(12f);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, Math.round(4 * density), 0, 0);
            tile.addView(label);

            // A frame tap redraws the frame tiles first, then the selected emblem tile, which
            // draws the frame too, and finally the preview.
            tile.setOnClickListener(v -> {
                mFrame = frame;
                Haptics.perform(v, HapticMap.Kind.TOGGLE_ON);
                refreshFrames();
                refreshEmblems();
                preview();
            });
            Press.attach(tile, Press.Style.CARD);
            // Width 0 with weight 1 splits the row evenly among all frames.
            mFrames.addView(tile, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Gives each frame mark its look and sets the label colors for the first time.
        refreshFrames();
    }

    /**
     * Every frame mark shows the current emblem, so emblem changes alter these tiles as well; only
     * the selected frame also shows the chosen color.
     */
    private void refreshFrames() {
        Context context = requireContext();
        for (int i = 0; i < mFrames.getChildCount(); i++) {
            LinearLayout tile = (LinearLayout) mFrames.getChildAt(i);
            String frame = (String) tile.getTag();
            boolean selected = frame.equals(mFrame);
            CrewMarkView mark = (CrewMarkView) tile.getChildAt(0);
            // The selected tile wears the chosen color; the rest stay obsidian.
            mark.setLook(mEmblem, selected ? mColor : "obsidian", frame);
            TextView label = (TextView) tile.getChildAt(1);
            label.setTextColor(ContextCompat.getColor(context,
                    selected ? R.color.projects_bone_100 : R.color.projects_ash_400));
            tile.setSelected(selected);
        }
    }

    /**
     * A color swatch: a filled circle with its edge ring, and an outer ring
     * when selected.
     */
    static final class Swatch extends View {

        /**
         * Fill and edge shades are resolved once from the color id, in the constructor.
         */
        private final CrewLook.Colors mColors;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Swatch(@NonNull Context context, @NonNull String color) {
            super(context);
            mColors = CrewLook.colors(color);
            setClickable(true);
            setFocusable(true);
            setBackgroundResource(R.drawable.projects_icon_button_ripple);
        }

        /**
         * Redraws on each selection change, because onDraw draws the outer ring from isSelected.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            // The radius leaves an 8dp margin so the selection ring fits inside the view. In a
            // 48dp cell the fill radius is 16dp, and the ring at 20dp with a 2dp stroke reaches
            // 21dp, inside the 24dp half-width.
            float radius = Math.min(getWidth(), getHeight()) / 2f - 8 * density;

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColors.fill);
            canvas.drawCircle(x, y, radius, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * density);
            // The ring is the color's edge shade.
            mPaint.setColor(mColors.edge);
            // The 2dp stroke is centred 1dp inside the radius, so it covers exactly the outer 2dp
            // of the fill.
            canvas.drawCircle(x, y, radius - density, mPaint);

            if (isSelected()) {
                // A light ring a few dp outside marks the chosen color.
                mPaint.setColor(ContextCompat.getColor(getContext(), R.color.projects_bone_100));
                canvas.drawCircle(x, y, radius + 4 * density, mPaint);
            }
        }
    }

    @StringRes
    static int colorName(@NonNull String color) {
        switch (color) {
            case "crimson":
                return R.string.projects_crew_color_crimson;
            case "rose":
                return R.string.projects_crew_color_rose;
            case "copper":
                return R.string.projects_crew_color_copper;
            case "green":
                return R.string.projects_crew_color_green;
            case "teal":
                return R.string.projects_crew_color_teal;
            case "blue":
                return R.string.projects_crew_color_blue;
            case "navy":
                return R.string.projects_crew_color_navy;
            case "purple":
                return R.string.projects_crew_color_purple;
            case "ivory":
                return R.string.projects_crew_color_ivory;
            case "silver":
                return R.string.projects_crew_color_silver;
            case "obsidian":
                return R.string.projects_crew_color_obsidian;
            default:
                return R.string.projects_crew_color_gold;
        }
    }

    @StringRes
    static int frameName(@NonNull String frame) {
        switch (frame) {
            case "shield":
                return R.string.projects_crew_frame_shield;
            case "banner":
                return R.string.projects_crew_frame_banner;
            case "hex":
                return R.string.projects_crew_frame_hex;
            default:
                return R.string.projects_crew_frame_cut;
        }
    }
}
