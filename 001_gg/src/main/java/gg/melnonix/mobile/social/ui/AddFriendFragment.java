/*
 * Shows the signed-in user's friend code as text and as a QR image of its share link, with copy,
 * share and rotate actions, and lets a typed code be validated and looked up so a friend request
 * can be sent or an incoming one accepted. onViewCreated binds views and listeners; onResume
 * registers with SocialService and renders, leaving the screen if not signed in, and onPause
 * unregisters, so onSocialChanged re-renders only between those two. A lookup runs find, then the
 * service lookup, then showResult, which picks the action button's label and handler from the
 * response's relation field; send and accept then update the result line. mBusy blocks overlapping
 * lookups, and mQrFor remembers the encoded code so render rebuilds the bitmap only when it
 * changes.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.SocialCodes;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

/**
 * Adding someone.
 * <br><br>
 * Shows the own friend code with its QR, lets it be copied, shared or rotated, and looks up a
 * typed code to send a friend request or accept an incoming one.
 */
public class AddFriendFragment extends Fragment implements SocialService.Listener {

    public static final String TAG = "ProjectsAddFriendFragment";

    /** Optional prefilled code. */
    public static final String ARG_CODE = "code";

    private TextView mMyCode;
    private ImageView mQr;
    private EditText mCode;
    private TextView mMessage;
    private View mResult;
    private AvatarView mResultAvatar;
    private TextView mResultName;
    private TextView mResultLine;
    private Button mSend;
    private Button mFind;

    /**
     * Starts null, so the first render always builds a QR; render compares it with the current
     * code and sets it before encoding.
     */
    private String mQrFor; // the code the qr currently encodes

    /** Code whose lookup result is on screen. */
    private String mLookedUp;

    /** Lookup in flight. */
    private boolean mBusy;

    /**
     * Passing the layout id lets Fragment inflate the view itself, so view lookups happen in
     * onViewCreated.
     */
    public AddFriendFragment() {
        super(R.layout.fragment_projects_social_add);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        mMyCode = view.findViewById(R.id.projects_add_my_code);
        mQr = view.findViewById(R.id.projects_add_qr);
        mCode = view.findViewById(R.id.projects_add_code);
        mMessage = view.findViewById(R.id.projects_add_message);
        mResult = view.findViewById(R.id.projects_add_result);
        mResultAvatar = view.findViewById(R.id.projects_add_result_avatar);
        mResultName = view.findViewById(R.id.projects_add_result_name);
        mResultLine = view.findViewById(R.id.projects_add_result_line);
        mSend = view.findViewById(R.id.projects_add_send);
        mFind = view.findViewById(R.id.projects_add_find);

        Button copy = view.findViewById(R.id.projects_add_copy);
        Button share = view.findViewById(R.id.projects_add_share);
        View rotate = view.findViewById(R.id.projects_add_rotate);

        Context ctx = view.getContext();
        copy.setBackground(ChamferDrawable.outlined(ctx));
        share.setBackground(ChamferDrawable.outlined(ctx));
        mSend.setBackground(ChamferDrawable.outlined(ctx));
        // Only copy and share get their start icon tinted and resized; mSend gets the outlined
        // background but keeps its icon as is.
        tint(copy);
        tint(share);
        Press.attach(copy, Press.Style.BUTTON);
        Press.attach(share, Press.Style.BUTTON);
        Press.attach(rotate, Press.Style.BUTTON);
        Press.attach(mSend, Press.Style.BUTTON);
        Press.attach(mFind, Press.Style.BUTTON);

        // avatar surface colour
        mResultAvatar.setSurfaceColor(ContextCompat.getColor(ctx, R.color.projects_obsidian_800));

        copy.setOnClickListener(v -> {
            // The profile is read at click time; with no profile loaded yet the click does
            // nothing.
            SocialModel.Me me = SocialService.get(requireContext()).state().me();
            if (me == null) return;
            SocialUi.copy(requireContext(), getString(R.string.projects_social_your_code), me.friendCode);
            Haptics.confirm(v);
            SocialUi.toast(requireContext(), getString(R.string.projects_social_copied));
        });
        share.setOnClickListener(v -> {
            SocialService core = SocialService.get(requireContext());
            SocialModel.Me me = core.state().me();
            if (me == null) return;
            // When no share link can be built (null), the bare friend code is shared instead.
            String link = SocialCodes.friendShareLink(core.serviceBase(), me.friendCode);
            SocialUi.share(requireActivity(), getString(R.string.projects_social_share_text,
                    link == null ? me.friendCode : link));
        });
        // rotate is passed as the confirm action, so the code changes only after the dialog is
        // confirmed.
        rotate.setOnClickListener(v -> SocialUi.confirm(requireActivity(),
                getString(R.string.projects_social_rotate),
                getString(R.string.projects_social_rotate_ask),
                getString(R.string.projects_social_rotate), this::rotate));

        mFind.setOnClickListener(v -> find());
        mCode.setOnEditorActionListener((tv, action, event) -> {
            // Fires on the keyboard's search action or on a hardware Enter release; matching only
            // ACTION_UP keeps one key press from running find twice, and returning go consumes
            // only those events.
            boolean go = action == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP);
            if (go) find();
            return go;
        });

