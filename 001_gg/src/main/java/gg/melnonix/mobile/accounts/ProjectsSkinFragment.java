/*
 * Shows and changes a local account's Minecraft link and skin through SocialApi requests. Each
 * request goes through call, which runs on the shared executor and posts its answer to the main
 * thread, where it replaces mState and bind redraws every view from that state. While the fragment
 * is resumed, frames from ProjectsSkinHub are merged into mState in the same way. A null mState
 * makes both areas read "checking", with their forms hidden. Skin changes are JSON sources of kind
 * "default", "premium" or "png" sent through setSkin.
 */
package gg.melnonix.mobile.accounts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.social.SocialApi;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;

import java.io.IOException;
import java.io.InputStream;

import net.telvira.pojavlaunch.PojavApplication;

/**
 * The skin and Minecraft-identity page of a local account: link the account to a Minecraft
 * identity with the code the game shows, and set the skin from a premium name or a PNG. The state
 * is the server's ({@link ProjectsSkinState}); frames from the social hub update it live.
 */
public class ProjectsSkinFragment extends Fragment implements ProjectsSkinHub.Listener {
    public static final String TAG = "ProjectsSkinFragment";
    /**
     * Main-thread handler; background answers and hub frames reach the views only through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String mAccount;
    /**
     * The last state from the server; null until the first answer, and written only on the main
     * thread.
     */
    private ProjectsSkinState.State mState;
    private TextView mStatus;
    private TextView mLinkText;
    private View mLinkForm;
    private EditText mPin;
    private Button mUnlink;
    private View mSkinForm;
    private TextView mSkinText;
    private EditText mPremium;
    private ActivityResultLauncher<String> mPickPng;

