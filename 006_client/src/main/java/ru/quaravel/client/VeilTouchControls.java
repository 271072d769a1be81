/*
 * Adapts the bundled control layout for touch play and adds a full-size overlay that turns taps on
 * the game's hotbar into key presses. prepare swaps an untouched bedrock layout for the touch
 * layout file. install then hides one named button, replaces text labels with VeilTouchArt icons,
 * and adds the thumbstick, the mining handler and this overlay. showHotbar later posts hotbar
 * geometry into bounds, and until then the overlay ignores touches.
 */
package ru.quaravel.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.MinecraftGLSurface;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlInterface;

import org.lwjgl.glfw.CallbackBridge;

import ru.quaravel.installer.Payload;

final class VeilTouchControls extends View implements GrabListener {
    static final String FILE = "QuaraVel-crosshair.json";
    private static final String ASSET = "veil/controls-touch.json";
    private static final String PREVIOUS = "QuaraVel-touch.json";
    private static final String PREVIOUS_STOCK =
            "4a060bcc4bbd3b9259ccd7a82fd31d8e5dbe634886495a10099d3e9b93a8d90d";
    private static final int SLOTS = 9;
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] RELEASED = new int[0];

    private final ControlLayout controls;
    private final VeilTouchArt inventory;
    private final VeilThumbstick thumbstick;
    private final Rect dock = new Rect();
    /**
     * Geometry in the layout validHotbar checks: 3 and 4 are the hotbar's left and top, 5 and 6
     * its width and height, 7 and 8 the size of that coordinate space. Null until the first
     * showHotbar.
     */
    private int[] bounds;
    /**
     * Target under the finger at touch down: 0 to 8 for slots, SLOTS for the inventory dock, -1
     * for none.
     */
    private int pending = -1;

    private VeilTouchControls(ControlLayout controls, boolean touch, VeilThumbstick thumbstick) {
        super(controls.getContext());
        this.controls = controls;
        this.thumbstick = thumbstick;
        // This overlay draws the thumbstick, so any change in its look must redraw this view.
        if (thumbstick != null) thumbstick.onVisualChange(this::invalidate);
        inventory = touch ? new VeilTouchArt(getContext(), R.drawable.touch_ellipsis) : null;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Only a byte-exact copy of the bundled bedrock layout, compared by SHA-256 hex, is
     * redirected; edited or other files are returned as they are. PREVIOUS wins only while FILE
     * does not exist and PREVIOUS differs from PREVIOUS_STOCK.
     */
    static File prepare(Context context, File selected) throws Exception {
        if (!"QuaraVel-bedrock.json".equals(selected.getName())) return selected;
        String digest;
        try (InputStream input = context.getAssets().open("veil/controls-bedrock.json")) {
            digest = Payload.hex(MessageDigest.getInstance("SHA-256").digest(
                    ApkUpdate.read(input, 200_000)));
        }
        if (!digest.equals(Payload.hash(selected))) return selected;

        File touch = new File(selected.getParentFile(), FILE);
        File previous = new File(selected.getParentFile(), PREVIOUS);
        if (!touch.isFile() && previous.isFile() && !PREVIOUS_STOCK.equals(Payload.hash(previous)))
            return previous;
        VeilPreparation.seed(context, ASSET, touch);
        return touch;
    }

    /**
     * Both files get the hotbar overlay, but install gives icons, the thumbstick and the inventory
     * dock to FILE alone.
     */
    static boolean usesTouchHotbar(String profile) {
        return FILE.equals(profile) || PREVIOUS.equals(profile);
    }

    static void install(MainActivity activity, String profile, File layoutFile) {
        boolean touch = FILE.equals(profile);
        ControlLayout controls = activity.findViewById(R.id.main_control_layout);
        if (controls == null) return;
        for (ControlInterface button : controls.getButtonChildren()) {
            ControlData data = button.getProperties();
            View view = button.getControlView();
            // Matched by first key code and exact name together; it is hidden for every profile,
            // and any press it holds is cancelled first.
            if (data.keycodes != null && data.keycodes.length > 0 && data.keycodes[0] == 74 &&
                    "Дневник".equals(data.name)) {
                data.displayInMenu = false;
                data.displayInGame = false;
                button.cancelPress();
                view.setVisibility(View.GONE);
                continue;
            }
            if (!touch || data.keycodes == null || data.keycodes.length == 0) continue;
            int icon = VeilTouchArt.forKey(data.keycodes[0], data.displayInMenu);
            // The label moves into the content description, so it can still be announced after the
            // text is cleared.
            if (icon != 0 && view instanceof TextView) {
                view.setContentDescription(data.name);
                ((TextView) view).setText("");
                view.setForeground(new VeilTouchArt(view.getContext(), icon));
            }
        }
        if (!usesTouchHotbar(profile)) return;
        VeilThumbstick thumbstick = touch ? new VeilThumbstick(controls) : null;
        if (thumbstick != null) {
            controls.setMotionEventSplittingEnabled(true);
            MinecraftGLSurface surface = controls.getGameSurface();
            // The instance is not stored; it installs itself as the surface's touch listener.
            if (surface != null && layoutFile != null) new VeilTouchMining(controls, surface, layoutFile);
            controls.addView(thumbstick, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.LEFT));
        }
        // Added last and full size, so it sits above every button; touches it does not claim fall
        // through to the views beneath.
        controls.addView(new VeilTouchControls(controls, touch, thumbstick), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts only a 180 by 20 hotbar centered horizontally and 21 above the bottom, in a space
     * from 180 by 21 up to 8192 per side. Example: a 400 by 240 space requires left 110 and top
     * 219.
     */
    static boolean validHotbar(int[] bounds) {
        return bounds != null && bounds.length == SLOTS && bounds[0] == 3 &&
                bounds[1] == 0 && bounds[2] == 0 && bounds[5] == 180 &&
                bounds[6] == 20 && bounds[7] >= 180 &&
                bounds[8] >= 21 && bounds[7] <= 8192 && bounds[8] <= 8192 &&
                bounds[3] == bounds[7] / 2 - 90 &&
                bounds[4] == bounds[8] - 21;
    }

    static boolean showHotbar(MainActivity activity, int[] bounds) {
        ControlLayout controls = activity.findViewById(R.id.main_control_layout);
        if (controls == null) return false;
        // Copied so the caller may reuse its array; the result only says whether the update was
        // queued, not whether an overlay was found.
        int[] value = bounds.clone();
        return controls.post(() -> {
            for (int index = 0; index < controls.getChildCount(); index++) {
                View child = controls.getChildAt(index);
                if (child instanceof VeilTouchControls) {
                    VeilTouchControls view = (VeilTouchControls) child;
                    view.bounds = value;
                    view.invalidate();
                    return;
                }
            }
        });
    }

    /**
     * Example: a 400 by 240 space with the hotbar at 110,219 and a 1600 by 960 view; a touch at
     * 880,900 gives px 110 and py 6, so slot 110 * 9 / 180 = 5.
     */
    static int slotAt(float x, float y, int width, int height, int[] bounds) {
        if (bounds == null || width <= 0 || height <= 0) return -1;
        float px = x * bounds[7] / width - bounds[3];
        float py = y * bounds[8] / height - bounds[4];
        return px < 0 || px >= bounds[5] || py < 0 || py >= bounds[6] ? -1 :
                (int) (px * SLOTS / bounds[5]);
    }

    /**
     * The dock starts spacing past the hotbar's right end and is centered on its height. With the
     * values above, button 120 and spacing 9: right is 1169, top 856 is clamped to 840.
     */
    static void inventoryBounds(Rect out, int width, int height, int button, int spacing, int[] bounds) {
        int right = Math.round((float) ((bounds[3] + bounds[5]) * width) / bounds[7]) + spacing;
        int top = Math.round(((float) (bounds[4] + bounds[6] * 0.5f) * height / bounds[8])) - button / 2;
        top = Math.max(0, Math.min(top, height - button));
        out.set(right, top, Math.min(width, right + button), top + button);
    }

    private boolean inGame() {
        return bounds != null && CallbackBridge.isGrabbing() && !controls.getModifiable() &&
                controls.areControlVisible();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (thumbstick != null) thumbstick.drawControl(canvas);
        if (!inGame() || inventory == null) return;
        inventoryBounds(dock, getWidth(), getHeight(), dp(this, 40), dp(this, 3), bounds);
        inventory.setBounds(dock);
        inventory.setState(pending == SLOTS ? PRESSED : RELEASED);
        inventory.draw(canvas);
    }

    private int targetAt(float x, float y) {
        int slot = slotAt(x, y, getWidth(), getHeight(), bounds);
        if (slot >= 0 || inventory == null) return slot;
        inventoryBounds(dock, getWidth(), getHeight(), dp(this, 40), dp(this, 3), bounds);
        return dock.contains((int) x, (int) y) ? SLOTS : -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!inGame()) {
            pending = -1;
            return false;
        }
        int target = targetAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pending = target;
                invalidate();
                // Claiming the stream only when the touch starts on a target lets other touches
                // reach the buttons below.
                return target >= 0;
            case MotionEvent.ACTION_UP:
                int slot = pending;
                // The key fires only when the finger lifts on the target it went down on: slots 0
                // to 8 send 49 to 57, the dock sends 69.
                if (slot >= 0 && target == slot) {
                    CallbackBridge.sendKeyPress(target == SLOTS ? 69 : target + 49);
                    performClick();
                }
                pending = -1;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pending = -1;
                invalidate();
                return true;
            default:
                return pending >= 0;
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CallbackBridge.addGrabListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        CallbackBridge.removeGrabListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onGrabState(boolean value) {
        post(() -> {
            if (!value) pending = -1;
            invalidate();
        });
    }

    @Override public void onWindowFocusChanged(boolean value) {
        super.onWindowFocusChanged(value);
        if (!value) {
            pending = -1;
            // Focus loss also cancels every layout button's press, not only this overlay's pending
            // tap.
            for (ControlInterface button : controls.getButtonChildren()) button.cancelPress();
        }
        invalidate();
    }
}
