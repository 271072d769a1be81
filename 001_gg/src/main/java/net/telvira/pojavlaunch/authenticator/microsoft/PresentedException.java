/*
 * Keeps a string resource id and its format arguments instead of a message, so the user-facing
 * text is built only when toString(Context) supplies a Context; the second constructor also keeps
 * the underlying cause.
 */
package net.telvira.pojavlaunch.authenticator.microsoft;

import android.content.Context;

/** A sign-in failure with a message for the user. */
public class PresentedException extends RuntimeException {
    private final int mResId;
    private final Object[] mArgs;

    public PresentedException(int resId, Object... args) {
        super();
        mResId = resId;
        mArgs = args;
    }

    public PresentedException(Throwable cause, int resId, Object... args) {
        super(cause);
        mResId = resId;
        mArgs = args;
    }

    public String toString(Context context) {
        return context.getString(mResId, mArgs);
    }
}
