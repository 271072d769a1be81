package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import gg.melnonix.mobile.social.CrewLook;
import gg.melnonix.mobile.social.SocialModel;

/** A crew's tag as a small chip in the crew colours; gone when there is no badge to show. */
public class CrewTagChip extends AppCompatTextView {

    public enum Size { SM, MD, LG }

    private String mWearer;

    public CrewTagChip(Context context) {
        this(context, null);
    }

    public CrewTagChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTypeface(getTypeface(), Typeface.BOLD);
        setVisibility(GONE);
    }

    public static CrewTagChip make(Context context, Size size) {
        CrewTagChip chip = new CrewTagChip(context);
        chip.size(size);
        return chip;
    }

    /** Reads the crew tag after the name for accessibility: "Ada, crew ABC". */
    public static void labelName(TextView name, SocialModel.Badge badge) {
        CharSequence text = name.getText();
        name.setContentDescription(badge == null || badge.tag == null || badge.tag.isEmpty()
                ? null : text + ", " + badge.tag);
    }

    /** Shows the badge, or hides the chip for none. A static chip takes no taps. */
    public void setBadge(SocialModel.Badge badge, Size size, boolean clickable) {
        size(size);
        if (badge == null || badge.tag == null || badge.tag.isEmpty()) {
            setText(null);
            setOnClickListener(null);
            setClickable(false);
            setVisibility(GONE);
            return;
        }
        CrewLook.Colors colors = CrewLook.colors(badge.color);
        setText(badge.tag);
        setTextColor(colors.glyph);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(colors.fill);
        bg.setStroke(Math.max(1, dp(1)), colors.edge);
        bg.setCornerRadius(dp(3));
        setBackground(bg);
        setClickable(clickable);
        if (!clickable) setOnClickListener(null);
        setVisibility(VISIBLE);
    }

    /** The badge worn by {@code userId}; remembered so a reused row can tell wearers apart. */
    public void setBadgeOf(String userId, SocialModel.Badge badge, Size size) {
        mWearer = userId;
        setBadge(userId == null ? null : badge, size, false);
    }

    public String wearer() {
        return mWearer;
    }

    /** Turns the chip into a button that opens the badge. */
    public void makeButton(SocialModel.Badge badge, View.OnClickListener onClick) {
        if (badge == null) return;
        setClickable(true);
        setFocusable(true);
        setOnClickListener(onClick);
        setContentDescription(badge.name == null ? badge.tag : badge.tag + ", " + badge.name);
    }

    private void size(Size size) {
        float sp = size == Size.SM ? 10 : size == Size.LG ? 14 : 12;
        setTextSize(sp);
        int h = dp(size == Size.SM ? 4 : 6), v = dp(size == Size.SM ? 1 : 2);
        setPadding(h, v, h, v);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
