package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkLoginMode;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkStartResult;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The AFK engine: one object per player, driving up to three accounts.
 *
 * <p>It owns connect pacing, restart decisions, the chat console buffers and
 * the chat filters. It does not own the protocol (<see cref="AfkWire" />), the
 * clock, the timers or the UI surface; it talks to a <see cref="AfkHost" /> for
 * those.
 */
public final class AfkEngine {
  /** A line this soon after a send that contains the sent text is our own echo. */
  static final long OWN_ECHO_MS = 5000;
  /** Gap between login commands. */
  static final long LOGIN_GAP_MS = 2000;
  /** A drop nobody answers for 3 minutes is an alert, not just a console line. */
  static final long DROPPED_ALERT_MS = 180000;
  /** Longest line kept in the console. */
  static final int MAX_LINE_CHARS = 1000;
  /**
   * Cap on server-supplied drop text, counted in code points. ended() applies it to both the
   * message and its English form before masking.
   */
  static final int MAX_MESSAGE_CHARS = 300;

  /** Anti-AFK sneak interval: a random time between {@code SNEAK_MIN_MS} and {@code SNEAK_MAX_MS}. */
  static final long SNEAK_MIN_MS = 60000;
  static final long SNEAK_MAX_MS = 90000;
  /** How long a sneak pulse holds. */
  static final long SNEAK_HOLD_MS = 800;

  /** Network as the core sees it, however the shim names it. */
  public enum Net {
    /**
     * UNKNOWN counts as usable in netOk(), so runs dial before the first network report arrives.
     */
    UNKNOWN,
    NONE,
    WIFI,
    MOBILE
  }

  // Pacing is shared across every account so three logins cannot arrive in the
  // same instant.
  private final AfkPacer pacer = new AfkPacer();
  // Insertion order keeps the account list stable.
  private final Map<String, Run> runs = new LinkedHashMap<>();
  /**
   * Final statuses of accounts that ended with a reason. An id is never here and in runs at once:
   * start() removes it and restoreStopped() skips running ids.
   */
  private final Map<String, AfkStatus> stopped = new LinkedHashMap<>();
  // Console buffers outlive a run, so stopping keeps the scrollback.
  private final Map<String, Console> consoles = new LinkedHashMap<>();

  private final AfkWire wire;
  private final AfkHost host;
  private final Random random;

  private Net net = Net.UNKNOWN;

  public AfkEngine(AfkWire wire, AfkHost host, Random random) {
    this.wire = wire;
    this.host = host;
    this.random = random;
  }

  // --- Lifecycle -----------------------------------------------------------

  /** Starts an account, or reports why not. */
  public AfkStartResult start(String accountId) {
    if (runs.containsKey(accountId)) return AfkStartResult.ALREADY_RUNNING;
    // At most three concurrent runs. Entries in stopped do not count toward the limit.
    if (runs.size() >= AfkLimits.MAX_RUNNING) return AfkStartResult.LIMIT_REACHED;

    AfkHost.Loaded loaded = host.load(accountId);
    if (loaded == null) return AfkStartResult.NO_ACCOUNT;

    // Drop any old stop reason so statuses() does not list this account twice.
    stopped.remove(accountId);
    Run run = new Run(accountId, loaded);
    runs.put(accountId, run);
    run.requestConnect();
    host.changed();
    return AfkStartResult.STARTED;
  }

  /** Stops one account. Its console survives the stop. */
  public void stop(String accountId) {
    Run run = runs.get(accountId);
    // A null reason is a player stop. end() clears any stored reason rather than saving one.
    if (run != null) run.end(null, null, false);
    else if (stopped.remove(accountId) != null) host.changed();
  }

  /** Skips the backoff and goes now. */
  public boolean reconnect(String accountId) {
    Run run = runs.get(accountId);
    if (run == null) return false;
    run.reconnectNow();
    return true;
  }

