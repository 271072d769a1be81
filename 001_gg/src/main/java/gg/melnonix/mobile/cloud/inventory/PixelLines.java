/*
 * Renders text as filled rectangles, one per horizontal run of glyph pixels that PixelFont.runs
 * reports as (column, row, length). draw scales each run by a unit size in screen pixels, and both
 * views call it with their own reused Paint, which is recoloured for each pass. HandSlot is a
 * fixed 18-by-18-unit slot that draws its bevel, the carried item's art, and a count right-aligned
 * with PixelFont.advance. Tooltip wraps every InvText.Line with PixelFont.wrap during onMeasure
 * and keeps each wrapped row beside its source line. Its onDraw reads those rows, so it depends on
 * measure having run since the last setLines.
 */
package gg.melnonix.mobile.cloud.inventory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import gg.melnonix.mobile.cloud.items.ItemArt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Drawing and layout for the pixel-font lines: the inventory screen's cursor hand and
// the stack-count badge, and the item tooltip box. All of it draws glyph pixels, never
// a text layout.
public final class PixelLines {
  /**
   * Only static helpers and nested views live here, so no instance is ever made.
   */
  private PixelLines() {}

  // Draw one line of glyph pixels with its top-left corner at (x1, y1). textColor and
  // shadow are RGB (no alpha); a negative shadow skips the drop-shadow pass.
  static void draw(Canvas c, Paint p, String text, float x1, float y1, int unit,
      int textColor, int shadow, boolean italic) {
    // Italic shifts each pixel row right, less the lower the row sits.
    if (shadow >= 0) {
      // The shadow pass runs first so the text pass paints over it. OR-ing in 0xff000000 forces
      // full opacity, whatever high bits the caller passes.
      p.setColor(0xff000000 | shadow);
      PixelFont.runs(text, (x, y, n) -> {
        // The offset depends on the run's own row, so a shadow slants like the row it copies. With
        // unit 4: row 0 gives round(3.5) = 4, row 3 gives round(0.5) = 1, and row 4 gives
        // round(-0.5) = 0 px.
        float o = italic ? Math.round((0.875f - y * 0.25f) * unit) : 0;
        // The shadow is the same run shifted one unit right and one unit down.
        c.drawRect(x1 + (x + 1) * unit + o, y1 + (y + 1) * unit,
            x1 + (x + 1 + n) * unit + o, y1 + (y + 2) * unit, p);
      });
    }
    p.setColor(0xff000000 | textColor);
    PixelFont.runs(text, (x, y, n) -> {
      float o = italic ? Math.round((0.875f - y * 0.25f) * unit) : 0;
      c.drawRect(x1 + x * unit + o, y1 + y * unit,
          x1 + (x + n) * unit + o, y1 + (y + 1) * unit, p);
    });
  }

  // The cursor hand: one slot-sized view showing the carried item and its count.
  public static final class HandSlot extends View {
    private final Paint mPaint = new Paint();
    private InvItem mItem;
    private int mUnit = 1;
    private boolean mWaiting;
    private ItemArt mArt = ItemArt.standIns();

    public HandSlot(Context context) {
      super(context);
      mPaint.setAntiAlias(false);
      setClickable(true);
      setFocusable(true);
    }

    /**
     * resized compares the requested unit before it is clamped to at least 1. onMeasure depends
     * only on mUnit, so layout is requested only on a size change, while invalidate always runs
     * because the item or waiting state may have changed.
     */
    public void show(InvItem item, ItemArt art, int unit, boolean waiting) {
      boolean resized = unit != mUnit;
      mItem = item;
      mArt = art;
      mUnit = Math.max(1, unit);
      mWaiting = waiting;
      if (resized) {
        requestLayout();
      }
      invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The size ignores the measure specs: unit 3 always gives a 54-by-54 px view.
      setMeasuredDimension(18 * mUnit, 18 * mUnit);
    }

    /**
     * Arguments are in slot units, so x = 1 and w = 16 at unit 3 covers pixels 3 to 51.
     */
    private void rect(Canvas c, int color, int x, int y, int w, int h) {
      mPaint.setColor(color);
      c.drawRect(x * mUnit, y * mUnit, (x + w) * mUnit, (y + h) * mUnit, mPaint);
    }