    public ProjectsSkinFragment() {
        super(R.layout.fragment_projects_skin);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity result launchers must be registered before the fragment starts, hence onCreate
        // and not onViewCreated.
        mPickPng = registerForActivityResult(new ActivityResultContracts.GetContent(), this::upload);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without arguments mAccount stays null and the account line shows empty text.
        mAccount = getArguments() == null ? null : getArguments().getString("account");
        mStatus = view.findViewById(R.id.projects_skin_status);
        mLinkText = view.findViewById(R.id.projects_skin_link_text);
        mLinkForm = view.findViewById(R.id.projects_skin_link_form);
        mPin = view.findViewById(R.id.projects_skin_pin);
        mUnlink = view.findViewById(R.id.projects_skin_unlink);
        mSkinForm = view.findViewById(R.id.projects_skin_form);
        mSkinText = view.findViewById(R.id.projects_skin_text);
        mPremium = view.findViewById(R.id.projects_skin_premium);
        ((TextView) view.findViewById(R.id.projects_skin_account)).setText(mAccount);
        view.findViewById(R.id.projects_skin_link).setOnClickListener(v -> link());
        mUnlink.setOnClickListener(v -> call(SocialApi::mcUnlink));
        view.findViewById(R.id.projects_skin_use_name).setOnClickListener(v -> useName());
        view.findViewById(R.id.projects_skin_upload).setOnClickListener(v -> mPickPng.launch("image/png"));
        view.findViewById(R.id.projects_skin_default).setOnClickListener(v -> setSkin(source("default")));
        // Drawn before any answer arrives, so both areas start in their "checking" form.
        bind();
        // The first request loads the state that bind needs.
        call(SocialApi::mcState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Frames are applied only between onResume and onPause; frames arriving while paused are
        // not applied.
        ProjectsSkinHub.add(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProjectsSkinHub.remove(this);
    }

    @Override
    public void onMcFrame(JsonObject frame) {
        MAIN.post(() -> {
            // A frame needs a base state to merge into, so frames before the first answer, or
            // after the view is gone, are dropped.
            if (mState == null || getView() == null) return;
            mState = mState.withFrame(frame);
            bind();
        });
    }

    /**
     * One SocialApi request that returns the new state JSON or throws SocialProblem.
     */
    private interface Call {
        JsonObject run(SocialApi api) throws SocialProblem;
    }

    /** Runs one request off the main thread; its answer is the new state. */
    private void call(Call call) {
        SocialApi api = SocialService.exists() ? SocialService.get(requireContext()).api() : null;
        // Without a service or a session token no request is made, and the status shows signed
        // out.
        if (api == null || SocialService.get(requireContext()).sessionToken() == null) {
            mStatus.setText(R.string.projects_skin_signed_out);
            return;
        }
        mStatus.setText(R.string.projects_skin_working);
        PojavApplication.sExecutorService.execute(() -> {
            JsonObject answer = null;
            SocialProblem problem = null;
            try {
                answer = call.run(api);
            } catch (SocialProblem e) {
                problem = e;
            }
            // Copied into final locals so the main-thread lambda can read them.
            JsonObject done = answer;
            SocialProblem failed = problem;
            MAIN.post(() -> {
                // The answer is dropped if the view has been destroyed in the meantime.
                if (getView() == null) return;
                if (failed != null) {
                    // On failure mState is kept; only the status shows the refusal mapped from
                    // status, code and reason.
                    mStatus.setText(refusalText(ProjectsSkinState.refusal(failed.status, failed.code, null, failed.reason)));
                    return;
                }
                mStatus.setText(null);
                // A null answer keeps the old state but still redraws.
                if (done != null) mState = ProjectsSkinState.State.read(done);
                bind();
                // A linked state that needs a check at the current second sends mcCheck, whose
                // answer comes back through this same path; it repeats only while that condition
                // still holds.
                if (mState != null && ProjectsSkinState.needsCheck(mState, System.currentTimeMillis() / 1000)
                        && mState.link.state == ProjectsSkinState.LinkState.LINKED) {
                    call(SocialApi::mcCheck);
                }
            });
        });
    }

    private void bind() {
        boolean known = mState != null;
        // Before any state the link area is CHECKING, which falls to the default branch below.
        ProjectsSkinState.LinkArea area = known ? ProjectsSkinState.linkArea(mState, mAccount)
                : ProjectsSkinState.LinkArea.CHECKING;
        switch (area) {
            case LINKED: mLinkText.setText(getString(R.string.projects_skin_linked, mState.link.name)); break;
            case OTHER: mLinkText.setText(getString(R.string.projects_skin_linked_other, mState.link.name)); break;
            case CODE: mLinkText.setText(R.string.projects_skin_link_hint); break;
            default: mLinkText.setText(R.string.projects_skin_checking);
        }
        mLinkForm.setVisibility(area == ProjectsSkinState.LinkArea.CODE ? View.VISIBLE : View.GONE);
        // Unlink shows for both LINKED and OTHER, so the link can be removed in either case.
        mUnlink.setVisibility(area == ProjectsSkinState.LinkArea.LINKED || area == ProjectsSkinState.LinkArea.OTHER
                ? View.VISIBLE : View.GONE);
        // The hold is judged at the current epoch second.
        ProjectsSkinState.Hold hold = known ? ProjectsSkinState.hold(mState, System.currentTimeMillis() / 1000) : null;
        // The skin form needs a state with skins on and no hold.
        mSkinForm.setVisibility(known && mState.skinsOn() && hold == null ? View.VISIBLE : View.GONE);
        // Skin text priority: a hold first, then a non-default skin (by premium name, or the
        // player's own), then the default or checking text.
        if (hold != null) {
            mSkinText.setText(holdText(hold));
        } else if (known && mState.skin != null && !mState.skin.isDefault()) {
            mSkinText.setText(mState.skin.premiumName != null
                    ? getString(R.string.projects_skin_from_name, mState.skin.premiumName)
                    : getString(R.string.projects_skin_own));
        } else {
            mSkinText.setText(known ? R.string.projects_skin_default_now : R.string.projects_skin_checking);
        }
    }

    private void link() {
        String pin = ProjectsSkinState.pinDigits(mPin.getText());
        // Only a six-digit result is sent; any other length shows the invalid-pin text and makes
        // no request.
        if (pin.length() != 6) {
            mStatus.setText(R.string.projects_skin_invalid_pin);
            return;
        }
        call(api -> api.mcLink(mAccount, pin));
    }

    /** A premium name's skin: looked up with its signed textures, which the server verifies. */
    private void useName() {
        String name = mPremium.getText().toString().trim();
        // A name that fails ProjectsSkinState.premiumName is refused before any network lookup.
        if (!ProjectsSkinState.premiumName(name)) {
            mStatus.setText(R.string.projects_skin_no_account);
            return;
        }
        mStatus.setText(R.string.projects_skin_working);
        PojavApplication.sExecutorService.execute(() -> {
            // The lookup runs off the main thread; only a FOUND result sends a skin, carrying the
            // name, value and signature from the lookup.
            MojangSkinLookup.Result found = MojangSkinLookup.lookUp(name);
            MAIN.post(() -> {
                if (getView() == null) return;
                switch (found.kind) {
                    case FOUND:
                        JsonObject source = source("premium");
                        source.addProperty("name", found.name);
                        source.addProperty("value", found.value);
                        source.addProperty("signature", found.signature);
                        setSkin(source);
                        break;
                    case NO_SKIN: mStatus.setText(R.string.projects_skin_no_skin); break;
                    case NO_ACCOUNT: mStatus.setText(R.string.projects_skin_no_account); break;
                    // Any other result kind shows the unreachable text.
                    default: mStatus.setText(R.string.projects_skin_unreachable);
                }
            });
        });
    }

    /** A PNG the player picked: checked, brought to 64x64 and sent with its arm shape. */
    private void upload(Uri uri) {
        // A cancelled picker gives a null uri, and nothing happens.
        if (uri == null) return;
        Context context = requireContext();
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reading stops at SkinPng.MAX_FILE; a null stream or a read failure leaves bytes
            // null, which ends in the invalid-skin text.
            bytes = in == null ? null : AtomicFiles.readBounded(in, SkinPng.MAX_FILE);
        } catch (IOException | SecurityException e) {
            bytes = null;
        }
        // The PNG signature is checked before decoding; BitmapFactory gives null for data it can't
        // decode, handled by the same check as a bad size.
        Bitmap bitmap = bytes == null || !SkinPng.looksLikePng(bytes) ? null
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || !SkinPng.sizeFits(bitmap.getWidth(), bitmap.getHeight())) {
            mStatus.setText(R.string.projects_skin_invalid);
            return;
        }
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row by row with the bitmap width as stride, the layout SkinPng.clean
        // receives along with the width and height.
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        SkinPng.Result clean = SkinPng.clean(bitmap.getWidth(), bitmap.getHeight(), argb);
        if (!clean.ok()) {
            mStatus.setText(R.string.projects_skin_invalid);
            return;
        }
        JsonObject source = source("png");
        source.addProperty("png", Base64.encodeToString(clean.png, Base64.NO_WRAP));
        source.addProperty("sha256", clean.sha256);
        // The arm shape is judged from the cleaned pixels, not the uploaded ones.
        source.addProperty("slim", SkinPng.looksSlim(clean.argb, clean.legacy));
        setSkin(source);
    }