  public void stopAll(AfkReason reason) {
    // Iterate a copy because end() removes the run from runs.
    for (Run run : new ArrayList<>(runs.values())) run.end(reason, null, false);
  }

  // --- Reply ---------------------------------------------------------------

  /** Types a message into the connected session. */
  public AfkSendResult send(String accountId, String text) {
    Run run = runs.get(accountId);
    if (run == null) return AfkSendResult.NOT_RUNNING;

    String message = text == null ? "" : text.trim();
    if (message.isEmpty()) return AfkSendResult.EMPTY;
    // Checked on the trimmed text, in UTF-16 units. 256 is a hard send limit, separate from the
    // console's MAX_LINE_CHARS.
    if (message.length() > 256) return AfkSendResult.TOO_LONG;
    if (run.state != AfkState.IN_GAME || run.conn == null) return AfkSendResult.NOT_IN_GAME;

    long now = host.now();
    // Rate checked last, so rejected empty, long or offline sends never spend a token.
    if (!run.limiter.tryTake(now)) return AfkSendResult.TOO_FAST;

    // Remember the command so its echo is masked too.
    run.filter.addUserCommand(message);
    run.conn.chat(message);
    run.lastSent = message;
    run.lastSentAt = now;
    run.emit(AfkLine.Kind.OWN, AfkText.plain(run.filter.mask(message)), run.account.name, false);
    return AfkSendResult.SENT;
  }

  // --- Network -------------------------------------------------------------

  /** The radio changed; runs without a usable path hold their place. */
  public void network(Net net) {
    // Repeated reports of the same network are ignored, so runs are not disturbed.
    if (net == this.net) return;
    this.net = net;
    for (Run run : new ArrayList<>(runs.values())) run.networkChanged();
  }

  public Net network() {
    return net;
  }

  // --- Snapshot ------------------------------------------------------------

  public List<AfkStatus> statuses() {
    List<AfkStatus> result = new ArrayList<>();
    for (Run run : runs.values()) result.add(run.status());
    result.addAll(stopped.values());
    return result;
  }

  public List<String> runningIds() {
    return new ArrayList<>(runs.keySet());
  }

  /** Names of the accounts with a run in progress. */
  public List<String> runningNames() {
    List<String> result = new ArrayList<>();
    for (Run run : runs.values()) result.add(run.account.name);
    return result;
  }

  /** How many accounts have a run in progress, whatever they are doing. */
  public int runningCount() {
    return runs.size();
  }

  public int inGameCount() {
    int count = 0;
    for (Run run : runs.values()) if (run.state == AfkState.IN_GAME) count++;
    return count;
  }

  public Map<String, AfkStatus> stoppedStatuses() {
    // A read-only live view. It reflects later start(), stop() and restoreStopped() calls.
    return Collections.unmodifiableMap(stopped);
  }

  /** Restores a stop reason persisted from an earlier session. */
  public void restoreStopped(AfkStatus status) {
    // A status without a reason carries nothing worth showing, so it is dropped.
    if (!runs.containsKey(status.accountId) && status.reason != null) {
      stopped.put(status.accountId, status);
    }
  }

  public List<AfkLine> backlog(String accountId) {
    Console console = consoles.get(accountId);
    // A copy, so later emits cannot change what the caller holds.
    return console == null ? Collections.<AfkLine>emptyList() : new ArrayList<>(console.lines);
  }

  private Console console(String accountId) {
    Console console = consoles.get(accountId);
    if (console == null) {
      console = new Console();
      consoles.put(accountId, console);
    }
    return console;
  }

  // --- One account --------------------------------------------------------

  final class Run {
    final String id;
    final AfkSendLimiter limiter = new AfkSendLimiter();

    AfkAccount account;
    AfkState state = AfkState.CONNECTING;
    AfkReason reason;
    long since;
    long nextAttemptAt;
    long inGameSince;
    String serverMessage;
    String lastSent;
    long lastSentAt;
    int attempts;
    boolean droppedShown;
    boolean running = true;