    @Override
    protected void onDraw(Canvas c) {
      // Slot background with a dark top-left and a light bottom-right edge.
      rect(c, 0xff8B8B8B, 0, 0, 18, 18);
      // The dark strips are 17 units long and the light ones start at 1, so the corner pixels
      // (17,0) and (0,17) keep the gray background.
      rect(c, 0xff373737, 0, 0, 17, 1);
      rect(c, 0xff373737, 0, 1, 1, 16);
      rect(c, 0xffffffff, 1, 17, 17, 1);
      rect(c, 0xffffffff, 17, 1, 1, 16);
      if (mItem == null) {
        return;
      }
      // Dim the item and its count while waiting.
      int mark = mWaiting ? c.saveLayerAlpha(0, 0, getWidth(), getHeight(), 153) : -1;
      mArt.draw(c, mItem.id, mItem.color, mItem.potion, mItem.glints(), mUnit,
          mUnit, 16 * mUnit, false);
      // A count of 0 or 1 draws no badge.
      if (mItem.count > 1) {
        // The count badge ends at the slot's right edge.
        String text = String.valueOf(mItem.count);
        // advance is scaled by mUnit, so it counts glyph columns. An advance of 11 puts the badge
        // at x = 7 units, and its top sits 10 units down.
        PixelLines.draw(c, mPaint, text, (18 - PixelFont.advance(text)) * mUnit, 10 * mUnit, mUnit,
            0xffffff, 0x3f3f3f, false);
      }
      // Restoring only when a layer was saved keeps the canvas save stack balanced.
      if (mark >= 0) {
        c.restoreToCount(mark);
      }
    }

    @Override
    public boolean performClick() {
      return super.performClick();
    }
  }

  // The item tooltip box: each colored line word-wrapped to the view's width.
  public static final class Tooltip extends View {
    private final Paint mPaint = new Paint();
    /**
     * Fixed at construction, unlike HandSlot's unit, so a new unit needs a new view.
     */
    private final int mUnit;
    /**
     * mWrapped and mOf are parallel: index i holds a wrapped row and the Line it came from, so the
     * row keeps that line's color and italic flag.
     */
    private final List<String> mWrapped = new ArrayList<>();
    private final List<InvText.Line> mOf = new ArrayList<>();
    /**
     * Starts empty so a measure or draw before setLines yields zero rows and zero height.
     */
    private List<InvText.Line> mLines = Collections.emptyList();

    public Tooltip(Context context, int unit) {
      super(context);
      mUnit = Math.max(1, unit);
      mPaint.setAntiAlias(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The list is kept by reference. Layout is requested because the row count, and so the height,
     * follows from these lines.
     */
    public void setLines(List<InvText.Line> lines) {
      mLines = lines;
      requestLayout();
      invalidate();
    }

    private void wrap(int width) {
      mWrapped.clear();
      mOf.clear();
      // Wrap at the width the box will have; the wrapped count decides the height.
      int columns = Math.max(16, width / mUnit);
      for (InvText.Line line : mLines) {
        for (String row : PixelFont.wrap(line.text, columns)) {
          mWrapped.add(row);
          mOf.add(line);
        }
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // Wrapping uses the spec's size whatever its mode, minus horizontal padding, and the view
      // takes that size as its width.
      wrap(width - getPaddingLeft() - getPaddingRight());
      int rows = mWrapped.size();
      // Rows sit 10 units apart and the last one is 8 tall; more than one row adds the
      // 2-unit gap under the title, and 1 more leaves room for the shadow.
      int height = rows == 0 ? 0
          : (rows - 1) * 10 + 8 + (rows > 1 ? 2 : 0) + 1;
      setMeasuredDimension(width, height * mUnit + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas c) {
      // y is in pixels and moves 10 units per row.
      float y = getPaddingTop();
      for (int i = 0; i < mWrapped.size(); i++) {
        InvText.Line line = mOf.get(i);
        PixelLines.draw(c, mPaint, mWrapped.get(i), getPaddingLeft(), y, mUnit, line.color,
            InvText.shadowOf(line.color), line.italic);
        y += 10 * mUnit;
        // A gap separates the first line (the title) from the lines after it.
        if (line == mLines.get(0) && i + 1 < mOf.size() && mOf.get(i + 1) != line) {
          y += 2 * mUnit;
        }
      }
    }
  }
}