    private static JsonObject source(String kind) {
        JsonObject source = new JsonObject();
        source.addProperty("kind", kind);
        return source;
    }

    private void setSkin(JsonObject source) {
        // The answer to mcSkin becomes the new state, like any other call.
        call(api -> api.mcSkin(mAccount, source));
    }

    private static int holdText(ProjectsSkinState.Hold hold) {
        switch (hold) {
            case BLOCKED: return R.string.projects_skin_blocked;
            case LIMITED: return R.string.projects_skin_limited;
            case PENDING: return R.string.projects_skin_pending;
            // QUOTA and any other hold get the quota text.
            default: return R.string.projects_skin_quota;
        }
    }

    private static int refusalText(ProjectsSkinState.Refusal refusal) {
        switch (refusal) {
            case SESSION: return R.string.projects_skin_signed_out;
            case OFF: return R.string.projects_skin_off;
            case INVALID_PIN:
            // A wrong PIN and too many tries share one text, as do the two taken-identity refusals
            // below.
            case TRIES: return R.string.projects_skin_invalid_pin;
            case INVALID_SKIN: return R.string.projects_skin_invalid;
            case OTHER_ACCOUNT:
            case ALREADY_LINKED: return R.string.projects_skin_taken;
            case QUOTA: return R.string.projects_skin_quota;
            case BLOCKED: return R.string.projects_skin_blocked;
            case LIMITED:
            case RESTRICTED: return R.string.projects_skin_limited;
            case PENDING: return R.string.projects_skin_pending;
            case NOT_LINKED: return R.string.projects_skin_link_hint;
            // Any refusal not listed shows the unreachable text.
            default: return R.string.projects_skin_unreachable;
        }
    }
}