    // Per-connection state: reset whenever the wire reconnects.
    AfkWire.Conn conn;
    AfkLineFilter filter;
    boolean joinedThisConn;
    // When the current connection first joined, or 0 before that.
    long joinedAt;
    AfkHost.Cancel droppedTimer;

    List<String> commands;
    Events events;
    AfkHost.Cancel connectTimer;
    // A redirect names a new destination; null dials the account's own host.
    String transferHost;
    int transferPort;
    // The last drop cause and how often it repeated in a row.
    AfkRestart.KickCause lastCause;
    int causeRepeats;
    // Anti-AFK sneak: periodic pulse plus the timer that releases it.
    AfkHost.Cancel sneakTimer;
    AfkHost.Cancel sneakRelease;
    final List<AfkHost.Cancel> loginTimers = new ArrayList<>();

    Run(String id, AfkHost.Loaded loaded) {
      this.id = id;
      take(loaded);
      this.since = host.now();
    }

    private void take(AfkHost.Loaded loaded) {
      this.account = loaded.account;
      this.commands = loaded.loginCommands == null ? Collections.<String>emptyList() : loaded.loginCommands;
      this.filter = new AfkLineFilter(commands);
    }

    AfkStatus status() {
      // The reason and server text only make sense while waiting to retry. Other states show none.
      AfkReason shownReason = (state == AfkState.WAITING || state == AfkState.NO_NETWORK) ? reason : null;
      // Without a network, the reason shown is the network one.
      if (state == AfkState.NO_NETWORK) shownReason = netReason();
      return new AfkStatus(
          id,
          account.name,
          state,
          since,
          // Uptime only means something while in game.
          state == AfkState.IN_GAME ? inGameSince : 0,
          state == AfkState.WAITING ? nextAttemptAt : 0,
          attempts,
          shownReason,
          state == AfkState.WAITING ? serverMessage : null);
    }

    void setState(AfkState next) {
      // The since time moves only on a real transition, but the host still gets a fresh snapshot
      // every call.
      if (next != state) since = host.now();
      state = next;
      host.status(status());
    }

    boolean netOk() {
      return net == Net.UNKNOWN
          || net == Net.WIFI
          || (net == Net.MOBILE && account.mobileData);
    }

    AfkReason netReason() {
      return net == Net.MOBILE ? AfkReason.WAITING_WIFI : AfkReason.NO_NETWORK;
    }

    // --- Connecting ---------------------------------------------------------

    void requestConnect() {
      cancel(connectTimer);
      connectTimer = null;
      if (!running) return;
      if (!netOk()) {
        setState(AfkState.NO_NETWORK);
        armDroppedAlert();
        return;
      }

      long now = host.now();
      // Reservations are keyed by destination, so a redirect paces against its new host rather
      // than the account's. Each reservation holds 4500 ms.
      String destination = AfkPacer.destination(transferHost == null ? account.host : transferHost);
      long at = pacer.reserve(destination, 4500L, now);
      setState(AfkState.CONNECTING);
      // A reservation already in the past dials at once.
      connectTimer = host.schedule(Math.max(0, at - now), this::connectNow);
    }

    void connectNow() {
      connectTimer = null;
      if (!running) return;
      if (!netOk()) {
        setState(AfkState.NO_NETWORK);
        return;
      }

      // The account may have been edited or deleted while we waited.
      AfkHost.Loaded loaded = host.load(id);
      if (loaded == null) {
        end(null, null, true);
        return;
      }
      take(loaded);

      AfkWire.Target target =
          new AfkWire.Target(
              transferred() ? transferHost : account.host,
              transferred() ? transferPort : account.port,
              account.name,
              transferred(),
              host.words().turkish() ? "tr_tr" : "en_us");
      // A redirect is single-shot.
      transferHost = null;
      notice(host.words().connecting(target.address()));

      joinedThisConn = false;
      joinedAt = 0;
      // A fresh Events object turns any callbacks from the previous connection into no-ops through
      // live().
      events = new Events();
      conn = wire.open(target, events);
    }

