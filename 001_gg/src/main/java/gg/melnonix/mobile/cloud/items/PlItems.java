package gg.melnonix.mobile.cloud.items;

import android.util.Log;

import java.io.File;

/**
 * Bridge to the native item-art writer in libplitems.so. When the library is
 * not in the build, callers fall back to the stand-in icons.
 */
public final class PlItems {
    public static final int REVISION = 6;

    private static final String TAG = "ProjectsItemArt";

    /**
     * The library is loaded once, when the class is first used, and a failed load is never
     * retried.
     */
    private static final boolean LOADED = load();

    private PlItems() {
    }

    private static boolean load() {
        // Any Throwable, such as UnsatisfiedLinkError, counts as the library not being in the
        // build.
        try {
            System.loadLibrary("plitems");
            return true;
        } catch (Throwable e) {
            // Not in this build: only stand-ins are drawn.
            Log.i(TAG, "pl-items is not in this build: stand-ins only");
            return false;
        }
    }

    public static boolean available() {
        return LOADED;
    }

    /** The size to draw a source of {@code size} pixels at. */
    public static int blockSize(int size) {
        // This follows the same rule as ItemIndex.drawingSize, so 64 gives 32.
        return ItemIndex.drawingSize(size);
    }

    /**
     * Runs the native writer on {@code pack}, writing into {@code out}.
     *
     * @return the writer's result; false when the library is missing or fails.
     */
    static boolean build(File pack, File out, String factory, int resources) {
        // This check comes first because calling a native method whose library never loaded
        // throws.
        if (!LOADED) {
            return false;
        }
        out.mkdirs();
        try {
            return nativeBuild(pack.getAbsolutePath(), out.getAbsolutePath(), factory, resources);
        } catch (Throwable e) {
            // A failure in the native code counts as nothing written.
            Log.w(TAG, "pl-items failed", e);
            return false;
        }
    }

    private static native boolean nativeBuild(String pack, String out, String factory, int resources);
}
