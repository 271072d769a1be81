/*
 * Dispatches int-array messages tagged by TYPE. Boot progress goes to VeilBootOverlay and hotbar
 * requests go to VeilTouchControls. A nine-int message of 2 followed by zeros opens the skin
 * picker, and any other message is treated as an input-area message that enables or disables the
 * touch text input. The checks run in that order, and the first match consumes the message.
 */
package ru.quaravel.client;

import android.content.Intent;
import android.graphics.RectF;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.customcontrols.keyboard.TouchCharInput;

public final class VeilInputBridge {
    // ASCII "VEIL"
    public static final int TYPE = 0x5645494C;

    private VeilInputBridge() {}

    /**
     * Returns false when nothing matches or no suitable touch input exists; for input-area
     * messages it returns what input.post reports.
     */
    public static boolean handle(int[] data) {
        if (VeilBootOverlay.validProgress(data)) {
            VeilBootOverlay.onProgress(data);
            return true;
        }
        if (VeilTouchControls.validHotbar(data)) {
            VeilBootOverlay.onInputSignal();
            TouchCharInput input = MainActivity.touchCharInput;
            boolean shown = input != null && input.getContext() instanceof MainActivity &&
                    VeilTouchControls.showHotbar((MainActivity) input.getContext(), data);
            return shown;
        }
        if (skinRequest(data)) {
            VeilBootOverlay.onInputSignal();
            TouchCharInput input = MainActivity.touchCharInput;
            if (input == null || !(input.getContext() instanceof MainActivity)) return false;
            MainActivity activity = (MainActivity) input.getContext();
            activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, VeilSkinPickerActivity.class)));
            return true;
        }
        if (!valid(data)) return false;
        VeilBootOverlay.onInputSignal();
        TouchCharInput input = MainActivity.touchCharInput;
        if (input == null) return false;
        // The copy is applied later on the input's queue, so later writes to the caller's array
        // cannot change it.
        int[] copy = data.clone();
        return input.post(() -> apply(input, copy));
    }

    private static boolean skinRequest(int[] data) {
        if (data == null || data.length != 9 || data[0] != 2) return false;
        for (int index = 1; index < data.length; ++index)
            if (data[index] != 0) return false;
        return true;
    }

    /**
     * [0] is enable, [1] and [2] are flags, and [3..6] give x, y, width and height in a reference
     * space of [7] by [8], which must lie within 240–8192 by 200–8192. The rectangle must fit
     * inside that space even when the message disables input.
     */
    static boolean valid(int[] data) {
        if (data == null || data.length != 9) return false;
        if (data[0] != 0 && data[0] != 1) return false;
        if (data[1] != 0 && data[1] != 1 || data[2] != 0 && data[2] != 1) return false;
        if (data[7] < 240 || data[8] < 200 || data[7] > 8_192 || data[8] > 8_192) return false;
        if (data[3] < 0 || data[4] < 0 || data[5] <= 0 || data[6] <= 0) return false;
        return data[5] <= data[7] && data[6] <= data[8] &&
                data[3] + data[5] <= data[7] && data[4] + data[6] <= data[8];
    }

    /**
     * Scales the reference rectangle to the view. Example: x 100 and width 200 in a 1000-wide
     * reference on a 2000-pixel view give left 200 and right 600.
     */
    public static RectF rectangle(int[] data, int width, int height) {
        return new RectF(data[3] * (float) width / data[7],
                data[4] * (float) height / data[8],
                (data[3] + data[5]) * (float) width / data[7],
                (data[4] + data[6]) * (float) height / data[8]);
    }

    static void apply(TouchCharInput input, int[] data) {
        if (data[0] == 0) input.disable();
        else {
            if (input.getContext() instanceof MainActivity)
                ((MainActivity) input.getContext()).updateVeilInputArea(data);
            input.configureVeilInput(data[1] == 1, data[2] == 1);
            input.enable();
        }
    }
}
