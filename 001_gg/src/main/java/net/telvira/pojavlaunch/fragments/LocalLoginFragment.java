/*
 * Lets the user type an offline account name, checks it on every edit with OfflineAccounts.check
 * against the saved profile list, and either adds it as a new account or switches to a matching
 * existing one. render() is the one place that runs the check and updates the field's activated
 * state, the button label and the message line. submit() sets mSubmitted before calling render(),
 * and every text change clears it again. A valid submit returns to the main menu and then posts
 * the chosen name through ExtraCore under "mojang_login_todo".
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.accounts.OfflineAccounts;
import gg.melnonix.mobile.ui.Haptics;

import java.util.List;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;

public class LocalLoginFragment extends Fragment {

    public static final String TAG = "LOCAL_LOGIN_FRAGMENT";

    private EditText mUsernameEditText;
    private TextView mMessageView;
    private Button mLoginButton;
    /**
     * Loaded once per view in onViewCreated, so profiles added while this view is alive are not
     * seen by the check.
     */
    private List<String> mAccounts;
    /**
     * True from a submit until the next text change, and passed to OfflineAccounts.check on every
     * render.
     */
    private boolean mSubmitted;

    public LocalLoginFragment(){
        super(R.layout.fragment_local_login);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mAccounts = PojavProfile.getAllProfilesList();
        mUsernameEditText = view.findViewById(R.id.login_edit_email);
        mMessageView = view.findViewById(R.id.login_message);
        mLoginButton = view.findViewById(R.id.login_button);
        // Without a movement method, the ClickableSpan that appendSuggestion adds would not
        // receive taps.
        mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        mUsernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, including one made by tapping the suggestion, drops back to the
                // not-submitted state and re-checks right away.
                mSubmitted = false;
                render();
            }
        });
        mUsernameEditText.setOnEditorActionListener((__, actionId, event) -> {
            // A null event comes from a soft keyboard action, and only Done submits.
            if(event == null){
                if(actionId != EditorInfo.IME_ACTION_DONE) return false;
                submit();
                return true;
            }
            int action = event.getKeyCode();
            // Enter is consumed on both down and up so nothing else acts on it, but submit runs
            // only on ACTION_UP, so one press submits once.
            if(action != KeyEvent.KEYCODE_ENTER && action != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            if(event.getAction() == KeyEvent.ACTION_UP) submit();
            return true;
        });
        mLoginButton.setOnClickListener(__ -> submit());

        // Sets the button and message for whatever text the field already holds before the first
        // edit.
        render();
        // The field is auto-focused only on a fresh creation, not when the view is recreated from
        // saved state.
        if(savedInstanceState == null) focusWhenShown(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    // Waits until the field is actually visible before focusing it and showing the keyboard
    private void focusWhenShown(View root) {
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // A root alpha below 1 counts as not yet shown, so focus waits until the view is
                // fully opaque unless the field already has focus.
                if(mUsernameEditText.hasFocus() || (mUsernameEditText.isShown() && root.getAlpha() >= 1f)) {
                    // Removing the listener here makes this run once, and returning true in both
                    // branches never blocks a frame from drawing.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The keyboard is shown only if focus actually moved here now, not if the
                    // field was already focused or refused focus.
                    if(!mUsernameEditText.hasFocus() && mUsernameEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) mUsernameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null) imm.showSoftInput(mUsernameEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    return true;
                }
                return true;
            }
        });
    }

    private void submit(){
        mSubmitted = true;
        OfflineAccounts.Check check = render();
        // On a problem the error message that render() just set stays on screen and nothing is
        // posted.
        if(check.problem != null) return;

        hideKeyboard();
        // Back on the main menu first, so its chip on screen takes the account.
        FragmentActivity activity = requireActivity();
        Tools.backToMainMenu(activity);
        // Runs the queued navigation now, so the main menu is in place before the value below is
        // set.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The stored name is preferred when the check matched an existing account; otherwise the
        // checked name is used, and the second element is always empty.
        ExtraCore.setValue("mojang_login_todo", new String[]{check.existing != null ? check.existing : check.name, ""});
    }

    @NonNull
    private OfflineAccounts.Check render() {
        OfflineAccounts.Check check = OfflineAccounts.check(mUsernameEditText.getText().toString(), mAccounts, mSubmitted);
        Context context = requireContext();
        boolean invalid = check.problem != null;
        mUsernameEditText.setActivated(invalid);
        // "Switch" appears only for a valid name that matches an existing account; an invalid or
        // new name shows "add".
        mLoginButton.setText(invalid || check.existing == null ? R.string.projects_offline_add : R.string.projects_offline_switch);

        if(invalid) {
            SpannableStringBuilder message = new SpannableStringBuilder(context.getString(problemText(check.problem)));
            if(check.suggestion != null){
                message.append(' ');
                appendSuggestion(context, message, check.suggestion);
            }
            mMessageView.setTextColor(ContextCompat.getColor(context, R.color.projects_flare_400));
            mMessageView.setText(message);
            return check;
        }
        if(check.existing != null){
            mMessageView.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
            mMessageView.setText(R.string.projects_offline_exists);
            return check;
        }
        // A valid new name shows no message.
        mMessageView.setText(null);
        return check;
    }

    @StringRes
    private static int problemText(OfflineAccounts.Problem problem){
        return switch (problem) {
            case EMPTY -> R.string.projects_offline_name_empty;
            case TOO_SHORT -> R.string.projects_offline_name_too_short;
            case TOO_LONG -> R.string.projects_offline_name_too_long;
            case TURKISH -> R.string.projects_offline_name_turkish;
            case SPACES -> R.string.projects_offline_name_spaces;
            // Any problem not listed above, including values added later, falls back to the
            // generic characters message.
            default -> R.string.projects_offline_name_characters;
        };
    }

    private void appendSuggestion(Context context, SpannableStringBuilder message, String suggestion){
        int start = message.length();
        // Spaces become non-breaking spaces so the clickable phrase is never split across two
        // lines.
        message.append(context.getString(R.string.projects_offline_use_suggestion, suggestion).replace(' ', '\u00A0'));
        int end = message.length();
        int gold = ContextCompat.getColor(context, R.color.projects_gold_300);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Haptics.press(widget);
                // setText fires afterTextChanged, which clears mSubmitted and re-renders with the
                // suggested name.
                mUsernameEditText.setText(suggestion);
                // Puts the cursor at the end of the inserted suggestion.
                mUsernameEditText.setSelection(suggestion.length());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                paint.setColor(gold);
                paint.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface face = ResourcesCompat.getFont(context, R.font.figtree_semibold);
        // If the font cannot be loaded, the link keeps the message's default typeface.
        if(face != null) message.setSpan(new FontSpan(face), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void hideKeyboard(){
        // Guards a pause that comes before onViewCreated has set the field.
        if(mUsernameEditText == null) return;
        InputMethodManager imm = (InputMethodManager) mUsernameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(), 0);
    }

    /**
     * Sets the typeface both when measuring and when drawing, so the laid-out width matches the
     * glyphs that are drawn.
     */
    private static final class FontSpan extends MetricAffectingSpan {
        private final Typeface mTypeface;

        FontSpan(Typeface typeface){
            mTypeface = typeface;
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            paint.setTypeface(mTypeface);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint paint) {
            paint.setTypeface(mTypeface);
        }
    }
}
