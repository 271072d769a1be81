package gg.melnonix.mobile.cloud.movement;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;

/**
 * What the movement panel decides and says: visibility and the messages for refusals and
 * finished walks.
 */
public final class Movement {

  private Movement() {
  }

  /** Whether the movement panel is shown for an account: it needs a host and the feature. */
  public static boolean shows(CloudModel.Account account) {
    return account.host != null && account.features.movementPanel();
  }

  /**
   * Why movement is off for this account. A missing or unknown reason reads as the service
   * being off.
   */
  public static String off(Context ctx, String reason) {
    // A null reason gives the same message as an unknown one.
    if (reason == null) return ctx.getString(R.string.projects_feat_move_service_off);
    switch (reason) {
      case "setting":
        return ctx.getString(R.string.projects_feat_move_off);
      case "restart":
        return ctx.getString(R.string.projects_feat_move_restart);
      case "slots":
        return ctx.getString(R.string.projects_feat_move_no_slot);
      case "version":
        return ctx.getString(R.string.projects_feat_move_version);
      case "not_running":
        return ctx.getString(R.string.projects_feat_move_not_running);
      default:
        return ctx.getString(R.string.projects_feat_move_service_off);
    }
  }

  /** What "no slot" means: for the "player" reason, how many accounts the machine allows. */
  public static String slot(Context ctx, String reason, long max) {
    // Any reason other than "player" gets the plain no-slot message. A max of 1 or less uses the
    // one-account wording.
    if (!"player".equals(reason)) return ctx.getString(R.string.projects_feat_move_no_slot);
    return max > 1
        ? ctx.getString(R.string.projects_feat_move_max_accounts, (int) max)
        : ctx.getString(R.string.projects_feat_move_one_account);
  }

  /**
   * What a refused operation means. Null for the outcomes that are a redraw and not a failure
   * (see {@link MoveFrames.Error#redrawOnly()}).
   */
  public static String refusal(Context ctx, MoveFrames.Error error, String avatar, String host) {
    // This must come first. Otherwise "stale" and "invalid" would fall through to the default and
    // show the unreachable message instead of just redrawing.
    if (error.redrawOnly()) return null;
    switch (error.code) {
      case "not_running":
        return ctx.getString(R.string.projects_feat_move_not_running);
      case "not_allowed":
        return ctx.getString(R.string.projects_feat_move_not_allowed);
      case "movement_off":
        // The frame's reason goes through off(), so a missing reason reads as the service being
        // off.
        return off(ctx, error.reason);
      case "busy_trade":
        return ctx.getString(R.string.projects_feat_move_trade);
      case "not_visible":
        return notNear(ctx, avatar, host);
      case "too_far":
        return ctx.getString(R.string.projects_feat_move_far);
      case "rate_limited":
        return ctx.getString(R.string.projects_feat_move_slow);
      case "host_offline":
        return ctx.getString(R.string.projects_feat_move_machine_away);
      case "loop":
        return ctx.getString(R.string.projects_feat_move_loop);
      case "blocked":
        return ctx.getString(R.string.projects_feat_move_blocked);
      // Unknown codes still give a message, so every refusal that is not a redraw shows text.
      default:
        return ctx.getString(R.string.projects_feat_inv_unreachable);
    }
  }

  /** Why a walk ended. Null for no reason or an unknown value. */
  public static String ended(Context ctx, String reason, String avatar, String host) {
    if (reason == null) return null;
    switch (reason) {
      case "arrived":
        return ctx.getString(R.string.projects_feat_move_arrived);
      case "timeout":
        return ctx.getString(R.string.projects_feat_move_timeout);
      case "out_of_sight":
        return notNear(ctx, avatar, host);
      case "no_path":
        return ctx.getString(R.string.projects_feat_move_no_path);
      case "blocked":
        return ctx.getString(R.string.projects_feat_move_blocked);
      case "reset":
        return ctx.getString(R.string.projects_feat_move_reset);
      case "limit":
        return ctx.getString(R.string.projects_feat_move_limit);
      case "trade":
        return ctx.getString(R.string.projects_feat_move_trade_started);
      case "service":
        return ctx.getString(R.string.projects_feat_move_service_off);
      default:
        return null;
    }
  }

  /** The named "not near" message, or the unnamed form when there is no avatar or it is the host. */
  private static String notNear(Context ctx, String avatar, String host) {
    // The comparison ignores case. A null host is compared as an empty string, so any non-empty
    // avatar is then named.
    if (avatar == null || avatar.equalsIgnoreCase(host == null ? "" : host)) {
      return ctx.getString(R.string.projects_feat_move_not_near);
    }
    return ctx.getString(R.string.projects_feat_move_not_near_named, avatar);
  }

  /** The compass word for a facing direction. */
  public static String facing(Context ctx, String facing) {
    // facing must not be null, since a switch on a null String throws. Any value besides north,
    // east or west reads as south, the same as the default in Pos.read.
    switch (facing) {
      case "north":
        return ctx.getString(R.string.projects_feat_move_north);
      case "east":
        return ctx.getString(R.string.projects_feat_move_east);
      case "west":
        return ctx.getString(R.string.projects_feat_move_west);
      default:
        return ctx.getString(R.string.projects_feat_move_south);
    }
  }

  /**
   * The spoken word for a dimension id. Unknown dimensions show their name with the namespace
   * dropped.
   */
  public static String dimension(Context ctx, String id) {
    // id must not be null. For example, "modded:sky" shows as "sky", and an id with no colon shows
    // unchanged.
    switch (id) {
      case "minecraft:overworld":
        return ctx.getString(R.string.projects_feat_move_overworld);
      case "minecraft:the_nether":
        return ctx.getString(R.string.projects_feat_move_nether);
      case "minecraft:the_end":
        return ctx.getString(R.string.projects_feat_move_end);
      default:
        int sep = id.indexOf(':');
        return sep < 0 ? id : id.substring(sep + 1);
    }
  }
}