        // prefilled code from the arguments
        String arg = getArguments() == null ? null : getArguments().getString(ARG_CODE);
        // Only on first creation: after recreation saved is non-null and the EditText restores its
        // own text, so the prefill and auto-lookup are not repeated.
        if (arg != null && saved == null) {
            mCode.setText(arg);
            // post runs find on a later main-thread turn, after view setup has finished.
            view.post(this::find);
        }
    }

    /** Tint the leading compound icon and size it to 18dp. */
    private static void tint(Button button) {
        // Index 0 of the relative compound drawables is the start icon; buttons without one are
        // left unchanged.
        Drawable icon = button.getCompoundDrawablesRelative()[0];
        if (icon == null) return;
        // mutate gives this button its own drawable state so the tint does not spread to other
        // users of the same icon resource.
        icon = icon.mutate();
        icon.setTint(ContextCompat.getColor(button.getContext(), R.color.projects_bone_100));
        // 18dp in pixels, e.g. density 2.75 gives 49.5, rounded to 50 for both bounds.
        float px = 18f * button.getResources().getDisplayMetrics().density;
        icon.setBounds(0, 0, Math.round(px), Math.round(px));
        button.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /** Fade and slide on enter and exit, when motion is enabled. */
    @Nullable
    @Override
    public android.animation.Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        View root = getView();
        // Returning null falls back to the default transition, so nothing animates when motion is
        // off or there is no view.
        if (root == null || !gg.melnonix.mobile.mods.Motion.enabled(root.getContext())) return null;
        // Entering slides up from 28dp below; exiting moves down 60% of that, e.g. density 3 gives
        // 84px in and 50.4px out.
        float drop = 28f * root.getResources().getDisplayMetrics().density;
        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        if (enter) {
            set.playTogether(
                    android.animation.ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f),
                    android.animation.ObjectAnimator.ofFloat(root, View.TRANSLATION_Y, drop, 0f));
            set.setDuration(280L);
            set.setInterpolator(gg.melnonix.mobile.mods.Motion.EASE_OUT);
        } else {
            set.playTogether(
                    android.animation.ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0f),
                    android.animation.ObjectAnimator.ofFloat(root, View.TRANSLATION_Y, 0f, drop * 0.6f));
            set.setDuration(190L);
            set.setInterpolator(gg.melnonix.mobile.mods.Motion.EASE_IN);
        }
        return set;
    }

    @Override
    public void onResume() {
        super.onResume();
        SocialService core = SocialService.get(requireContext());
        // The listener is added before the signed-in check, so the removal in onPause pairs with
        // it on both paths.
        core.addListener(this);
        if (!core.signedIn()) {
            SocialUi.leave(this);
            return;
        }
        render();
    }

    @Override
    public void onPause() {
        super.onPause();
        SocialService.get(requireContext()).removeListener(this);
    }

    @Override
    public void onSocialChanged() {
        render();
    }

    /** Render own code + qr. Idempotent, qr regenerates only when the code changed. */
    private void render() {
        // Service callbacks can arrive before the view exists or after detach, so rendering is
        // skipped then.
        if (!isAdded() || getView() == null) return;
        SocialModel.Me me = SocialService.get(requireContext()).state().me();
        // With no profile the code is empty; the text is cleared and the QR is rebuilt for ""
        // once.
        String code = me == null ? "" : me.friendCode;
        mMyCode.setText(code);
        // Same code as the last render means the QR bitmap is still current; e.g. after a rotate
        // the new code differs and forces a rebuild.
        if (code.equals(mQrFor)) return;
        mQrFor = code;

        // the QR carries the share link
        SocialService core = SocialService.get(requireContext());
        String link = SocialCodes.friendShareLink(core.serviceBase(), code);
        // Target size is 168dp, e.g. 504px at density 3; qr may return somewhat less because it
        // scales by whole factors.
        int px = Math.round(168f * getResources().getDisplayMetrics().density);
        // A null link or a failed encoding both leave the QR image empty.
        mQr.setImageBitmap(link == null ? null : qr(link, px));
    }

    /**
     * Render text as qr bitmap, scaled by a whole factor to at most about px.
     * Null if encoding fails.
     */
    @Nullable
    static Bitmap qr(String text, int px) {
        try {
            java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.EnumMap<>(
                    com.google.zxing.EncodeHintType.class);
            // A one-module quiet zone around the symbol instead of the library's default.
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 1);
            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION,
                    com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
            // Width and height 0 ask for the matrix at its natural size, one cell per module
            // including the margin.
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0, hints);
            int w = matrix.getWidth();
            // Whole-number scale keeps every module the same pixel size, e.g. a 27-module matrix
            // at 504px gives scale 18 and a 486px bitmap; if px is below the module count the
            // scale stays 1 and the bitmap exceeds px.
            int scale = Math.max(1, px / w);
            int ink = 0xFF121016;
            int paper = 0xFFFBF6EC;
            int[] modules = new int[w * w];
            for (int y = 0; y < w; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major ARGB array: index y * w + x holds the dark colour for set modules
                    // and the light one otherwise.
                    modules[y * w + x] = matrix.get(x, y) ? ink : paper;
                }
            }
            Bitmap grid = Bitmap.createBitmap(modules, w, w, Bitmap.Config.ARGB_8888);
            // Filtering off keeps module edges hard so scanners see crisp squares.
            Bitmap out = Bitmap.createScaledBitmap(grid, w * scale, w * scale, false);
            // With scale 1 createScaledBitmap can return the same bitmap, so the grid is recycled
            // only when a separate copy was made.
            if (out != grid) grid.recycle();
            return out;
        } catch (com.google.zxing.WriterException | RuntimeException e) {
            return null;
        }
    }

    private void rotate() {
        // The activity is captured once so the callbacks never call requireActivity, which throws
        // once the fragment is detached.
        FragmentActivity a = requireActivity();
        SocialService.get(a).rotateCode(new SocialService.Result<String>() {
            @Override
            public void ok(String v) {
                SocialUi.toast(a, a.getString(R.string.projects_social_rotated));
            }

            @Override
            public void failed(SocialProblem p) {
                SocialUi.toastProblem(a, p, null);
            }
        });
    }

    private void showMessage(@Nullable String text) {
        mMessage.setText(text);
        mMessage.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // The input's activated state marks it while an error message shows and is cleared with
        // null.
        mCode.setActivated(text != null);
    }

    /** Validate the typed code and look it up. */
    private void find() {
        // A lookup already in flight or a detached fragment makes extra taps and Enter presses
        // no-ops.
        if (mBusy || !isAdded()) return;
        // friendCodeIn returns the normalised code found in the typed text, or null when none is
        // valid.
        String code = SocialCodes.friendCodeIn(mCode.getText().toString());
        // The previous result is hidden before validation, so an invalid entry never leaves a
        // stale card visible.
        mResult.setVisibility(View.GONE);
        if (code == null) {
            showMessage(getString(R.string.projects_social_invalid_code));
            Haptics.reject(mFind);
            return;
        }
        showMessage(null);
        // The normalised form replaces the typed text, with the caret moved to its end.
        mCode.setText(code);
        mCode.setSelection(code.length());
        hideKeyboard();

        mBusy = true;
        mFind.setEnabled(false);
        FragmentActivity a = requireActivity();
        SocialService.get(a).lookup(code, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject resp) {
                // mBusy is cleared before the isAdded check so the flag resets even if the
                // fragment was detached meanwhile.
                mBusy = false;
                if (!isAdded()) return;
                mFind.setEnabled(true);
                // code is the value captured for this request, not whatever is typed now.
                showResult(code, resp);
            }

            @Override
            public void failed(SocialProblem p) {
                mBusy = false;
                if (!isAdded()) return;
                mFind.setEnabled(true);
                Haptics.reject(mFind);
                showMessage(SocialUi.problemText(a, p));
            }
        });
    }

    private void showResult(String code, JsonObject resp) {
        SocialModel.Profile u = SocialModel.Profile.read(Json.obj(resp, "user"));
        // A response without a readable user shows the no-one message and leaves the result card
        // hidden.
        if (u == null) {
            showMessage(getString(R.string.projects_social_error_no_one));
            return;
        }
        mLookedUp = code;
        // A missing relation is read as "none", which offers the send button.
        String relation = Json.str(resp, "relation", "none");

        mResultAvatar.setProfile(u);
        mResultName.setText(u.name());
        // The button is reset hidden and enabled on every result so state from an earlier lookup
        // does not carry over; only the incoming and none/default branches show it again.
        mSend.setVisibility(View.GONE);
        mSend.setEnabled(true);

        String line;
        switch (relation) {
            case "self": {
                line = getString(R.string.projects_social_rel_self);
                break;
            }
            case "friend": {
                line = getString(R.string.projects_social_rel_friend);
                break;
            }
            case "outgoing": {
                line = getString(R.string.projects_social_rel_outgoing);
                break;
            }
            case "incoming": {
                line = getString(R.string.projects_social_wants_to_add);
                mSend.setVisibility(View.VISIBLE);
                mSend.setText(R.string.projects_social_accept);
                mSend.setOnClickListener(v -> accept(u));
                break;
            }
            case "blocked": {
                line = getString(R.string.projects_social_rel_blocked);
                break;
            }
            // Any relation value not listed above is treated like "none" and offers a request.
            case "none":
            default: {
                // With no handle the line is empty and gets hidden below.
                line = SocialUi.handle(u) == null ? "" : SocialUi.handle(u);
                mSend.setVisibility(View.VISIBLE);
                mSend.setText(R.string.projects_social_send);
                mSend.setOnClickListener(v -> send(code));
                break;
            }
        }
        mResultLine.setText(line);
        mResultLine.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
        mResult.setVisibility(View.VISIBLE);
        gg.melnonix.mobile.ui.CardMotion.fadeIn(mResult);
    }

    private void send(String code) {
        FragmentActivity a = requireActivity();
        // Disabled to block repeat taps while sending; failure re-enables it and success hides it.
        mSend.setEnabled(false);
        SocialService.get(a).sendRequest(code, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject resp) {
                if (!isAdded()) return;

                Haptics.confirm(mSend);

                // A status of "friends" means the request made the two friends at once, so that
                // text replaces the sent confirmation.
                boolean friends = "friends".equals(Json.str(resp, "status"));
                mResultLine.setText(friends ? R.string.projects_social_now_friends
                        : R.string.projects_social_sent_ok);
                mResultLine.setVisibility(View.VISIBLE);
                mSend.setVisibility(View.GONE);
            }

            @Override
            public void failed(SocialProblem p) {
                if (!isAdded()) return;
                mSend.setEnabled(true);
                SocialUi.toastProblem(a, p, mSend);
            }
        });
    }

    private void accept(SocialModel.Profile u) {
        FragmentActivity a = requireActivity();
        mSend.setEnabled(false);
        // Accepting goes by the looked-up profile's id rather than by the friend code.
        SocialService.get(a).accept(u.id, new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject resp) {
                if (!isAdded()) return;
                Haptics.confirm(mSend);
                mResultLine.setText(R.string.projects_social_now_friends);
                mSend.setVisibility(View.GONE);
            }

            @Override
            public void failed(SocialProblem p) {
                if (!isAdded()) return;
                mSend.setEnabled(true);
                SocialUi.toastProblem(a, p, mSend);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system service can be null, so hiding the keyboard is skipped then.
        if (imm != null) imm.hideSoftInputFromWindow(mCode.getWindowToken(), 0);
    }
}
