package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkStatus;

import java.util.List;

/**
 * The host's surface that the engine needs and the core cannot reach itself:
 * the clock, timers, accounts and UI.
 */
public interface AfkHost {
  /** Current time in milliseconds. */
  long now();

  /** Runs {@code task} once, after {@code delayMs}. The returned handle cancels it. */
  Cancel schedule(long delayMs, Runnable task);

  /** Loads an account and its login commands, or {@code null} if it was deleted. */
  Loaded load(String accountId);

  /** A status snapshot changed. */
  void status(AfkStatus status);

  /** The set of running or stopped accounts changed. */
  void changed();

  /** One console line for the UI to render. */
  void line(AfkLine line);

  /**
   * Raised for private messages, mentions, server windows, refusal stops and long drops.
   */
  void alert(AfkAlert alert);

  /**
   * Sent when a shown DROPPED alert no longer applies, after a join or a stop.
   */
  void alertCleared(String accountId, AfkAlert.Kind kind);

  Words words();

  /** A loaded account: its spec plus the login commands, whatever their store. */
  final class Loaded {
    public final AfkAccount account;
    /**
     * May be null; the engine treats null as no commands.
     */
    public final List<String> loginCommands;

    public Loaded(AfkAccount account, List<String> loginCommands) {
      this.account = account;
      this.loginCommands = loginCommands;
    }
  }

  /** Cancels a scheduled {@code task}. */
  interface Cancel {
    /**
     * The engine also calls this on tasks that already ran, so it must be harmless then.
     */
    void cancel();
  }

  // --- Copy ----------------------------------------------------------------
  // The core speaks reasons; the host owns language.
  interface Words {
    /**
     * Picks the "tr_tr" locale sent to the server, otherwise "en_us".
     */
    boolean turkish();

    String connecting(String address);

    String joined();

    String loginCommandsSent();

    String respawned();

    String transfer(String address);

    String dropped(AfkReason reason, long delayMs);

    String window(String text);

    String reconnecting();

    String stoppedByPlayer();

    String stopped(AfkReason reason);
  }
}