    private boolean transferred() {
      return transferHost != null;
    }

    // --- Events from the wire ----------------------------------------------

    /**
     * Joined the world. A repeated join on the same connection keeps the
     * uptime clock and skips the banner.
     */
    void joined() {
      long now = host.now();
      // Only the first join of a connection sets joinedAt, which the lasting-session test in
      // ended() relies on.
      boolean rejoin = joinedThisConn;
      joinedThisConn = true;
      if (!rejoin) {
        joinedAt = now;
        inGameSince = now;
      }

      reason = null;
      serverMessage = null;
      setState(AfkState.IN_GAME);

      if (!rejoin) notice(host.words().joined());

      cancel(droppedTimer);
      droppedTimer = null;
      if (droppedShown) {
        droppedShown = false;
        host.alertCleared(id, AfkAlert.Kind.DROPPED);
      }

      // Login commands go out on the first join, or on every join if the
      // account asks for it.
      if (!rejoin || account.loginMode == AfkLoginMode.EVERY_JOIN) sendLoginCommands();
      scheduleSneak();
    }

    /**
     * Sends login commands in order, spaced like a person typing.
     *
     * <p>Schedules are cancelled first: a fast rejoin must not let two sets of
     * commands overlap.
     */
    void sendLoginCommands() {
      cancelLogin();
      // Snapshot, so a reload during the batch cannot change what is sent.
      final List<String> batch = new ArrayList<>(commands);
      for (int i = 0; i < batch.size(); i++) {
        final String command = batch.get(i);
        final boolean last = i == batch.size() - 1;
        // Command i fires at 2000 × (i + 1) ms; for three commands that is 2 s, 4 s and 6 s after
        // the join.
        loginTimers.add(host.schedule(LOGIN_GAP_MS * (i + 1), () -> {
          // Checked at fire time. A drop between scheduling and firing skips the rest silently.
          if (conn == null || state != AfkState.IN_GAME) return;
          conn.chat(command);
          // Announced only after the final command goes out, not just the first.
          if (last) notice(host.words().loginCommandsSent());
        }));
      }
    }

    /**
     * Anti-AFK: crouches the bot for a moment at a jittered interval and
     * re-arms itself while in game. Silent: it writes nothing to the console.
     */
    void scheduleSneak() {
      if (!account.sneak || sneakTimer != null) return;
      // Uniform in [60000, 90000) ms, so pulses never fall on a fixed beat.
      long delay = SNEAK_MIN_MS + (long) (random.nextDouble() * (SNEAK_MAX_MS - SNEAK_MIN_MS));
      sneakTimer =
          host.schedule(
              delay,
              () -> {
                // Cleared before any return. The guard in scheduleSneak() would otherwise block
                // re-arming on the next join.
                sneakTimer = null;
                if (conn == null || state != AfkState.IN_GAME) return;
                final AfkWire.Conn pulsed = conn;
                pulsed.sneak(true);
                // Release by time, not by awaiting an echo.
                cancel(sneakRelease);
                sneakRelease =
                    host.schedule(
                        SNEAK_HOLD_MS,
                        () -> {
                          sneakRelease = null;
                          // A stale release must not touch a later connection.
                          if (conn == pulsed) pulsed.sneak(false);
                        });
                // The chain re-arms only after a pulse actually ran. A dropped connection ends it
                // until the next join.
                scheduleSneak();
              });
    }

