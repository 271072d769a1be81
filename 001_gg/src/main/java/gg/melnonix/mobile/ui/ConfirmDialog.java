/*
 * Builds a styled confirmation dialog entirely in code and shows it at once. The view tree is a
 * vertical LinearLayout: a header row with the title and a close icon button, an optional message,
 * and an action row with a cancel button followed by a confirm button. It is wrapped in an
 * AlertDialog, which is created, shown and returned. Every button dismisses the dialog before
 * running its callback. The `danger` flag switches the confirm button's background, font and text
 * colour together.
 */
package gg.melnonix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;

/** Shared styled in-app confirmation dialog. */
public final class ConfirmDialog {

    /**
     * Not instantiable; callers use only the static `show` overloads.
     */
    private ConfirmDialog() {}

    public static AlertDialog show(final Activity activity,
            final CharSequence title,
            final CharSequence message,
            final CharSequence positiveLabel,
            final boolean danger,
            final Runnable onPositive) {
        // Passes null for both negative arguments, so the cancel button shows the default cancel
        // string and only dismisses.
        return show(activity, title, message, positiveLabel, danger, onPositive, null, null);
    }

    public static AlertDialog show(final Activity activity,
            final CharSequence title,
            final CharSequence message,
            final CharSequence positiveLabel,
            final boolean danger,
            final Runnable onPositive,
            final CharSequence negativeLabel,
            final Runnable onNegative) {
        // One-slot holder so the click lambdas can reach a dialog that exists only after the whole
        // view tree is built. It is filled before `show()`, so no click can see it empty.
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is 20, 14, 12 and 16 dp (start, top, end, bottom). At density 2.0 that is 40,
        // 28, 24 and 32 px.
        root.setPadding(dp(activity, 20), dp(activity, 14),
                dp(activity, 12), dp(activity, 16));

        final LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        final TextView titleView = new TextView(activity);
        titleView.setTypeface(
                ResourcesCompat.getFont(activity, R.font.tektur_semibold));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        titleView.setTextColor(
                ContextCompat.getColor(activity, R.color.projects_bone_100));
        // A null title leaves the text view empty but still in the row, so the close button keeps
        // its place at the end.
        if (title != null) {
            titleView.setText(title);
        }
        // Zero width with weight 1 lets the title take all width the close button leaves over,
        // pushing the button to the row's end.
        header.addView(titleView,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        final ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.projects_ic_x);
        close.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(activity, R.color.projects_ash_300)));
        close.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        close.setContentDescription(activity.getString(R.string.projects_close));
        close.setPadding(dp(activity, 10), dp(activity, 10),
                dp(activity, 10), dp(activity, 10));
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Press.attach(close, Press.Style.ICON);
        // Close only dismisses and, unlike cancel, never runs `onNegative`.
        close.setOnClickListener(view -> dialogHolder[0].dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                dp(activity, 40), dp(activity, 40)));
        root.addView(header);

        // `TextUtils.isEmpty` treats null and "" alike; in both cases no message view is added.
        if (!TextUtils.isEmpty(message)) {
            final TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTypeface(
                    ResourcesCompat.getFont(activity, R.font.figtree_regular));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            messageView.setTextColor(
                    ContextCompat.getColor(activity, R.color.projects_bone_100));
            messageView.setLineSpacing(0f, 1.15f);
            final LinearLayout.LayoutParams messageParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = dp(activity, 6);
            messageParams.setMarginEnd(dp(activity, 8));
            root.addView(messageView, messageParams);
        }

        final LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // The third argument applies the platform borderless button style as the default style
        // attribute.
        final Button cancel = new Button(activity, null,
                android.R.attr.borderlessButtonStyle);
        // A null label falls back to the shared cancel string resource.
        if (negativeLabel != null) {
            cancel.setText(negativeLabel);
        } else {
            cancel.setText(R.string.projects_social_cancel);
        }
        cancel.setAllCaps(false);
        cancel.setTypeface(
                ResourcesCompat.getFont(activity, R.font.figtree_semibold));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        cancel.setTextColor(
                ContextCompat.getColor(activity, R.color.projects_ash_300));
        cancel.setBackgroundResource(R.drawable.projects_row_ripple);
        // TextView keeps its own minimum height apart from View's, so both setters are called to
        // enforce 44 dp. Zero minimum widths let a short label shrink the button.
        cancel.setMinHeight(dp(activity, 44));
        cancel.setMinimumHeight(dp(activity, 44));
        cancel.setMinWidth(0);
        cancel.setMinimumWidth(0);
        cancel.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        Press.attach(cancel, Press.Style.BUTTON);
        // Dismisses first, then runs `onNegative` only if one was given.
        cancel.setOnClickListener(view -> {
            dialogHolder[0].dismiss();
            if (onNegative != null) {
                onNegative.run();
            }
        });
        actions.addView(cancel);

        final Button confirm = new Button(activity, null,
                android.R.attr.borderlessButtonStyle);
        confirm.setText(positiveLabel);
        confirm.setAllCaps(false);
        // With `danger` true: danger chamfer background, semibold Figtree and flare text colour.
        // Otherwise: primary background, semibold Tektur and the on-gold colour.
        confirm.setBackground(danger ? ChamferDrawable.danger(activity)
                : ChamferDrawable.primary(activity));
        confirm.setTypeface(ResourcesCompat.getFont(activity,
                danger ? R.font.figtree_semibold : R.font.tektur_semibold));
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        confirm.setTextColor(ContextCompat.getColor(activity,
                danger ? R.color.projects_flare_400
                        : R.color.projects_on_gold));
        confirm.setMinHeight(dp(activity, 44));
        confirm.setMinimumHeight(dp(activity, 44));
        confirm.setMinWidth(dp(activity, 96));
        confirm.setMinimumWidth(dp(activity, 96));
        Press.attach(confirm, Press.Style.BUTTON);
        // `onPositive` is run without a null check, so callers must pass one.
        confirm.setOnClickListener(view -> {
            dialogHolder[0].dismiss();
            onPositive.run();
        });
        final LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 dp margin on both sides separates confirm from cancel and keeps it off the row's
        // end edge.
        confirmParams.setMarginStart(dp(activity, 8));
        confirmParams.setMarginEnd(dp(activity, 8));
        actions.addView(confirm, confirmParams);

        final LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(activity, 18);
        root.addView(actions, actionsParams);

        // The holder is filled before `show()` so listeners find the dialog once it is on screen.
        dialogHolder[0] = new AlertDialog.Builder(activity)
                .setView(root)
                .create();
        dialogHolder[0].show();
        return dialogHolder[0];
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 44 dp at density 2.625
     * is 115.5, which rounds to 116 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value
                * context.getResources().getDisplayMetrics().density);
    }
}
