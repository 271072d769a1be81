package gg.melnonix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

/**
 * A screen's header bar: back chevron, title, optional caption line and optional action buttons.
 */
public final class ScreenHeader extends LinearLayout {
  private final TextView mTitle;
  private final TextView mCaption;

  public ScreenHeader(Context c) {
    this(c, null);
  }

  public ScreenHeader(Context c, AttributeSet attrs) {
    super(c, attrs);
    setOrientation(VERTICAL);

    // Attached to this, so the layout's children become this view's children and can be looked up
    // right away.
    LayoutInflater.from(c).inflate(R.layout.projects_screen_header, this, true);
    mTitle = findViewById(R.id.projects_header_title);
    mCaption = findViewById(R.id.projects_header_caption);

    // The title comes from android:text on the tag in XML.
    final TypedArray a =
        c.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
    // With no android:text on the tag this passes null and the title stays empty.
    setTitle(a.getText(0));
    a.recycle();

    findViewById(R.id.projects_header_back)
        .setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                // The view's context can be a wrapper around the activity. With no activity in the
                // chain, the click does nothing.
                Activity a = activityOf(getContext());
                if (a != null) a.onBackPressed();
              }
            });
  }

  // Walks the context wrapper chain to find the enclosing activity.
  private static Activity activityOf(Context c) {
    while (c instanceof ContextWrapper) {
      if (c instanceof Activity) return (Activity) c;
      c = ((ContextWrapper) c).getBaseContext();
    }
    return null;
  }

  public void setTitle(CharSequence t) {
    mTitle.setText(t);
  }

  public String getTitleText() {
    return mTitle.getText().toString();
  }

  /**
   * Put a view in the row just before the title. A previously set lead view is removed first;
   * passing null only removes it.
   */
  public void setTitleLead(View v) {
    LinearLayout row = findViewById(R.id.projects_header_row);
    // The current lead view is kept as a tag on the row, keyed by the title's id.
    Object prev = row.getTag(R.id.projects_header_title);
    if (prev instanceof View) row.removeView((View) prev);
    row.setTag(R.id.projects_header_title, v);
    if (v == null) return;

    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.setMarginStart(Math.round(4 * getResources().getDisplayMetrics().density));
    lp.setMarginEnd(Math.round(6 * getResources().getDisplayMetrics().density));
    lp.gravity = Gravity.CENTER_VERTICAL;
    // Inserted at the title's current index, so the title moves one slot toward the end.
    row.addView(v, row.indexOfChild(mTitle), lp);
  }

  /** Show or hide the back button, moving the title and caption to take its place. */
  public void setBackVisible(boolean visible) {
    float d = getResources().getDisplayMetrics().density;
    findViewById(R.id.projects_header_back).setVisibility(visible ? VISIBLE : GONE);

    LinearLayout row = findViewById(R.id.projects_header_row);
    // Start padding of 4dp with the button and 14dp without; at density 2 that is 8px or 28px.
    row.setPaddingRelative(
        Math.round((visible ? 4 : 14) * d),
        row.getPaddingTop(),
        row.getPaddingEnd(),
        row.getPaddingBottom());

    // The caption has margin rather than padding, and starts under the title.
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) mCaption.getLayoutParams();
    // 54dp lines the caption up under the title while the button is showing, 16dp when it is gone.
    lp.setMarginStart(Math.round((visible ? 54 : 16) * d));
    mCaption.setLayoutParams(lp);
  }

  /** Null hides the caption line entirely rather than leaving an empty gap under the title. */
  public void setCaption(CharSequence c) {
    mCaption.setText(c);
    // An empty string still keeps the line and its height; only null removes it.
    mCaption.setVisibility(c == null ? View.GONE : VISIBLE);
  }

  /**
   * Add an icon button at the row's end, with the shared icon ripple and press feedback.
   */
  public ImageButton addAction(int iconRes, int descRes, View.OnClickListener listener) {
    final LinearLayout row = findViewById(R.id.projects_header_row);
    ImageButton b = new ImageButton(getContext());
    float d = getResources().getDisplayMetrics().density;
    // A 48dp square with 12dp padding on every side leaves 24dp for the icon.
    int size = Math.round(48 * d);
    int pad = Math.round(12 * d);
    b.setBackgroundResource(R.drawable.projects_icon_button_ripple);
    b.setImageResource(iconRes);
    b.setImageTintList(
        ContextCompat.getColorStateList(getContext(), R.color.projects_bone_100));
    b.setScaleType(ImageView.ScaleType.FIT_CENTER);
    b.setPadding(pad, pad, pad, pad);
    b.setContentDescription(getContext().getString(descRes));
    b.setOnClickListener(listener);
    Press.attach(b, Press.Style.ICON);

    // Shrink the row's end padding to 4dp so the action sits closer to the edge.
    if (row.getPaddingEnd() > 0)
      row.setPaddingRelative(
          row.getPaddingStart(), row.getPaddingTop(),
          Math.round(4 * d), row.getPaddingBottom());

    row.addView(b, new LinearLayout.LayoutParams(size, size));
    return b;
  }
}