    void line(AfkLine.Kind sourceKind, AfkText incoming, String sourceSender) {
      // Masked before capping, so a cut cannot leave part of a secret unmasked.
      AfkText clean = incoming.withText(filter.mask(incoming.text)).capped(MAX_LINE_CHARS);
      if (clean.isEmpty()) return;

      long now = host.now();
      AfkLine.Kind kind = sourceKind;
      String sender = sourceSender;
      boolean own = sender != null && sender.equalsIgnoreCase(account.name);

      // A whisper can arrive as a system line; reclassify it as private.
      if (kind == AfkLine.Kind.SYSTEM) {
        String privateSender = AfkChatRules.privateFrom(clean.text);
        // A whisper parsed as coming from this account stays a system line and raises no alert.
        if (privateSender != null && !privateSender.equalsIgnoreCase(account.name)) {
          kind = AfkLine.Kind.PRIVATE;
          sender = privateSender;
        }
      }

      // The echo of a command we typed moments ago.
      boolean echo =
          lastSent != null
              && now - lastSentAt < OWN_ECHO_MS
              && clean.text.contains(filter.mask(lastSent));

      boolean mention = !own && !echo && AfkChatRules.mentions(clean.text, account.name);
      emit(kind, clean, sender, mention);

      if (kind == AfkLine.Kind.PRIVATE && !own) alert(AfkAlert.Kind.PRIVATE_MESSAGE, clean.text, null);
      else if (mention) alert(AfkAlert.Kind.MENTION, clean.text, null);
    }

    void window(String raw) {
      // Never show the raw text: flatten and cap it, then mask.
      String clean = raw == null ? "" : filter.mask(oneLine(raw, 200));
      notice(host.words().window(clean));
      alert(AfkAlert.Kind.SERVER_WINDOW, clean, null);
    }

    void transfer(String targetHost, int targetPort) {
      // The old session is dropped before dialling the new one.
      conn = null;
      events = null;
      cancelConnTimers();

      // Lowercased with the root locale so case folding does not depend on the device language. A
      // blank host means redialling the account's own host.
      transferHost = targetHost == null ? null : targetHost.trim().toLowerCase(Locale.ROOT);
      transferPort = targetPort;
      if (transferHost != null && transferHost.isEmpty()) transferHost = null;
      notice(host.words().transfer(transferHost == null ? "" : new AfkWire.Target(transferHost, transferPort, "", true, "").address()));
      joinedThisConn = false;
  joinedAt = 0;
      // Goes through the pacer like any dial, so a redirect cannot bypass spacing.
      requestConnect();
    }

    void ended(AfkDrop drop) {
      conn = null;
      events = null;
      cancelConnTimers();
      // Connection state is cleared even after a stop, since the wire may report the end late.
      if (!running) return;

      long now = host.now();
      // Server-controlled text gets the same masking as chat.
      AfkDrop masked =
          drop.masked(
              filter.mask(oneLine(drop.message, MAX_MESSAGE_CHARS)),
              filter.mask(oneLine(drop.english, MAX_MESSAGE_CHARS)));

      // A session that lasted resets the counters.
      AfkRestart.KickCause cause = AfkRestart.causeOf(masked);
      // joinedAt is 0 unless this connection joined, so drops before joining never reset the
      // streak.
      if (joinedAt > 0 && AfkRestart.lasting(now - joinedAt, cause)) {
        attempts = 0;
        lastCause = null;
        causeRepeats = 0;
      }

      // Repeats of the same cause count only when consecutive.
      int priorRepeats = (cause != null && cause == lastCause) ? causeRepeats : 0;

      AfkRestart.Decision decision = AfkRestart.decide(masked, attempts, priorRepeats);
      if (cause != null && cause == lastCause) causeRepeats++;
      else {
        lastCause = cause;
        causeRepeats = cause == null ? 0 : 1;
      }
      joinedThisConn = false;
  joinedAt = 0;
      inGameSince = 0;

      if (decision.stops()) {
        end(decision.stop, masked.message, false);
        return;
      }

      attempts = decision.attempt;
      reason = masked.kind.reason;
      serverMessage = masked.message;

      // Armed before the network check, so both waiting and no-network runs alert after three
      // minutes.
      armDroppedAlert();
      if (!netOk()) {
        // Without a usable network, wait for it instead of a timer.
        setState(AfkState.NO_NETWORK);
        return;
      }

      // Delay grows with attempts and is spread by a random factor, so several accounts do not
      // retry together.
      long wait = AfkRestart.spreadDelayMs(attempts, random.nextDouble());
      nextAttemptAt = now + wait;
      setState(AfkState.WAITING);
      notice(host.words().dropped(reason, wait));

      // Fires requestConnect(), which reserves a pacer slot again, so the real dial may come later
      // than nextAttemptAt.
      connectTimer = host.schedule(wait, this::requestConnect);
    }

