package gg.melnonix.mobile.launch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.Press;

import net.telvira.pojavlaunch.GrabListener;
import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.MinecraftGLSurface;
import net.telvira.pojavlaunch.Tools;

import org.lwjgl.glfw.CallbackBridge;

/**
 * The launch screen. Shown over the content view while the game starts, and
 * lifted once the game paints a picture, grabs the pointer, or the lift rules
 * give another reason.
 *
 * <p>It shows the launch stage read from the game log. After a long wait on
 * one stage, or on a tap, it offers the log and a close action.
 */
public final class LaunchCurtain extends FrameLayout implements Logger.eventLogListener, GrabListener {

    private static final String TAG = "ProjectsCurtain";

    private static volatile LaunchCurtain sActive;
    /** Once true the screen is never shown again, even if re-created. */
    private static volatile boolean sGameShown;

    public static void attach(Activity activity, MinecraftGLSurface game, boolean installedMods) {
        // At most one curtain, and none once the game has been shown.
        if (sGameShown || sActive != null || game == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        LaunchCurtain curtain;
        try {
            curtain = new LaunchCurtain(activity, game, installedMods);
        } catch (RuntimeException e) {
            // A broken launch screen must never cost the player the game.
            Log.w(TAG, "launch screen unavailable", e);
            return;
        }
        content.addView(curtain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Set before begin so frame and back calls during begin already find this curtain.
        sActive = curtain;
        curtain.begin();
    }

    public static void dismissNow() {
        // A later attach sees this and shows nothing. The lift is instant, with no fade.
        sGameShown = true;
        LaunchCurtain curtain = sActive;
        if (curtain != null) curtain.lift("already running", false);
    }

    /** Called for each new game frame. */
    public static void onGameFrame() {
        // Read once into a local, since sActive can be cleared on another thread between the check
        // and the call.
        LaunchCurtain curtain = sActive;
        if (curtain != null && !curtain.mLifted) {
            curtain.frameArrived();
        } else if (sAwaitingFrame) {
            // The curtain is already gone, so the first frame after the lift is reported here.
            sAwaitingFrame = false;
            Log.i("ProjectsCurtain", "first frame " + (SystemClock.uptimeMillis() - sLiftedAt) + " ms after the lift");
        }
        if (TRACE) traceFrame();
    }

    /** Frames per second on the surface, gated by {@link #TRACE}. */
    private static void traceFrame() {
        long now = SystemClock.uptimeMillis();
        // The trace runs only when the curtain was shown, and only for the first 10 minutes (600
        // 000 ms).
        if (sShownAt == 0 || now - sShownAt > 600_000) return;
        sTraceFrames++;
        // The first frame opens the window; its own count is dropped so each report covers whole
        // seconds.
        if (sTraceSince == 0) {
            sTraceSince = now;
            Log.d("ProjectsCurtain", "trace: first frame on the surface " + (now - sShownAt) + " ms after shown");
            sTraceFrames = 0;
            return;
        }
        // Reports at most once per second.
        if (now - sTraceSince < 1_000) return;
        Log.d("ProjectsCurtain", "trace: " + sTraceFrames + " frames in " + (now - sTraceSince)
            + " ms, at " + (now - sShownAt) + " ms");
        sTraceSince = now;
        sTraceFrames = 0;
    }

    /** Off by default; {@code adb shell setprop log.tag.ProjectsCurtain DEBUG}. */
    private static final boolean TRACE = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    private static int sTraceFrames;
    private static long sTraceSince;

    /** Whether the last lift came before the first frame. */
    private static boolean sAwaitingFrame;

    /** When the curtain let go of the screen, uptime millis. */
    private static long sLiftedAt;

    /** When the curtain came on, for the fps trace. */
    private static long sShownAt;

    /** Brackets edge, dp. */
    private static final int WORDMARK_DP = 172;
    /** Emblem edge, dp. */
    private static final int EMBLEM_DP = 112;
    /** Interval of the lift check. */
    private static final long POLL_MS = 150;
    /** Delay from the resources line to the last stage. */
    private static final long RESOURCES_LINE_MS = 3_000;
    /** How far the column is pulled up, dp. */
    private static final int AIR_DP = 8;
    /** Edge of the sampled frame, px. */
    private static final int SAMPLE = 16;
    /** Time on one stage before the slow hint and the actions show. */
    private static final long SLOW_HINT_MS = 30_000;
    /** Interval between sheen passes. */
    private static final long SHEEN_EVERY_MS = 3_600;
    /** Delay before the first sheen pass. */
    private static final long SHEEN_FIRST_MS = 920;
    /** After this many failed polls, stop reading the surface and ride the signals. */
    private static final int MAX_POLL_ERRORS = 40;
    /** Duration of the lift animation. */
    private static final long LIFT_MS = 400;
    private final MinecraftGLSurface mGame;
    private final boolean mModsInFolder;
    private final boolean mMotion;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final long mStartedAt = SystemClock.uptimeMillis();
    private final View mColumn;
    private final ImageView mBrackets;
    private final ImageView mEmblem;
    private final ImageView mSheen;
    private final TextView mSlow;
    private final LinearLayout mActions;
    private final Paint mEmberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * PixelCopy scales the whole surface down into this 16x16 bitmap; mPixels holds its 256
     * pixels.
     */
    private final Bitmap mSample = Bitmap.createBitmap(SAMPLE, SAMPLE, Bitmap.Config.ARGB_8888);
    private final int[] mPixels = new int[SAMPLE * SAMPLE];
    /** When the launch reached the loading Minecraft stage, uptime millis. */
    private long mMinecraftAt;
    /** When the game started loading resources, uptime millis. */
    private volatile long mResourcesAt;
    /** Time of the last log line, uptime millis. */
    private volatile long mLastLogAt;
    private final Runnable mSheenPass = new Runnable() {
        @Override
        public void run() {
            if (mLifted) return;
            // Only an AnimatedVectorDrawable is repeated; anything else plays at most once.
            if (mSheen.getDrawable() instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable sheen = (AnimatedVectorDrawable) mSheen.getDrawable();
                // Rewind the finished pass so start() plays it again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) sheen.reset();
                start(sheen);
                mMain.postDelayed(this, SHEEN_EVERY_MS);
            }
        }
    };
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mLifted) return;
            long now = SystemClock.uptimeMillis();
            pollSurface();
            // A fresh snapshot each tick; LiftRules.reason returns null to keep waiting.
            mRules.startedAt = mStartedAt;
            mRules.stage = mStage;
            mRules.minecraftAt = mMinecraftAt;
            mRules.resourcesAt = mResourcesAt;
            mRules.lastLogAt = mLastLogAt;
            mRules.firstFrameAt = mFirstFrameAt;
            mRules.seesFrames = seesFrames();
            mRules.pictureAt = mPictureAt;
            mRules.loadDoneAt = mLoadDoneAt;
            String reason = LiftRules.reason(mRules, now);
            if (reason != null) {
                lift(reason, true);
                return;
            }
            // The alpha check fires this once per stage. showStage fades the hint back to 0, so a
            // new slow stage shows it again after another 30 s.
            if (mStageShownAt > 0 && now - mStageShownAt > SLOW_HINT_MS && mSlow.getAlpha() == 0) {
                fade(mSlow, 1f, 280L);
                showActions();
            }
            // Reposted only when no lift happened, so the loop ends with the lift.
            mMain.postDelayed(this, POLL_MS);
        }
    };
    private TextView mStatus;
    private TextView mStatusNext;
    private boolean mLifted;
    private boolean mRemoved;
    private boolean mSampling;
    /** Consecutive failed PixelCopy results; 3 (ERROR_SOURCE_NO_DATA) is not counted. */
    private int mPollErrors;
    /** What PixelCopy.request last reported, for the trace. */
    private int mLastCopyResult = Integer.MIN_VALUE;
    private long mFirstFrameAt;
    private volatile long mLoadDoneAt;
    /** When a picture showed while the game was still loading, uptime millis. */
    private long mPictureAt;
    /** The log reported the early title screen. */
    private volatile boolean mEarlyTitle;
    /**
     * Written under the lock on the log thread and read on the main thread.
     */
    private volatile int mStage = 0;
    private int mShownStage = -1;
    /** When the current stage was shown, uptime millis. */
    private long mStageShownAt;

    private final LiftRules.State mRules = new LiftRules.State();

    private LaunchCurtain(Activity activity, MinecraftGLSurface game, boolean modsInFolder) {
        super(activity);
        mGame = game;
        mModsInFolder = modsInFolder;
        mMotion = Motion.enabled(activity);
        setWillNotDraw(false);
        // Clickable so touches stop here and never pass through to the game below.
        setClickable(true);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(activity.getString(R.string.projects_launch_title));
        setBackgroundColor(ContextCompat.getColor(activity, R.color.projects_obsidian_950));
        float density = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        mColumn = column;

        FrameLayout emblem = new FrameLayout(activity);
        mBrackets = image(activity, WORDMARK_DP);
        mEmblem = image(activity, EMBLEM_DP);
        mSheen = image(activity, EMBLEM_DP);
        emblem.addView(mBrackets, new FrameLayout.LayoutParams(dp(WORDMARK_DP), dp(WORDMARK_DP), Gravity.CENTER));
        emblem.addView(mEmblem, new FrameLayout.LayoutParams(dp(EMBLEM_DP), dp(EMBLEM_DP), Gravity.CENTER));
        emblem.addView(mSheen, new FrameLayout.LayoutParams(dp(EMBLEM_DP), dp(EMBLEM_DP), Gravity.CENTER));
        column.addView(emblem, new LinearLayout.LayoutParams(dp(WORDMARK_DP), dp(WORDMARK_DP)));

        // Both rows are stacked in one frame so the handoff is a crossfade, not
        // a resized row, and the emblem above never moves.
        FrameLayout messages = new FrameLayout(activity);
        mStatus = text(activity, 15, R.color.projects_ash_300, R.font.figtree_semibold);
        mStatusNext = text(activity, 15, R.color.projects_ash_300, R.font.figtree_semibold);
        mStatusNext.setAlpha(0f);
        messages.addView(mStatus, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        messages.addView(mStatusNext, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(10);
        column.addView(messages, messageParams);
        mStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        mSlow = text(activity, 13, R.color.projects_ash_400, R.font.figtree_regular);
        mSlow.setText(R.string.projects_launch_slow);
        mSlow.setAlpha(0f);
        LinearLayout.LayoutParams slowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slowParams.topMargin = dp(6);
        column.addView(mSlow, slowParams);

        mActions = new LinearLayout(activity);
        mActions.setOrientation(LinearLayout.HORIZONTAL);
        mActions.setGravity(Gravity.CENTER);
        mActions.addView(action(activity, R.string.projects_launch_show_log, view -> showLog()));
        mActions.addView(action(activity, R.string.projects_launch_close, view -> Tools.dialogForceClose(getContext())));
        // Hidden like mSlow until showActions fades them in.
        mActions.setAlpha(0f);
        mActions.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(12);
        column.addView(mActions, actionsParams);

        addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Moves the column up 8 dp from the centre; onSizeChanged places the glows to match.
        column.setTranslationY(-AIR_DP * density);
    }

    /**
     * Rounds to whole pixels; 172 dp at density 2.75 gives 473 px.
     */
    private int dp(int units) {
        return Math.round(units * getResources().getDisplayMetrics().density);
    }

    private static ImageView image(Context context, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private static TextView text(Context context, int sizeSp, int colorRes, int fontRes) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        view.setTypeface(ResourcesCompat.getFont(context, fontRes));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    @Override
    public void onEventLogged(String text) {
        long now = SystemClock.uptimeMillis();
        // Every line updates the last log time, not just stage changes.
        mLastLogAt = now;
        // Shared with showResources on the main thread. Runs on whatever thread the logger calls
        // from, so the views are only touched through mMain.
        synchronized (this) {
            int stage = LaunchStages.advance(mStage, text);
            // The mods stage shows only when there are mods in the folder.
            if (stage == 2 && !mModsInFolder) stage = mStage;
            // The stage only ever rises; a line that maps to an earlier stage is ignored.
            if (stage > mStage) {
                mStage = stage;
                mMain.post(() -> showStage(true));
            }
            // Only the first resources line counts. The last stage follows 3 s later unless
            // another line has reached it first.
            if (mResourcesAt == 0 && LaunchStages.loadingResources(text)) {
                mResourcesAt = now;
                Log.i(TAG, "resources after " + (now - mStartedAt) + " ms");
                mMain.postDelayed(this::showResources, RESOURCES_LINE_MS);
            }
            if (!mEarlyTitle && LaunchStages.earlyTitle(text)) {
                mEarlyTitle = true;
                Log.i(TAG, "early title screen after " + (now - mStartedAt) + " ms");
            }
            if (mLoadDoneAt == 0 && LaunchStages.loadDone(text)) {
                mLoadDoneAt = now;
                Log.i(TAG, "load done after " + (now - mStartedAt) + " ms");
            }
        }
    }

    /** Runs RESOURCES_LINE_MS after the resources line and moves on to the last stage. */
    private void showResources() {
        if (mLifted) return;
        synchronized (this) {
            // A stage already at 4 is left alone, so this never lowers it.
            if (mStage >= 4) return;
            mStage = 4;
        }
        showStage(true);
    }

    @Override
    public void onGrabState(boolean value) {
        // Posted because lift touches views and the grab callback may come from another thread. A
        // release (false) never lifts.
        if (value) mMain.post(() -> lift("pointer grabbed", true));
    }

    /** Crossfades row: text in, up from 4 dp. Reduced: set in place, no fade-through. */
    private void showStage(boolean animate) {
        if (mLifted) return;
        int stage = mStage;
        // Several posts can arrive for one stage change; only the first redraws.
        if (stage == mShownStage) return;
        mShownStage = stage;
        // Resetting this restarts the 30 s slow hint timer on every new stage.
        long now = mStageShownAt = SystemClock.uptimeMillis();
        // Recorded the first time stage 3 or later shows, even when 4 is reached straight from the
        // resources delay.
        if (stage >= 3 && mMinecraftAt == 0) mMinecraftAt = now;
        Log.i(TAG, "stage " + stage + " after " + (now - mStartedAt) + " ms");
        String next = getContext().getString(stageText(stage));
        // A new stage hides the slow hint again.
        if (mSlow.getAlpha() > 0f) fade(mSlow, 0f, 190);
        // Not laid out means no animation would be seen, so the text is set in place and any
        // running crossfade is dropped.
        if (!animate || !mMotion || !isLaidOut()) {
            mStatus.animate().cancel();
            mStatusNext.animate().cancel();
            mStatus.setText(next);
            mStatus.setAlpha(1f);
            mStatus.setTranslationY(0f);
            mStatusNext.setAlpha(0f);
            return;
        }
        float lift = 4f * getResources().getDisplayMetrics().density;
        TextView previous = mStatus;
        TextView incoming = mStatusNext;
        incoming.animate().cancel();
        incoming.setText(next);
        incoming.setAlpha(0f);
        incoming.setTranslationY(lift);
        previous.animate().cancel();
        // Out: a quick fade up. In: from 4 dp below, after the exit has started.
        previous.animate().alpha(0f).translationY(-lift).setStartDelay(0)
            .setDuration(150L).setInterpolator(Motion.EASE_IN).start();
        incoming.animate().alpha(1f).translationY(0f).setStartDelay(60L)
            .setDuration(280L).setInterpolator(Motion.EASE_OUT).start();
        // Only the visible row is a live region, so the outgoing one stays silent.
        incoming.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        previous.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        // The two rows swap roles, so the next change fades out whichever row is visible now.
        mStatus = incoming;
        mStatusNext = previous;
    }

    private void start(Drawable drawable) {
        if (mLifted || !(drawable instanceof Animatable)) return;
        try {
            ((Animatable) drawable).start();
        } catch (RuntimeException e) {
            // A drawable that refuses to animate is not fatal.
            Log.w(TAG, "animation unavailable", e);
        }
    }

    private void stopAnimations() {
        for (ImageView image : new ImageView[] {mEmblem, mSheen, mBrackets}) {
            Drawable drawable = image.getDrawable();
            if (drawable instanceof Animatable && ((Animatable) drawable).isRunning()) {
                ((Animatable) drawable).stop();
            }
        }
    }

    /** Whether this start can read pixels from the surface at all. */
    private boolean seesFrames() {
        View view = mGame.getRenderView();
        // A TextureView is read through getBitmap() in frameArrived(), not PixelCopy.
        if (view instanceof android.view.TextureView) return true;
        return view instanceof SurfaceView
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && mPollErrors <= MAX_POLL_ERRORS;
    }

    /** Requests a PixelCopy of the surface, at most one at a time. */
    private void pollSurface() {
        // PixelCopy needs API 24. Polling stops once a picture is noted, or after 41 consecutive
        // counted failures.
        if (mSampling || mPictureAt > 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
            || mPollErrors > MAX_POLL_ERRORS) return;
        View view = mGame.getRenderView();
        if (!(view instanceof SurfaceView)) return;
        SurfaceView surface = (SurfaceView) view;
        // A request on a surface that is not valid yet is skipped, not counted.
        if (!surface.getHolder().getSurface().isValid()) return;
        // Keeps at most one request in flight; cleared in the callback, which runs on mMain.
        mSampling = true;
        try {
            PixelCopy.request(surface, mSample, result -> {
                mSampling = false;
                if (mLifted) return;
                if (TRACE && result != mLastCopyResult) {
                    Log.d(TAG, "trace: PixelCopy result " + result
                        + " at " + (SystemClock.uptimeMillis() - mStartedAt) + " ms");
                }
                mLastCopyResult = result;
                if (result == PixelCopy.SUCCESS) {
                    // A success resets the count, so only consecutive failures add up to the
                    // limit.
                    mPollErrors = 0;
                    onSample();
                } else if (result != PixelCopy.ERROR_SOURCE_NO_DATA) {
                    // NO_DATA is not counted as a failure.
                    mPollErrors++;
                }
            }, mMain);
        } catch (RuntimeException e) {
            // A request that throws counts as a failed poll.
            mSampling = false;
            mPollErrors++;
        }
    }

    private void frameArrived() {
        if (mLifted) return;
        long now = SystemClock.uptimeMillis();
        if (mFirstFrameAt == 0) {
            mFirstFrameAt = now;
            Log.i(TAG, "first frame after " + (now - mStartedAt) + " ms");
        }
        // TextureView reads run at most every 100 ms and stop once a picture is noted.
        if (mPictureAt > 0 || now - mLastSampleAt < 100) return;
        mLastSampleAt = now;
        mMain.post(() -> {
            if (mLifted) return;
            View view = mGame.getRenderView();
            if (!(view instanceof android.view.TextureView)
                || !((android.view.TextureView) view).isAvailable()) return;
            try {
                ((android.view.TextureView) view).getBitmap(mSample);
                onSample();
            } catch (RuntimeException e) {
                // A failed read is ignored.
            }
        });
    }

    private long mLastSampleAt;

    /** Checks the sampled frame for a picture and lifts on one, unless the game is still loading behind it. */
    private void onSample() {
        long now = SystemClock.uptimeMillis();
        if (mFirstFrameAt == 0) {
            mFirstFrameAt = now;
            Log.i(TAG, "first frame after " + (now - mStartedAt) + " ms");
        }
        mSample.getPixels(mPixels, 0, SAMPLE, 0, 0, SAMPLE, SAMPLE);
        if (TRACE) {
            Log.d(TAG, "trace: sample " + FrameContent.describe(mPixels)
                + " at " + (now - mStartedAt) + " ms");
        }
        if (FrameContent.hasPicture(mPixels)) {
            // Once mPictureAt is set, pollSurface and frameArrived stop sampling, so the lift is
            // left to LiftRules from then on.
            if (mEarlyTitle && mLoadDoneAt == 0) {
                // The early title shows before loading has ended: note the
                // picture and leave the lift to the rules.
                if (mPictureAt == 0) {
                    mPictureAt = now;
                    Log.i(TAG, "picture after " + (now - mStartedAt) + " ms, the game still loading behind it");
                }
                return;
            }
            lift("picture", true);
        }
    }

    private TextView action(Context ctx, int label, OnClickListener click) {
        TextView button = text(ctx, 14, R.color.projects_ash_300, R.font.figtree_semibold);
        button.setText(label);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setBackgroundResource(R.drawable.projects_row_ripple);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(click);
        Press.attach(button, Press.Style.BUTTON);
        return button;
    }

    /** Fades the actions in, once, with the slow hint or on a tap. */
    private void showActions() {
        // Once visible, the actions stay; later taps and slow hints do nothing.
        if (mLifted || mActions.getVisibility() == View.VISIBLE) return;
        mActions.setVisibility(View.VISIBLE);
        fade(mActions, 1f, 280L);
    }

    private void showLog() {
        View log = ((Activity) getContext()).findViewById(R.id.mainLoggerView);
        // The log view is made visible while the curtain fades over it.
        lift("log shown", true);
        if (log != null) log.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view can be detached without a lift, for example when the activity goes away.
        // Marking it lifted makes every posted task return early. sGameShown stays unchanged, so a
        // later attach may still show a curtain.
        if (!mLifted) {
            mLifted = true;
            detachSources();
        }
        stopAnimations();
        mMain.removeCallbacksAndMessages(null);
        if (sActive == this) sActive = null;
    }

    private void begin() {
        sShownAt = mStartedAt;
        Log.i(TAG, "shown");
        if (TRACE) Log.d(TAG, "trace: on, sample " + SAMPLE + "x" + SAMPLE);
        // Shows the stage 0 text at once, with no crossfade.
        showStage(false);
        if (mMotion) {
            // Animated art with motion on; reduced motion gets the static art.
            mBrackets.setImageResource(R.drawable.projects_launch_brackets);
            mEmblem.setImageResource(R.drawable.projects_launch_emblem_in);
            mSheen.setImageResource(R.drawable.projects_launch_sheen);
            start(mEmblem.getDrawable());
            // The brackets follow the emblem.
            mMain.postDelayed(() -> start(mBrackets.getDrawable()), 160);
            if (mSheen.getDrawable() instanceof AnimatedVectorDrawable) {
                mMain.postDelayed(mSheenPass, SHEEN_FIRST_MS);
            }
            mColumn.setAlpha(1f);
        } else {
            mBrackets.setImageResource(R.drawable.projects_launch_brackets_static);
            mEmblem.setImageResource(R.drawable.projects_launch_emblem);
        }
        // Listeners are added last, so every callback finds the views and art in place.
        Logger.addLogListener(this);
        CallbackBridge.addGrabListener(this);
        // The first lift check runs one interval (150 ms) after the curtain shows.
        mMain.postDelayed(mTick, POLL_MS);
    }

    private void fade(View view, float alpha, long duration) {
        view.animate().cancel();
        if (!mMotion) {
            view.setAlpha(alpha);
            return;
        }
        view.animate().alpha(alpha).setStartDelay(0).setDuration(duration).setInterpolator(Motion.EASE_OUT).start();
    }

    private void lift(String reason, boolean animate) {
        if (mLifted) return;
        mLifted = true;
        // Setting this first keeps attach from ever showing a curtain again, even if the activity
        // is re-created after the lift.
        sGameShown = true;
        long lifted = sLiftedAt = SystemClock.uptimeMillis();
        // Only a lift before any frame leaves a first frame to report; onGameFrame logs it once
        // the curtain is gone.
        sAwaitingFrame = mFirstFrameAt == 0;
        Log.i(TAG, "lifted (" + reason + ") after " + (lifted - mStartedAt)
            + " ms, stage " + mStage);
        // Listeners and the tick are dropped before the fade, so no log line, grab or poll reaches
        // the view while it fades.
        detachSources();
        // The fade only runs while attached, since withEndAction would never fire on a detached
        // view and the curtain would stay in its parent.
        if (animate && mMotion && isAttachedToWindow()) {
            mColumn.animate().scaleX(1.05f).scaleY(1.05f).setDuration(LIFT_MS)
                .setInterpolator(Motion.EASE_DRAWER).start();
            animate().alpha(0f).setDuration(LIFT_MS).setInterpolator(Motion.EASE_IN_OUT)
                .withEndAction(this::remove).start();
        } else {
            remove();
        }
    }

    /** Everything that can still call into the view, detached before the fade. */
    private void detachSources() {
        mMain.removeCallbacks(mTick);
        Logger.removeLogListener(this);
        CallbackBridge.removeGrabListener(this);
    }

    /**
     * Safe to call twice, for example from the fade's end action and again after a direct lift.
     */
    private void remove() {
        if (mRemoved) return;
        mRemoved = true;
        stopAnimations();
        mMain.removeCallbacksAndMessages(null);
        ViewGroup parent = (ViewGroup) getParent();
        // removeView triggers onDetachedFromWindow, which finds mLifted already set.
        if (parent != null) parent.removeView(this);
        if (sActive == this) sActive = null;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Both glows are centred behind the emblem, which sits 8 dp above the
        // centre line and 24 dp above the column's middle.
        float density = getResources().getDisplayMetrics().density;
        float cx = width / 2f;
        // The emblem sits 8 dp (AIR_DP) plus 24 dp above the centre line. At density 2.75 on
        // 1080x2400 that gives cy = 1200 - 22 - 66 = 1112.
        float cy = height / 2f - AIR_DP * density - dp(24);
        // 45% of the longer edge, such as 1080 px on a 2400 px screen.
        float radius = Math.max(width, height) * 0.45f;
        // The alpha falls to 0 at the rim, and CLAMP keeps everything past the radius transparent.
        mEmberPaint.setShader(new RadialGradient(cx, cy, radius,
            new int[] {0x663F0A0A, 0x243F0A0A, 0x003F0A0A},
            new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        // The gold glow has a fixed size, 150 dp, whatever the screen.
        float glow = dp(150);
        mGoldPaint.setShader(new RadialGradient(cx, cy, glow,
            new int[] {0x2EE89A2C, 0x12E89A2C, 0x00E89A2C},
            new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mEmberPaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mGoldPaint);
    }

    /** Consumes every touch; a tap shows the actions. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release counts, so one tap shows the actions once.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) showActions();
        // Every touch is consumed, so nothing reaches the game while the curtain shows.
        return true;
    }

    /**
     * The activity forwards key events here. Back is consumed while the curtain
     * shows, and its release shows the actions.
     */
    public static boolean onBack(KeyEvent event) {
        LaunchCurtain curtain = sActive;
        // Once lifted or gone, back goes to the activity as usual.
        if (curtain == null || curtain.mLifted
            || event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) curtain.showActions();
        // Both the press and the release are consumed so the activity never sees half of a back
        // press.
        return true;
    }

    /**
     * Stages run 0 to 4; any other value shows the preparing text.
     */
    private static int stageText(int stage) {
        switch (stage) {
            case 1: return R.string.projects_launch_java;
            case 2: return R.string.projects_launch_mods;
            case 3: return R.string.projects_launch_minecraft;
            case 4: return R.string.projects_launch_almost;
            default: return R.string.projects_launch_preparing;
        }
    }
}
