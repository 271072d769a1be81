package gg.melnonix.mobile.update;

/**
 * When an update is offered, when the update card shows, and when the next
 * check is due.
 */
public final class UpdatePolicy {

    /**
     * 24 hours between successful checks; RETRY_AFTER_MS waits 1 hour after an attempt.
     */
    public static final long CHECK_EVERY_MS = 24L * 60 * 60 * 1000;
    public static final long RETRY_AFTER_MS = 60 * 60 * 1000;
    public static final long CLOSE_MS = 2 * 60 * 60 * 1000;
    public static final long REMIND_MS = 7L * 24 * 60 * 60 * 1000;
    public static final long HOUR_MS = 60 * 60 * 1000;

    private UpdatePolicy() {
    }

    /** Whether the manifest is for this app, newer than the installed version,
     * and installable on this device's SDK. */
    public static boolean offered(UpdateManifest manifest, String installedId,
                                  long installedCode, int minSdk) {
        // Strictly newer: an equal versionCode is not offered. Here minSdk stands for the device's
        // level, which must reach the manifest's minimum.
        return manifest != null
                && manifest.applicationId.equals(installedId)
                && manifest.versionCode > installedCode
                && manifest.minSdk <= minSdk;
    }

    public static boolean cardShows(boolean launching, int offeredCode,
                                    Snooze snooze, long now) {
        // A null snooze never hides the card.
        return launching && (snooze == null || !snooze.holds(offeredCode, now));
    }

    public static boolean checkDue(boolean handheld, long wallClock, long lastSuccess,
                                   long lastAttempt) {
        // Zero stamps mean never. A success 23 hours ago holds the check off; one 25 hours ago
        // still waits if the last attempt was 30 minutes ago.
        if (!handheld) return false;
        // A stamp in the future, such as after the clock was set back, does
        // not hold the check off.
        return !(lastSuccess > 0 && wallClock >= lastSuccess
                && wallClock - lastSuccess < CHECK_EVERY_MS)
                && !(lastAttempt > 0 && wallClock >= lastAttempt
                && wallClock - lastAttempt < RETRY_AFTER_MS);
    }

    /** Hides the card for versions up to {@code versionCode} from {@code setAt}
     * until {@code until}. */
    public static final class Snooze {
        public final int versionCode;
        public final long setAt;
        public final long until;

        public Snooze(int versionCode, long setAt, long until) {
            this.versionCode = versionCode;
            this.setAt = setAt;
            this.until = until;
        }

        /**
         * Two hours; remindLater holds seven days.
         */
        public static Snooze close(int versionCode, long wallClock) {
            return new Snooze(versionCode, wallClock, wallClock + CLOSE_MS);
        }

        public static Snooze remindLater(int versionCode, long wallClock) {
            return new Snooze(versionCode, wallClock, wallClock + REMIND_MS);
        }

        public boolean holds(int offeredCode, long wallClock) {
            // A higher offered version ends the snooze at once, and so does a clock set back
            // before setAt.
            return offeredCode <= versionCode && wallClock >= setAt && wallClock < until;
        }
    }
}