    // --- Controls -----------------------------------------------------------

    void reconnectNow() {
      if (!running) return;
      AfkWire.Conn old = conn;
      if (old != null) old.close();
      conn = null;
      events = null;
      cancelConnTimers();
      cancel(connectTimer);
      connectTimer = null;

      // A reconnect is a fresh attempt, not a continuation of the old streak.
      joinedThisConn = false;
      joinedAt = 0;
      inGameSince = 0;
      transferHost = null;
      attempts = 0;
      lastCause = null;
      causeRepeats = 0;
      reason = null;
      serverMessage = null;

      AfkHost.Loaded loaded = host.load(id);
      if (loaded == null) {
        end(null, null, true);
        return;
      }
      take(loaded);
      notice(host.words().reconnecting());
      requestConnect();
    }

    void networkChanged() {
      if (!running) return;
      if (!netOk()) {
        // Losing a usable network tears down a live session rather than waiting for the wire to
        // notice.
        AfkWire.Conn old = conn;
        if (old != null) {
          old.close();
          conn = null;
          events = null;
          cancelConnTimers();
          joinedThisConn = false;
  joinedAt = 0;
          inGameSince = 0;
          reason = AfkReason.CONNECTION_LOST;
        }
        cancel(connectTimer);
        connectTimer = null;
        setState(AfkState.NO_NETWORK);
        // A run stuck without network alerts too.
        armDroppedAlert();
        return;
      }
      // Network returned: resume runs that were parked. Runs waiting on a retry timer keep their
      // timer.
      if (state == AfkState.NO_NETWORK) requestConnect();
    }

    // --- Helpers ------------------------------------------------------------

    void armDroppedAlert() {
      // One pending timer at most, and none while the alert is already up.
      if (droppedTimer != null || droppedShown) return;
      droppedTimer =
          host.schedule(
              DROPPED_ALERT_MS,
              () -> {
                droppedTimer = null;
                // Re-checked at fire time. A join in the meantime cancels the timer, but a stopped
                // run is ignored here too.
                if (!running || state == AfkState.IN_GAME) return;
                droppedShown = true;
                alert(AfkAlert.Kind.DROPPED, "", state == AfkState.NO_NETWORK ? netReason() : reason);
              });
    }

    void end(AfkReason why, String detail, boolean removed) {
      if (!running) return;
      // Cleared first, so callbacks fired by close() below fail live() and are ignored.
      running = false;

      AfkWire.Conn old = conn;
      if (old != null) old.close();
      conn = null;
      events = null;
      cancelConnTimers();
      cancel(connectTimer);
      connectTimer = null;
      cancel(droppedTimer);
      droppedTimer = null;
      if (droppedShown) {
        droppedShown = false;
        host.alertCleared(id, AfkAlert.Kind.DROPPED);
      }

      runs.remove(id);
      long now = host.now();
      AfkStatus final_;
      // A null reason is a player stop or a deleted account. A deletion stops without the "stopped
      // by player" line.
      if (why == null) {
        if (!removed) notice(host.words().stoppedByPlayer());
        stopped.remove(id);
        final_ = AfkStatus.stopped(id, account.name);
      } else {
        notice(host.words().stopped(why));
        final_ = new AfkStatus(id, account.name, AfkState.STOPPED, now, 0, 0, attempts, why, detail);
        stopped.put(id, final_);
        // Only refusals raise a stop alert; other reasons just leave a stopped status.
        if (why.kind == AfkReason.Kind.REFUSAL) {
          alert(AfkAlert.Kind.STOPPED, detail == null ? "" : detail, why);
        }
      }
      // Set directly rather than through setState(), so the host receives the final status built
      // above instead of a generated one.
      state = AfkState.STOPPED;
      host.status(final_);
      host.changed();
    }

