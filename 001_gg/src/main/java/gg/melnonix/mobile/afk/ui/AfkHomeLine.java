package gg.melnonix.mobile.afk.ui;

import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;

import java.util.List;

/**
 * What the home screen's row says about the running instances. Where one
 * instance is named, it is the first matching one in the list.
 */
public final class AfkHomeLine
{
    public enum Kind
    {
        /** One stopped; {@code status} is it. */
        STOPPED_ONE,
        /** More than one stopped. */
        STOPPED_MANY,
        /** All running ones are in game. */
        ALL_IN_GAME,
        /** Some running ones are in game. */
        SOME_IN_GAME,
        /** One coming up; {@code status} is it. */
        ONE_ON_THE_WAY,
        /** Several coming up. */
        MANY_ON_THE_WAY,
        /** Nothing running. */
        NONE_RUNNING,
    }

    public final Kind kind;

    public final int count;

    /** How many running instances are in game. */
    public final int inGame;

    /** The instance to name, where one is named. */
    public final AfkStatus status;

    private AfkHomeLine(Kind kind, int count, int inGame, AfkStatus status) {
        this.kind = kind;
        this.count = count;
        this.inGame = inGame;
        this.status = status;
    }

    /** Whether something has stopped. */
    public boolean alarming() {
        return kind == Kind.STOPPED_ONE || kind == Kind.STOPPED_MANY;
    }
    /** Whether something is still coming up. */
    public boolean waiting() {
        return kind == Kind.ONE_ON_THE_WAY || kind == Kind.MANY_ON_THE_WAY;
    }

    public static AfkHomeLine of(List<AfkStatus> statuses) {
        // statuses must be non-null. An instance can count as both stopped and running; stopped
        // always wins.
        int running = 0;
        int inGame = 0;
        int stopped = 0;
        AfkStatus aStopped = null;
        AfkStatus aRunning = null;
        for (AfkStatus s : statuses) {
            if (AfkLook.stoppedBecause(s)) { stopped++; if (aStopped == null) aStopped = s; }
            if (s.state.running()) {
                running++;
                if (aRunning == null) aRunning = s;
                if (s.state == AfkState.IN_GAME) inGame++;
            }
        }

        if (stopped == 1) return new AfkHomeLine(Kind.STOPPED_ONE, 1, inGame, aStopped);
        if (stopped > 1) return new AfkHomeLine(Kind.STOPPED_MANY, stopped, inGame, null);
        if (running == 0) return new AfkHomeLine(Kind.NONE_RUNNING, 0, 0, null);
        // running is at least 1 here, so ALL_IN_GAME never means an empty list.
        if (inGame == running) return new AfkHomeLine(Kind.ALL_IN_GAME, running, inGame, null);
        if (inGame == 0) {
            // Example: 2 running with 0 in game gives MANY_ON_THE_WAY with count 2. 3 running with
            // 1 in game gives SOME_IN_GAME with count 3 and inGame 1.
            if (running == 1) return new AfkHomeLine(Kind.ONE_ON_THE_WAY, 1, 0, aRunning);
            return new AfkHomeLine(Kind.MANY_ON_THE_WAY, running, 0, null);
        }
        return new AfkHomeLine(Kind.SOME_IN_GAME, running, inGame, null);
    }
}
