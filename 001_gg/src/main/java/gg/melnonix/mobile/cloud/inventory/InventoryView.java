/*
 * Draws an inventory screen from an InvLayout.Screen, scaling its texture-pixel coordinates up by
 * a whole-number factor and centering it horizontally. show() swaps in the layout, the items, the
 * pending keys and the labels; onDraw then paints the panel, slot frames, contents, held frame and
 * locks from that shared state. A touch lights a slot on down and becomes a tap on release over
 * the same slot, or a long press after a timed callback. SlotsHelper exposes each slot as a
 * virtual view whose id is its index in mScreen.slots, so it reads the same layout as drawing and
 * hit-testing.
 */
package gg.melnonix.mobile.cloud.inventory;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import gg.melnonix.mobile.cloud.items.ItemArt;
import gg.melnonix.mobile.mods.Motion;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The inventory or container screen, drawn pixel by pixel: the raised panel,
 * its slots and items, a highlight under the finger, a fade for slots awaiting
 * confirmation, and a brief lock over slots that were refused.
 *
 * It draws {@link InvLayout.Screen#slots} and nothing else. Taps and long
 * presses go to the {@link Listener}; the slots are exposed to accessibility
 * services as virtual views.
 */
public final class InventoryView extends View {

  /**
   * Opaque ARGB colors for the panel and slot frames, passed straight to Paint.setColor.
   */
  private static final int OUTLINE = 0xFF000000;
  private static final int LIGHT = 0xFFFFFFFF;
  private static final int FACE = 0xFFC6C6C6;
  private static final int SHADE = 0xFF555555;
  private static final int SLOT = 0xFF8B8B8B;
  private static final int SLOT_DARK = 0xFF373737;
  private static final int SLOT_LIGHT = 0xFFFFFFFF;
  /** Color of the silhouettes drawn in empty equipment slots. */
  private static final int GHOST = 0xFF555555;
  /** How long a slot must wait for confirmation before it is drawn faded. */
  private static final long PENDING_SHOWS_MS = 80;
  /** How long the lock is shown before it is gone. */
  private static final long LOCK_MS = 900;
  /** How long a selection change glides. */
  private static final long HELD_GLIDE_MS = 180;
  /** Hold this long without moving and it becomes a long press. */
  private static final long LONG_PRESS_MS = 520;

  /**
   * A default screen, so measuring and drawing can run before the first show().
   */
  private InvLayout.Screen mScreen = InvLayout.screenFor(null, 0);
  private InvRules.State mInv = InvRules.State.empty();
  /**
   * Container items keyed by slot number, read for every spot whose area is not INV.
   */
  private Map<Integer, InvItem> mWin = Collections.emptyMap();
  /**
   * Keys of slots awaiting confirmation; always replaced with a fresh set, never changed in place.
   */
  private Set<String> mWaiting = Collections.emptySet();
  /**
   * Uptime when mWaiting last went from empty to non-empty; it is not reset while slots stay
   * pending.
   */
  private long mWaitingSince;
  private String mTitle = "";
  private String mInventoryLabel = "";
  private ItemArt mArt = ItemArt.standIns();
  /**
   * Slot key to the uptime its lock was shown; onDraw drops an entry once it is LOCK_MS old.
   */
  private final Map<String, Long> mLocks = new HashMap<>();
  /** Render magnification: view pixels per texture pixel, a whole number. */
  private int mScale = 1;
  /** Horizontal offset that centers the screen in the view. */
  private int mLeft;

  private boolean mInteractive = true;

  /** When false the screen is for looking only: touches are ignored and no
   * accessibility actions are offered. */
  public void setInteractive(boolean interactive) {
    mInteractive = interactive;
  }

  private final Paint mFill = new Paint();
  private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect mRect = new Rect();

  public interface Listener {

    /** A tap or an accessibility click landed on a slot. */
    void tap(InvLayout.Spot spot);

    /** A long press on a slot. */
    void longPress(InvLayout.Spot spot);
  }

  public interface Labels {

    /** The spoken description of a slot. */
    String slot(InvLayout.Spot spot, InvItem item, boolean held, boolean pending);
  }

  /**
   * Either may be null: touches then light slots but report nothing, and labels fall back to the
   * slot key.
   */
  private Listener mListener;
  private Labels mLabels;

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void setLabels(Labels labels) {
    mLabels = labels;
  }

  public void setArt(ItemArt art) {
    mArt = art;
    invalidate();
  }

  /** Shows a new state; {@code pending} holds the keys of slots awaiting confirmation. */
  public void show(InvLayout.Screen screen, InvRules.State inv, Map<Integer, InvItem> win,
                   Set<String> pending, String title, String inventoryLabel) {
    // Compared before mScreen is replaced, so a relayout is requested only when the new screen
    // differs in size.
    boolean sized = mScreen.height != screen.height || mScreen.width != screen.width;
    mScreen = screen;
    // starts the wait clock and redraws once the fade is due
    if (mWaiting.isEmpty() && !pending.isEmpty()) {
      mWaitingSince = SystemClock.uptimeMillis();
      // The extra 4 ms lets the redraw land after the 80 ms threshold, so onDraw's age check
      // passes and the fade shows.
      postInvalidateDelayed(PENDING_SHOWS_MS + 4);
    }
    // copied so later changes to the caller's set don't reach this view
    mWaiting = new HashSet<>(pending);
    mWin = win;
    mTitle = title;
    mInventoryLabel = inventoryLabel;
    // Runs after mScreen is set, so the new layout places the frame, and before mInv is set, so
    // the old and new held slots can be compared. It glides only if the frame has been placed and
    // the selection changed.
    glideHeld(inv.held, mHeldX >= 0 && mInv.held != inv.held);
    mInv = inv;
    // The new size only takes effect through onMeasure, which recomputes mScale and mLeft.
    if (sized) requestLayout();
    invalidate();
    // the slots may have changed; refresh the accessibility nodes
    mHelper.invalidateRoot();
  }

  /** The screen layout currently shown. */
  public InvLayout.Screen screen() {
    return mScreen;
  }

  /** The slot key lit from outside, and the one lit right now (may be the touched slot). */
  private String mHeldLit;
  private String mLit;
  /**
   * Posted after a touch ends; it returns the highlight to the slot lit from outside, or to none
   * when that key is null.
   */
  private final Runnable mUnlight = () -> { mLit = mHeldLit; invalidate(); };

  /** Lights this slot now and again after each touch ends. */
  public void setLit(String key) {
    // Cancelling a pending mUnlight keeps an earlier touch from overwriting this key later.
    mHeldLit = key;
    mLit = key;
    removeCallbacks(mUnlight);
    invalidate();
  }

  /** Shows a fading lock over the slot with this key. */
  public void showLock(String key) {
    // Showing a lock again restarts its timer, since the map keeps one start time per key.
    mLocks.put(key, SystemClock.uptimeMillis());
    invalidate();
  }

  /** Bounds of the slot's box, frame included, in view pixels. */
  public Rect slotBounds(InvLayout.Spot spot) {
    // The box runs one texture pixel before the 16-pixel face and one after, 18 in all. With x 8,
    // y 18, scale 2 and mLeft 10 the result is (24, 34, 60, 70).
    return new Rect(mLeft + (spot.x - 1) * mScale, (spot.y - 1) * mScale,
        mLeft + (spot.x + 17) * mScale, (spot.y + 17) * mScale);
  }

  public int scale() {
    return mScale;
  }

  /** Left edge of the drawing, one texture pixel in, never below 0. */
  public int edge() {
    // mLeft is negative when the scaled screen is wider than the view, hence the clamp.
    return Math.max(0, mLeft + mScale);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int space = MeasureSpec.getSize(widthSpec);
    // Without a width limit a fixed width is assumed, and the height then follows from the scale.
    if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) space = 352 * 2;
    mScale = InvLayout.guiScale(space);
    // Integer division centers the screen; any odd leftover pixel falls on the right.
    mLeft = (space - mScreen.width * mScale) / 2;
    setMeasuredDimension(space, mScreen.height * mScale);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The final width can differ from the measured one, so the scale and centering are worked out
    // again from it.
    mScale = InvLayout.guiScale(w);
    mLeft = (w - mScreen.width * mScale) / 2;
  }

  /**
   * x, y, w and h are texture pixels; only x is shifted by mLeft, since the drawing starts at the
   * top of the view.
   */
  private void rect(Canvas canvas, int color, int x, int y, int w, int h) {
    mFill.setColor(color);
    canvas.drawRect(
        mLeft + x * mScale, y * mScale, mLeft + (x + w) * mScale, (y + h) * mScale, mFill);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = mScreen.width;
    int height = mScreen.height;

    // the raised panel: outline, face, light edges, then the shadow edges
    rect(canvas, OUTLINE, 2, 0, width - 4, 1);
    rect(canvas, OUTLINE, 2, height - 1, width - 4, 1);
    rect(canvas, OUTLINE, 0, 2, 1, height - 4);
    rect(canvas, OUTLINE, width - 1, 2, 1, height - 4);
    // The outline stops two pixels short of each end, and these single pixels at (1,1) and the
    // other corners round it off.
    rect(canvas, OUTLINE, 1, 1, 1, 1);
    rect(canvas, OUTLINE, width - 2, 1, 1, 1);
    rect(canvas, OUTLINE, 1, height - 2, 1, 1);
    rect(canvas, OUTLINE, width - 2, height - 2, 1, 1);
    // Two overlapping rects fill the face inside the rounded outline.
    rect(canvas, FACE, 2, 1, width - 4, height - 2);
    rect(canvas, FACE, 1, 2, width - 2, height - 4);
    // Two-pixel light bands on the top and left edges, and shade bands on the bottom and right
    // below, make the panel look raised.
    rect(canvas, LIGHT, 2, 1, width - 5, 1);
    rect(canvas, LIGHT, 1, 2, width - 5, 1);
    rect(canvas, LIGHT, 1, 2, 1, height - 5);
    rect(canvas, LIGHT, 2, 1, 1, height - 5);
    rect(canvas, SHADE, width - 2, 3, 1, height - 5);
    rect(canvas, SHADE, width - 3, 4, 1, height - 6);
    rect(canvas, SHADE, 3, height - 2, width - 5, 1);
    rect(canvas, SHADE, 4, height - 3, width - 6, 1);

    // every slot's sunken frame, from the layout
    for (InvLayout.Spot spot : mScreen.slots) {
      // An 18x18 box starting one pixel before the slot; dark top and left strips with light
      // bottom and right strips make it look sunken.
      rect(canvas, SLOT, spot.x - 1, spot.y - 1, 18, 18);
      rect(canvas, SLOT_DARK, spot.x - 1, spot.y - 1, 17, 1);
      rect(canvas, SLOT_DARK, spot.x - 1, spot.y, 1, 16);
      rect(canvas, SLOT_LIGHT, spot.x, spot.y + 16, 17, 1);
      rect(canvas, SLOT_LIGHT, spot.x + 16, spot.y, 1, 16);
      // empty equipment slots show what belongs there
      if (itemAt(spot) == null) ghost(canvas, spot);
    }

    int[] titleAt = mScreen.title;
    if (titleAt != null && !mTitle.isEmpty()) {
      // Clipped to the panel width less 16, so the title never runs past the panel edge.
      String title = PixelFont.clip(mTitle, width - 16);
      // Centered titles ignore titleAt's x: with width 176 and an advance of 40 the title starts
      // at 68.
      int x = mScreen.titleCentered ? (width - PixelFont.advance(title)) / 2 : titleAt[0];
      // LIGHT is negative as an int, so text() draws the title and the inventory label without a
      // shadow.
      text(canvas, title, x, titleAt[1], 0x404040, LIGHT);
    }
    if (mScreen.inventoryLabel != null && !mInventoryLabel.isEmpty()) {
      int[] at = mScreen.inventoryLabel;
      text(canvas, mInventoryLabel, at[0], at[1], 0x404040, LIGHT);
    }
    long now = SystemClock.uptimeMillis();
    // Pending slots fade only once the wait is at least PENDING_SHOWS_MS old, so a quick
    // confirmation shows no fade.
    boolean waited = !mWaiting.isEmpty() && now - mWaitingSince >= PENDING_SHOWS_MS;
    // slot contents, with the highlight drawn under and over the lit slot
    for (InvLayout.Spot spot : mScreen.slots) {
      InvItem item = itemAt(spot);
      boolean lit = spot.key().equals(mLit);
      // A stronger wash under the item and a weaker one over it, so the item shows clearly while
      // the slot still looks lit.
      if (lit) highlight(canvas, spot, 0x60FFFFFF);
      if (item != null) {
        // slots still awaiting confirmation are drawn faded
        int alpha = waited && mWaiting.contains(spot.key()) ? 0x99 : 0xFF;
        drawItem(canvas, item, spot.x, spot.y, alpha);
      }
      if (lit) highlight(canvas, spot, 0x20FFFFFF);
    }
    // the frame around the selected hotbar slot
    InvLayout.Spot held = mScreen.spot(InvLayout.Area.INV, mInv.held + 36);
    if (held != null) {
      // On the first draw with a held slot, the frame is placed there without gliding.
      if (mHeldX < 0) { mHeldX = held.x; mHeldY = held.y; }
      heldFrame(canvas, mHeldX, mHeldY);
    }
    // the lock, over the slot that was refused
    boolean animating = false;
    // Iterates a copy because expired entries are removed from mLocks inside the loop.
    for (Map.Entry<String, Long> entry : new HashMap<>(mLocks).entrySet()) {
      long age = now - entry.getValue();
      if (age >= LOCK_MS) {
        mLocks.remove(entry.getKey());
        continue;
      }
      InvLayout.Spot spot = mScreen.spot(entry.getKey());
      // Locks whose key is not on this screen are skipped and do not keep the redraws going.
      if (spot == null) continue;
      // full strength for the first 495 ms, then fades out over the rest
      float alpha = age < 495f ? 1f : 1f - (age - 495f) / 405f;
      // At age 700 ms alpha is 1 - 205/405, about 0.49, which lockMark turns into alpha byte 126;
      // the 495 and 405 add up to LOCK_MS.
      lockMark(canvas, spot.x, spot.y, alpha);
      animating = true;
    }
    // redraw only while something is due to change
    if (animating) postInvalidateOnAnimation();
    // Before the fade is due, one more delayed redraw is queued so it appears without any other
    // change.
    if (!mWaiting.isEmpty() && !waited) postInvalidateDelayed(PENDING_SHOWS_MS);
  }

  private InvItem itemAt(InvLayout.Spot spot) {
    // INV spots read the player inventory by slot; all other areas read the container map, where a
    // missing slot gives null.
    return spot.area == InvLayout.Area.INV ? mInv.at(spot.slot) : mWin.get(spot.slot);
  }

  /** Translucent color over the slot's 16x16 face. */
  private void highlight(Canvas canvas, InvLayout.Spot spot, int color) {
    mFill.setColor(color);
    canvas.drawRect(mLeft + spot.x * mScale, spot.y * mScale,
        mLeft + (spot.x + 16) * mScale, (spot.y + 16) * mScale, mFill);
  }

  /** Draws an item with its durability bar and stack count; an alpha below
   * 255 fades the whole of it through a layer. */
  private void drawItem(Canvas canvas, InvItem item, int x, int y, int alpha) {
    // saveLayerAlpha covers 18x18 texture pixels, room for the count and its shadow that reach one
    // pixel past the face.
    int layer = -1;
    if (alpha < 0xFF) {
      layer = canvas.saveLayerAlpha(mLeft + x * mScale, y * mScale,
          mLeft + (x + 18) * mScale, (y + 18) * mScale, alpha);
    }
    // The item art fills the 16x16 face at the current scale.
    mArt.draw(canvas, item.id, item.color, item.potion, item.glints(),
        mLeft + x * mScale, y * mScale, 16 * mScale, false);
    // durability bar for worn items, drawn before the count
    if (item.wears() && item.durabilityLeft < item.durabilityMax) {
      rect(canvas, OUTLINE, x + 2, y + 13, 13, 2);
      // The alpha byte is forced on because the durability color is used as an RGB value; the
      // 13-pixel black bar sits under a one-pixel colored strip.
      rect(canvas, InvText.durabilityColor(item.durabilityLeft, item.durabilityMax) | 0xFF000000,
          x + 2, y + 13, InvText.durabilityWidth(item.durabilityLeft, item.durabilityMax), 1);
    }
    if (item.count > 1) {
      String count = String.valueOf(item.count);
      // Right-aligned so the count ends at x + 17, just inside the slot box.
      text(canvas, count, x + 17 - PixelFont.advance(count), y + 9, 0xFFFFFF, 0x3F3F3F);
    }
    // Restores only when a layer was saved, leaving the canvas as it was before the call.
    if (layer >= 0) canvas.restoreToCount(layer);
  }

  /** Draws text with the pixel font, or with a monospace font when the pixel
   * font lacks a character. A negative shadow color draws no shadow. */
  private void text(Canvas canvas, String value, int x, int y, int color, int shadowColor) {
    // The fallback draws text 8 texture pixels high at baseline y + 7, with the shadow one pixel
    // right and one lower.
    if (!PixelFont.canDraw(value)) {
      mText.setTextSize(mScale * 8);
      if (shadowColor >= 0) {
        mText.setColor(shadowColor | 0xFF000000);
        canvas.drawText(value, mLeft + (x + 1) * mScale, (y + 8) * mScale, mText);
      }
      // The shadow is drawn first so the main text covers it.
      mText.setColor(color | 0xFF000000);
      canvas.drawText(value, mLeft + x * mScale, (y + 7) * mScale, mText);
      return;
    }
    // one drawRect per horizontal run of pixels
    if (shadowColor >= 0) {
      mFill.setColor(shadowColor | 0xFF000000);
      PixelFont.runs(value, (dx, dy, w) -> canvas.drawRect(
          mLeft + (x + dx + 1) * mScale, (y + dy + 1) * mScale,
          mLeft + (x + dx + 1 + w) * mScale, (y + dy + 2) * mScale, mFill));
    }
    // Colors are passed as 0xRRGGBB, so the alpha byte is added here.
    mFill.setColor(color | 0xFF000000);
    PixelFont.runs(value, (dx, dy, w) -> canvas.drawRect(
        mLeft + (x + dx) * mScale, (y + dy) * mScale,
        mLeft + (x + dx + w) * mScale, (y + dy + 1) * mScale, mFill));
  }


  /**
   * Each mask is 16 rows of 16 characters matching the slot face; '#' marks a solid pixel.
   */
  private static final String[] HEAD = {
      "................",
      "................",
      "................",
      "................",
      ".....######.....",
      "....########....",
      "...##########...",
      "...###....###...",
      "...##......##...",
      "...##......##...",
      "................",
      "................",
      "................",
      "................",
      "................",
      "................"
  };
  private static final String[] CHEST = {
      "................",
      "................",
      "...###....###...",
      "...####..####...",
      "...##########...",
      "...##########...",
      "....########....",
      "....########....",
      "....########....",
      "....########....",
      "....########....",
      "....########....",
      "................",
      "................",
      "................",
      "................"
  };
  private static final String[] LEGS = {
      "................",
      "................",
      "................",
      "....########....",
      "....########....",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "................",
      "................",
      "................",
      "................"
  };
  private static final String[] FEET = {
      "................",
      "................",
      "................",
      "................",
      "................",
      "................",
      "....###..###....",
      "....###..###....",
      "....###..###....",
      "...####..####...",
      "..#####..#####..",
      "................",
      "................",
      "................",
      "................",
      "................"
  };
  private static final String[] OFFHAND = {
      "................",
      "................",
      "....########....",
      "...##########...",
      "...##########...",
      "...##########...",
      "...##########...",
      "...##########...",
      "....########....",
      "....########....",
      ".....######.....",
      "......####......",
      ".......##.......",
      "................",
      "................",
      "................"
  };

  /**
   * Draws the silhouette of an empty equipment slot: each run of {@code #} in
   * its mask becomes one rect.
   */
  private void ghost(Canvas canvas, InvLayout.Spot spot) {
    String[] mask;
    switch (spot.kind) {
      case HEAD: mask = HEAD; break;
      case CHEST: mask = CHEST; break;
      case LEGS: mask = LEGS; break;
      case FEET: mask = FEET; break;
      case OFFHAND: mask = OFFHAND; break;
      default: return;
    }
    // Each row becomes one rect per run of '#': the row "...##########..." gives a single rect 10
    // pixels wide starting at x + 3.
    for (int row = 0; row < 16; row++) {
      String line = mask[row];
      int start = -1;
      // px reaches 16, one past the last column, so a run that touches the right edge is still
      // closed and drawn.
      for (int px = 0; px <= 16; px++) {
        boolean solid = px < 16 && line.charAt(px) == '#';
        if (solid && start < 0) start = px;
        if (!solid && start >= 0) {
          rect(canvas, GHOST, spot.x + start, spot.y + row, px - start, 1);
          start = -1;
        }
      }
    }
  }

  /** A small padlock over the slot, with a shadow, at the given opacity. */
  private void lockMark(Canvas canvas, int x, int y, float alpha) {
    // Clamped to 0..255 so an alpha slightly outside 0..1 still gives a valid byte.
    int a = Math.max(0, Math.min(255, Math.round(255 * alpha)));
    int[][] parts = {
        {1, 0, 5, 1},               // shackle top
        {1, 1, 1, 2},               // shackle left leg
        {5, 1, 1, 2},               // shackle right leg
        {0, 3, 7, 2},               // body
        {0, 5, 3, 2},               // body, lower left
        {4, 5, 3, 2},               // body, lower right
        {0, 7, 7, 1},               // body, bottom
    };
    // The dark shadow pass sits one pixel right and down; the white pass after it lands on top.
    for (int[] part : parts) rect(canvas, (a << 24) | 0x3F3F3F, x + part[0] + 1, y + part[1] + 1, part[2], part[3]);
    for (int[] part : parts) rect(canvas, (a << 24) | 0xFFFFFF, x + part[0], y + part[1], part[2], part[3]);
  }

  /** Where the held frame stands, in texture pixels; negative until placed. */
  private float mHeldX = -1, mHeldY = -1;

  /** The frame around the selected hotbar slot. */
  private void heldFrame(Canvas canvas, float x, float y) {
    // Floats, since the frame position comes from the glide. The frame is 22 texture pixels
    // square, starting 3 pixels above and left of the slot face.
    float s = mScale;
    float left = mLeft + (x - 3) * s;
    float top = (y - 3) * s;
    mFill.setColor(OUTLINE);
    canvas.drawRect(left, top, left + 22 * s, top + s, mFill);
    canvas.drawRect(left, top + 21 * s, left + 22 * s, top + 22 * s, mFill);
    canvas.drawRect(left, top + s, left + s, top + 21 * s, mFill);
    canvas.drawRect(left + 21 * s, top + s, left + 22 * s, top + 21 * s, mFill);
    // A one-pixel white ring drawn just inside the black outer ring.
    mFill.setColor(LIGHT);
    canvas.drawRect(left + s, top + s, left + 21 * s, top + 2 * s, mFill);
    canvas.drawRect(left + s, top + 20 * s, left + 21 * s, top + 21 * s, mFill);
    canvas.drawRect(left + s, top + 2 * s, left + 2 * s, top + 20 * s, mFill);
    canvas.drawRect(left + 20 * s, top + 2 * s, left + 21 * s, top + 20 * s, mFill);
  }

  /**
   * Eases the held frame to the new slot. Positions are rounded to whole
   * texture pixels so the frame never sits between pixels.
   */
  private ValueAnimator mHeldGlide;

  /**
   * The old animator is cancelled first, so only one glide ever moves mHeldX and mHeldY.
   */
  private void glideHeld(int hotbar, boolean animated) {
    InvLayout.Spot spot = mScreen.spot(InvLayout.Area.INV, hotbar + 36);
    // With no spot for this hotbar index the frame stays where it was.
    if (spot == null) return;
    if (mHeldGlide != null) mHeldGlide.cancel();
    // It jumps straight to the slot when no glide is asked for, when Motion is off, or when the
    // frame has never been placed.
    if (!animated || !Motion.enabled(getContext()) || mHeldX < 0) {
      mHeldX = spot.x;
      mHeldY = spot.y;
      return;
    }
    // Starts from the current position, even mid-glide, so a quick second change carries on
    // without a jump.
    float fromX = mHeldX;
    float fromY = mHeldY;
    int toX = spot.x;
    int toY = spot.y;
    ValueAnimator glide = ValueAnimator.ofFloat(0f, 1f);
    glide.setDuration(HELD_GLIDE_MS);
    glide.setInterpolator(Motion.EASE_OUT);
    glide.addUpdateListener(anim -> {
      float progress = (float) anim.getAnimatedValue();
      // With from 8, to 26 and progress 0.5 the frame stands at 17.
      mHeldX = Math.round(fromX + (toX - fromX) * progress);
      mHeldY = Math.round(fromY + (toY - fromY) * progress);
      invalidate();
    });
    mHeldGlide = glide;
    glide.start();
  }


  /**
   * Scaled touch slop in pixels; moving further than this on either axis cancels the press.
   */
  private final int mSlop;
  /**
   * The slot under the current touch, or null when no press is live or it was cancelled.
   */
  private InvLayout.Spot mDown;
  private float mDownX, mDownY;
  /**
   * Set once the long press fires, so the release that follows is not reported as a tap.
   */
  private boolean mLongFired;
  private final Runnable mLongPress = this::longPress;

  private final SlotsHelper mHelper;

  public InventoryView(Context context) {
    super(context);
    mFill.setAntiAlias(false); // crisp pixel edges
    mText.setTypeface(Typeface.MONOSPACE);
    // Read once here, so later changes to the device configuration are not picked up.
    mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    // The helper is both the accessibility delegate and the hover handler, so both use the same
    // virtual ids.
    mHelper = new SlotsHelper(this);
    ViewCompat.setAccessibilityDelegate(this, mHelper);
    setClickable(true);
    setFocusable(true);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops queued callbacks and the glide, so none of them act on this view after it is detached.
    removeCallbacks(mLongPress);
    removeCallbacks(mUnlight);
    if (mHeldGlide != null) mHeldGlide.cancel();
  }

  @Override
  public boolean dispatchHoverEvent(MotionEvent event) {
    // Hover events reach the helper first so touch exploration can focus single slots.
    if (mHelper.dispatchHoverEvent(event)) return true;
    return super.dispatchHoverEvent(event);
  }

  private InvLayout.Spot spotAt(float x, float y) {
    // Before the first measure the scale may be 0, and dividing by it would give no usable slot.
    if (mScale <= 0) return null;
    // Converts view pixels back to texture pixels, the reverse of the drawing math.
    return mScreen.at((x - mLeft) / mScale, y / mScale);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int action = e.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // a non-interactive screen takes no touch at all
        mDown = mInteractive ? spotAt(e.getX(), e.getY()) : null;
        // Returning false on a down outside any slot means the rest of this gesture is not sent
        // here.
        if (mDown == null) return false;
        mDownX = e.getX();
        mDownY = e.getY();
        mLongFired = false;
        // A pending unlight from an earlier tap would otherwise clear this new highlight.
        removeCallbacks(mUnlight);
        mLit = mDown.key();
        invalidate();
        // Fires after LONG_PRESS_MS unless the move, up or cancel paths remove it first.
        postDelayed(mLongPress, LONG_PRESS_MS);
        return true;
      case MotionEvent.ACTION_MOVE:
        // moving past the touch slop cancels the press
        if (mDown != null && (Math.abs(e.getX() - mDownX) > mSlop
            || Math.abs(e.getY() - mDownY) > mSlop)) {
          // Once cancelled, mDown is null, so the rest of the gesture returns false and the
          // release is not a tap.
          cancelTouch();
        }
        return mDown != null;
      case MotionEvent.ACTION_UP:
        InvLayout.Spot down = mDown;
        // Removed before checking mDown, so a long press can never fire after the finger is
        // lifted.
        removeCallbacks(mLongPress);
        mDown = null;
        if (down == null) return false;
        if (mLongFired) {
          postDelayed(mUnlight, 120);
          return true;
        }
        // the highlight stays briefly; only a release over the same slot is a tap
        postDelayed(mUnlight, 120);
        // Drifting within the slop onto another slot and releasing there gives no tap.
        InvLayout.Spot up = spotAt(e.getX(), e.getY());
        if (up != null && up.key().equals(down.key())) {
          // Runs the standard click handling first; the listener then gets the slot pressed at the
          // start.
          performClick();
          if (mListener != null) mListener.tap(down);
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancelTouch();
        // The highlight is restored by cancelTouch, and nothing is reported to the listener.
        return false;
      default:
        // Other actions, such as extra pointers, stay consumed only while a press is live.
        return mDown != null;
    }
  }

  /** Drops the current press and restores the lit slot. */
  private void cancelTouch() {
    // Restores mHeldLit at once rather than after the 120 ms used for a tap.
    removeCallbacks(mLongPress);
    mDown = null;
    mLit = mHeldLit;
    invalidate();
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  private void longPress() {
    // The press may have been cancelled between posting and running.
    if (mDown == null) return;
    // the release that follows must not also count as a tap
    mLongFired = true;
    if (mListener != null) mListener.longPress(mDown);
  }

  /** Tells accessibility services what each slot holds and offers both gestures. */
  private final class SlotsHelper extends ExploreByTouchHelper {

    SlotsHelper(View host) {
      super(host);
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
      // Returns -1 when the point is over no slot; otherwise the id is the slot's index in the
      // list.
      InvLayout.Spot spot = spotAt(x, y);
      return spot == null ? -1 : mScreen.slots.indexOf(spot);
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> ids) {
      // Every slot is reported in list order, so ids run from 0 to size - 1.
      for (int i = 0; i < mScreen.slots.size(); i++) ids.add(i);
    }

    @Override
    protected void onPopulateNodeForVirtualView(int id, AccessibilityNodeInfoCompat node) {
      // An id can outlast a layout change until the root is refreshed, so out-of-range ids get an
      // empty node.
      if (id < 0 || id >= mScreen.slots.size()) {
        node.setContentDescription("");
        node.setBoundsInParent(new Rect(0, 0, 1, 1)); // every node needs bounds
        return;
      }
      InvLayout.Spot spot = mScreen.slots.get(id);
      InvItem held = itemAt(spot);
      // Marks the selected hotbar slot, the same held + 36 rule used for the drawn frame.
      boolean lit = spot.area == InvLayout.Area.INV && spot.slot == mInv.held + 36;
      // The Labels callback gets the item, whether the slot is the selected hotbar slot, and
      // whether it is still awaiting confirmation.
      node.setContentDescription(mLabels == null ? spot.key()
          : mLabels.slot(spot, held, lit, mWaiting.contains(spot.key())));
      node.setBoundsInParent(slotBounds(spot));
      // Non-interactive screens still describe every slot but offer no actions.
      if (mInteractive) {
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK);
        node.setClickable(true);
        node.setLongClickable(true);
      }
    }

    @Override
    protected boolean onPerformActionForVirtualView(int id, int action, Bundle args) {
      if (id < 0 || id >= mScreen.slots.size() || !mInteractive || mListener == null) return false;
      InvLayout.Spot spot = mScreen.slots.get(id);
      if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
        // Reports the tap directly, without the touch highlight or performClick on the host.
        mListener.tap(spot);
        // The node is rebuilt so the new contents are announced, then a click event is sent for
        // that slot.
        invalidateVirtualView(id);
        sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;
      }
      if (action == AccessibilityNodeInfoCompat.ACTION_LONG_CLICK) {
        // Unlike a click, a long press refreshes no node and sends no event.
        mListener.longPress(spot);
        return true;
      }
      return false;
    }
  }
}