    void cancelConnTimers() {
      cancelLogin();
      cancel(sneakTimer);
      sneakTimer = null;
      cancel(sneakRelease);
      sneakRelease = null;
    }

    /** Cancels a pending login batch without touching the sneak timers. */
    void cancelLogin() {
      for (AfkHost.Cancel timer : loginTimers) timer.cancel();
      loginTimers.clear();
    }

    void notice(String message) {
      emit(AfkLine.Kind.NOTICE, AfkText.plain(message), null, false);
    }

    void emit(AfkLine.Kind kind, AfkText text, String sender, boolean mention) {
      Console console = console(id);
      AfkLine line =
          new AfkLine(
              id,
              ++console.seq,
              host.now(),
              kind,
              text.text,
              text.spans,
              sender,
              mention);
      console.lines.addLast(line);
      // Keep the last 300 lines.
      while (console.lines.size() > AfkLimits.CONSOLE_LINES) {
        console.lines.pollFirst();
      }
      host.line(line);
    }

    void alert(AfkAlert.Kind kind, String text, AfkReason why) {
      host.alert(new AfkAlert(id, account.name, kind, text, why, host.now()));
    }

    /** Ignores callbacks once the run stops or its connection is replaced. */
    final class Events implements AfkWire.Events {
      private boolean live() {
        // Identity check: any Events other than the current one belongs to a replaced connection.
        return running && events == this;
      }

      @Override
      public void loggingIn() {
        if (live()) setState(AfkState.LOGGING_IN);
      }

      @Override
      public void configuring() {
        if (live()) setState(AfkState.CONFIGURING);
      }

      @Override
      public void joined() {
        if (live()) {
          Run.this.joined();
        }
      }

      @Override
      public void line(AfkLine.Kind kind, AfkText text, String sender) {
        if (live()) Run.this.line(kind, text, sender);
      }

      @Override
      public void died() {
        if (live()) notice(engine().host.words().respawned());
      }

      @Override
      public void window(String raw) {
        if (live()) Run.this.window(raw);
      }

      @Override
      public void transfer(String targetHost, int targetPort) {
        if (live()) Run.this.transfer(targetHost, targetPort);
      }

      @Override
      public void ended(AfkDrop drop) {
        if (live()) Run.this.ended(drop);
      }

      private AfkEngine engine() {
        return AfkEngine.this;
      }
    }
  }

  // --- Console -------------------------------------------------------------

  private static final class Console {
    final ArrayDeque<AfkLine> lines = new ArrayDeque<>();
    /**
     * Last sequence number handed out. It survives stops because consoles outlive runs.
     */
    long seq;
  }

  private static void cancel(AfkHost.Cancel timer) {
    if (timer != null) timer.cancel();
  }

  /** Collapses newlines and bounds length, so one field cannot flood a log. */
  static String oneLine(String raw, int max) {
    if (raw == null) return null;
    String flat = raw.replace('\n', ' ').replace('\r', ' ').trim();
    // Counts code points, so a surrogate pair is never split. The result holds at most max code
    // points including the ellipsis, e.g. max 5 turns "abcdefg" into "abcd…".
    if (flat.codePointCount(0, flat.length()) <= max) return flat;
    int end = flat.offsetByCodePoints(0, max - 1);
    return flat.substring(0, end) + "\u2026"; // ellipsis
  }
}
