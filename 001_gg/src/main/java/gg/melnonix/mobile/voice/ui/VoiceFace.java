package gg.melnonix.mobile.voice.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.ui.AvatarView;
import gg.melnonix.mobile.voice.VoiceState;

import java.util.Locale;

/** A person's portrait in the room with a ring painted around the rendered tile. */
public final class VoiceFace extends FrameLayout {

  /**
   * Sizes below derive from density d; with d = 2 the gap is 4 px, the stroke 4 px and the inset 8
   * px.
   */
  private final @NonNull AvatarView mAvatar;
  private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float mStroke;
  private final float mGap;
  private final RectF mTile = new RectF();

  private boolean mSpeaking;
  private float mRingAlpha;
  private @Nullable ValueAnimator mFade;

  public VoiceFace(@NonNull Context c, int dp) {
    super(c);
    var d = c.getResources().getDisplayMetrics().density;
    mGap = 2f * d; // the breathing room between the portrait and the ring
    // With d below 1 the stroke stays at 2 px rather than shrinking with density.
    mStroke = Math.max(2f, 2f * d); // a ring you can actually see, not a hairline
    var inset = Math.round(4f * d); // the ring lives outside
    mAvatar = new AvatarView(c);
    mAvatar.setSurfaceColor(ContextCompat.getColor(c, R.color.projects_obsidian_800));
    mAvatar.setCentered(true);
    // The avatar is shrunk by the inset on each side so the ring fits inside this view; dp = 48 at
    // d = 2 gives 96 - 16 = 80 px.
    addView(
        mAvatar,
        new LayoutParams(
            Math.round(dp * d) - 2 * inset, Math.round(dp * d) - 2 * inset, Gravity.CENTER));
    mRing.setStyle(Paint.Style.STROKE);
    mRing.setStrokeWidth(mStroke);
    mRing.setColor(ContextCompat.getColor(c, R.color.projects_jade_400));
    setWillNotDraw(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public @NonNull AvatarView avatar() {
    return mAvatar;
  }

  public void setPerson(@NonNull Context c, @NonNull String id, @Nullable VoiceState.Person p) {
    mAvatar.setProfile(profileOf(c, id, p));
  }

  /** Speaking fades the ring in; falling silent fades it out. With motion off it switches at once. */
  public void setSpeaking(boolean on) {
    // A repeated state does nothing, so a running fade is never restarted.
    if (mSpeaking == on) return;
    mSpeaking = on;
    // Only one fade may drive mRingAlpha at a time.
    if (mFade != null) mFade.cancel();
    var to = on ? 1f : 0f;
    if (!Motion.enabled(getContext())) {
      mRingAlpha = to;
      invalidate();
      return;
    }
    // Starting from the current alpha lets a reversal mid-fade continue from where the ring is.
    mFade = ValueAnimator.ofFloat(mRingAlpha, to).setDuration(on ? 120 : 220);
    mFade.addUpdateListener(
        a -> {
          mRingAlpha = (float) a.getAnimatedValue();
          invalidate();
        });
    mFade.start();
  }

  @Override
  protected void dispatchDraw(@NonNull Canvas canvas) {
    super.dispatchDraw(canvas);
    // Alpha 0..1 maps to paint alpha 0..255, and a fully faded ring is not drawn.
    if (mRingAlpha <= 0f) return;
    mRing.setAlpha(Math.round(mRingAlpha * 255f));
    mAvatar.tileRect(mTile);
    if (mTile.isEmpty()) return;
    var r = mAvatar.tileRadius(mTile);
    // Moves the tile rect into this layout's coordinates by the avatar's position.
    mTile.offset(mAvatar.getLeft(), mAvatar.getTop());
    // With d = 2 the stroke center sits 4 + 2 = 6 px outside the tile.
    var away = mGap + mStroke / 2f; // center of the ring, gap + half the stroke out
    mTile.inset(-away, -away);
    // The corner radius grows by the same amount so the ring stays concentric with the tile's
    // corners.
    canvas.drawRoundRect(mTile, r + away, r + away, mRing);
  }

  /**
   * The profile the social service knows for the id, else one built from the person's card
   * fields; null when neither is available.
   */
  public static @Nullable SocialModel.Profile profileOf(
      @NonNull Context c, @NonNull String id, @Nullable VoiceState.Person p) {
    var profile = SocialService.exists() ? SocialService.get(c).state().profile(id) : null;
    if (profile != null) return profile;
    if (p == null || p.cardName == null) return null;
    var json = new JsonObject();
    json.addProperty("id", id);
    // Locale.ROOT keeps the lowercase username independent of the device language.
    json.addProperty("username", p.cardName.toLowerCase(Locale.ROOT));
    json.addProperty("displayName", p.cardName);
    if (p.cardAvatar != null) json.addProperty("avatar", p.cardAvatar);
    if (p.cardAvatarHash != null) json.addProperty("avatarHash", p.cardAvatarHash);
    if (p.cardDiscordId != null) json.addProperty("discordId", p.cardDiscordId);
    return SocialModel.Profile.read(json);
  }
}
