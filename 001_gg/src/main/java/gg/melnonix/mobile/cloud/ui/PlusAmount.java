package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;

import androidx.annotation.Nullable;

import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.cloud.TrGrammar;

/**
 * A Plus money field: a text input whose parsed amount, below 10^12, is
 * spelled out in words as a caption under the input, recomputed on every
 * change. The watcher never writes back into the field, so typing never
 * loses the caret.
 */
final class PlusAmount {

    final CloudUi.Field field;
    private final Context mContext;
    private Runnable mChanged;

    PlusAmount(Context ctx, String label, long value) {
        mContext = ctx;
        // A value of 0 or less starts the field empty.
        field = CloudUi.field(ctx, label, value > 0 ? CloudWords.money(ctx, value) : "",
                null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // At most 16 characters.
        field.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        // The caption is seeded for the initial text, since the watcher only reacts to later
        // edits.
        say(field.value());
        field.input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Any edit clears a previous error.
                field.setError(null);
                say(s.toString());
                if (mChanged != null) mChanged.run();
            }
        });
    }

    /** Hook for the owner's own validation refresh. */
    PlusAmount onChange(Runnable changed) {
        mChanged = changed;
        return this;
    }

    private void say(String raw) {
        Long amount = PlusConfig.parseAmount(raw);
        // The caption shows only for parsed amounts below 10^12. 999999999999 gets words, while
        // 1000000000000, or text that won't parse, clears the caption.
        field.setHelp(amount != null && amount < 1000000000000L
                ? TrGrammar.words(amount, CloudWords.lang(mContext)) : null);
    }

    /** The amount, or null when the text doesn't parse. */
    @Nullable
    Long value() {
        return PlusConfig.parseAmount(field.value());
    }

    /** Non-blank text that won't parse. */
    boolean unreadable() {
        // Blank text is empty, not unreadable.
        return !field.value().trim().isEmpty() && value() == null;
    }

    /** Seed the field (0 or less clears it). */
    void set(long value) {
        // setText fires the watcher, so the caption and the change hook both run.
        field.input.setText(value > 0 ? CloudWords.money(mContext, value) : "");
    }
}
