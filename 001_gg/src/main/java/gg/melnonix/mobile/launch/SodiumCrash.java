package gg.melnonix.mobile.launch;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a game that ended badly during startup points at Sodium
 * or one of its family (Iris, Embeddium, Rubidium, Oculus and their add-ons).
 *
 * A crash report is read first, then a JVM error log, and only without
 * either of them the end of the latest log.
 */
public final class SodiumCrash {

    /** What a failure points at. */
    public enum Verdict {
        NONE, SODIUM, RENDERER_WITH_SODIUM
    }

    /** Longer than this after the launch, a game is no longer starting up. */
    static final long STARTUP_LIMIT_MS = 15L * 60 * 1000;

    /** A game still running this long after the sound system started counts as started. */
    static final long SETTLE_MS = 90_000;

    private static final String FATAL_ERROR =
            "A fatal error has been detected by the Java Runtime Environment";

    private static final String CRASH_REPORT_START = "---- Minecraft Crash Report ----";

    private static final Pattern CODE = Pattern.compile(
            "net\\.caffeinemc\\.mods\\.sodium|me\\.jellysquid\\.mods\\.sodium"
            + "|net\\.irisshaders\\.|net\\.coderbot\\.iris"
            + "|me\\.flashyreese\\.mods\\.(sodiumextra|reeses_sodium_options)"
            + "|net\\.anvian\\.sodiumextrainformation"
            + "|org\\.embeddedt\\.embeddium|me\\.srrapero720\\.embeddiumplus"
            + "|net/caffeinemc/mods/sodium|me/jellysquid/mods/sodium|net/irisshaders/");

    private static final Pattern MIXINS = Pattern.compile(
            "(sodium[\\w-]*|iris[\\w-]*|reeses-sodium-options|sodiumextrainformation|embeddium[\\w-]*)\\.mixins\\.json"
            + "|mixins\\.iris[\\w.]*\\.json"
            + "|from mod (sodium|sodium-extra|reeses-sodium-options|sodiumextrainformation|iris|embeddium|rubidium|oculus)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern OWN_CHECKS = Pattern.compile(
            "Sodium Renderer - |which is not supported when using Sodium"
            + "|The game failed to start because the currently active LWJGL version is not compatible");

    private static final Pattern SUSPECTED = Pattern.compile(
            "Suspected Mods?:.*\\b(Sodium|Iris|Embeddium|Rubidium|Oculus|Reese's Sodium Options|Sodium Extra)\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern GRAPHICS_LIBRARY = Pattern.compile(
            "lib(mobileglues|SimpleFPEWrapper|GLES\\w*|EGL\\w*|ltw|ng_gl4es|gl4es|OSMesa|glxshim|vulkan\\w*|gallium\\w*|zink\\w*|freedreno\\w*|gsl|llvm-glnext|mali\\w*|adreno\\w*)\\.so"
            + "|vulkan\\.\\w+\\.so", Pattern.CASE_INSENSITIVE);

    private static final Pattern RENDER_FRAMES =
            Pattern.compile("org\\.lwjgl\\.(opengl|opengles|egl)\\.|com\\.mojang\\.blaze3d\\.");

    private static final String STOPPING = "Stopping!";

    /** Log lines that mark the sound system starting. */
    private static final String[] SOUND_UP = {"Sound engine started", "Error starting SoundSystem"};

    /** How many lines at the end of the log are searched for the last error. */
    private static final int LAST_ERROR_LINES = 400;

    /** A clock reading at the start of a log line. */
    private static final Pattern TIME = Pattern.compile("^\\[(\\d{2}):(\\d{2}):(\\d{2})\\]", Pattern.MULTILINE);

    private SodiumCrash() {}

    /**
     * @param log latest log for this session; null if it cannot be read
     * @param crashReport a crash report written by this session, if there was one
     * @param nativeErrorLog body of an hs_err log written by this session, if there was one
     * @param sodiumInstalled whether any Sodium-family jar was installed this session
     */
    public static Verdict diagnose(String log, String crashReport, String nativeErrorLog, boolean sodiumInstalled) {
        // Without a Sodium-family jar the answer is always NONE, whatever the logs say.
        if (!sodiumInstalled) return Verdict.NONE;
        // An unreadable log counts as empty, so every search below simply finds nothing in it.
        if (log == null) log = "";

        // The mod reported its own reason for failing.
        if (OWN_CHECKS.matcher(log).find()) return Verdict.SODIUM;

        // A crash report, passed in or found inside the log, decides alone. When one exists, the
        // JVM error log is never looked at.
        if (crashReport == null) crashReport = crashReportIn(log);
        if (crashReport != null) return failurePart(crashReport) ? Verdict.SODIUM : Verdict.NONE;

        // The tail is judged only when there is no JVM error log, either passed in or inside the
        // log.
        if (nativeErrorLog == null && !log.contains(FATAL_ERROR)) {
            // Without a crash report or a JVM error log, only the last error
            // at the end of the log is judged.
            return lastErrorIsSodium(log) ? Verdict.SODIUM : Verdict.NONE;
        }
        // Here the log is known to contain the fatal-error text, so lastIndexOf is never -1. The
        // report runs from its last occurrence to the end of the log.
        if (nativeErrorLog == null) nativeErrorLog = log.substring(log.lastIndexOf(FATAL_ERROR));

        // Sodium code on the Java stack of the crashing thread.
        if (CODE.matcher(javaFrames(nativeErrorLog)).find()) return Verdict.SODIUM;

        // This check comes after the Sodium-code check, so a Sodium frame yields SODIUM rather
        // than this weaker verdict.
        String frame = problematicFrame(nativeErrorLog);
        if (GRAPHICS_LIBRARY.matcher(frame).find() || RENDER_FRAMES.matcher(javaFrames(nativeErrorLog)).find()) {
            return Verdict.RENDERER_WITH_SODIUM;
        }
        return Verdict.NONE;
    }

    /**
     * True when a game that ended badly still looks to have been starting up:
     * within the startup limit, not stopped, and with no more than
     * {@link #SETTLE_MS} between the sound system starting and the last
     * clock reading of the log.
     *
     * @param bigger whether the log is longer than the part that was read
     * @param elapsedMs time since the launch; a negative value means it cannot be trusted
     */
    public static boolean duringStartup(String log, boolean bigger, long elapsedMs) {
        // When the log is longer than the part read, the sound marker may have been cut off, so no
        // startup is claimed. A negative or over-limit elapsed time also means no startup.
        if (bigger || elapsedMs < 0L || elapsedMs > STARTUP_LIMIT_MS) return false;
        // With no log to read, only the time checks above decide.
        if (log == null) return true;
        // "Stopping!" anywhere means the game reached its shutdown, so it was no longer starting
        // up.
        if (log.contains(STOPPING)) return false;

        // The earliest of the two sound markers counts.
        int start = -1;
        for (String mark : SOUND_UP) {
            int at = log.indexOf(mark);
            if (at >= 0 && (start < 0 || at < start)) start = at;
        }
        // The sound system never started, so the game is taken to be still loading.
        if (start < 0) return true;

        long up = timeBefore(log, start);
        long later = lastTime(log);
        // A sound marker without a readable clock on its own line, or a log with no clock at all,
        // counts as started.
        if (up < 0 || later < 0) return false;

        long since = later - up;
        // For example, 23:59:30 is 86,370,000 ms and 00:00:45 is 45,000 ms. Adding a day turns
        // -86,325,000 into 75,000, which is within SETTLE_MS. Only one midnight is allowed for.
        if (since < 0) since += 24L * 60 * 60 * 1000; // the log stepped over midnight
        return since <= SETTLE_MS;
    }

    // The clock reading at the start of the line that holds the given point,
    // or -1 when that line does not start with one.
    private static long timeBefore(String log, int at) {
        // The result is 0 when the point is on the first line.
        int lineStart = log.lastIndexOf('\n', at) + 1;
        Matcher m = TIME.matcher(log);
        // find(int) resets the matcher and searches onward. Requiring the match to start exactly
        // at lineStart keeps a later line's clock from being taken.
        if (m.find(lineStart) && m.start() == lineStart) return millis(m);
        return -1;
    }

    // The last clock reading anywhere in the log, or -1 when there is none.
    private static long lastTime(String log) {
        Matcher m = TIME.matcher(log);
        long last = -1;
        while (m.find()) last = millis(m);
        return last;
    }

    private static long millis(Matcher m) {
        // For example, [01:02:03] gives (1*60+2)*60+3 = 3,723 s, which is 3,723,000 ms.
        return ((Integer.parseInt(m.group(1)) * 60L + Integer.parseInt(m.group(2))) * 60L
                + Integer.parseInt(m.group(3))) * 1000L;
    }

    /** The crash report Minecraft wrote for this session, when a log carries it. */
    static String crashReportIn(String log) {
        // The last marker is used, so a log holding several reports yields the latest one.
        int at = log.lastIndexOf(CRASH_REPORT_START);
        return at < 0 ? null : log.substring(at);
    }

    /**
     * Whether the part of a crash report before its system details points at
     * the Sodium family.
     */
    static boolean failurePart(String crashReport) {
        // The System Details section can name installed mods whatever caused the crash, so it is
        // not searched.
        int sections = crashReport.indexOf("-- System Details --");
        String part = sections < 0 ? crashReport : crashReport.substring(0, sections);
        return SUSPECTED.matcher(part).find()
                || CODE.matcher(part).find()
                || MIXINS.matcher(part).find();
    }

    /**
     * Whether the last stack trace near the end of the log, with the lines
     * that introduce it, points at the Sodium family. Without a stack trace,
     * an error line there naming one of its mixin configs counts.
     */
    static boolean lastErrorIsSodium(String log) {
        // The last stack frame within the searched lines.
        int headEnd = -1;
        // Splitting on "\r?\n" handles CRLF logs, and the -1 limit keeps trailing empty lines so
        // the line count is exact.
        String[] lines = log.split("\r?\n", -1);
        int first = Math.max(0, lines.length - LAST_ERROR_LINES);
        for (int i = lines.length - 1; i >= first; i--) {
            if (isFrame(lines[i])) {
                headEnd = i;
                break;
            }
        }
        if (headEnd < 0) {
            // Without any indented frame, only a line that looks like an error and names a
            // Sodium-family mixin config counts.
            for (int i = first; i < lines.length; i++) {
                if (isErrorLine(lines[i]) && MIXINS.matcher(lines[i]).find()) return true;
            }
            return false;
        }

        // This walks upward over frames, "Caused by:" lines and "... n more" lines to reach the
        // head of the trace.
        int from = headEnd;
        while (from > first && (isFrame(lines[from - 1])
                || lines[from - 1].trim().startsWith("Caused by:")
                || lines[from - 1].trim().startsWith("..."))) from--;
        // One more line up takes in the exception message that introduces the trace.
        if (from > first) from--;

        // Up to three logger error lines just above the trace belong to it.
        int pulled = 0;
        while (pulled < 3 && from > first && isErrorLogLine(lines[from - 1])) {
            from--;
            pulled++;
        }

        StringBuilder block = new StringBuilder();
        // Lines after the last frame are not part of the judged block.
        for (int i = from; i <= headEnd; i++) block.append(lines[i]).append('\n');
        String report = block.toString();
        return CODE.matcher(report).find() || MIXINS.matcher(report).find();
    }

    private static boolean isFrame(String line) {
        // The indent is required so that a log message that merely begins with "at " is not taken
        // for a frame.
        return line.trim().startsWith("at ")
                && (line.startsWith("\t") || line.startsWith(" "));
    }

    /** A logger line at level ERROR or FATAL. */
    private static boolean isErrorLogLine(String line) {
        return line.contains("/ERROR]") || line.contains("/FATAL]");
    }

    private static boolean isErrorLine(String line) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        String l = line.toLowerCase(Locale.ROOT);
        return l.contains("error") || l.contains("exception")
                || l.contains("failed") || l.contains("fatal");
    }

    static String problematicFrame(String errLog) {
        int at = errLog.indexOf("Problematic frame:");
        if (at < 0) return "";
        // The header line and the frame line after it.
        int first = errLog.indexOf('\n', at);
        int second = first < 0 ? -1 : errLog.indexOf('\n', first + 1);
        // Without a newline after the frame line, the rest of the log is returned.
        return second < 0 ? errLog.substring(at) : errLog.substring(at, second);
    }

    /** The Java frames of the report, or the frame it fell in when there are none. */
    static String javaFrames(String errLog) {
        int at = errLog.indexOf("Java frames:");
        // A report without a Java frames section is judged by its problematic frame instead.
        if (at < 0) return problematicFrame(errLog);
        // The section ends at the first blank line.
        int end = errLog.indexOf("\n\n", at);
        return end < 0 ? errLog.substring(at) : errLog.substring(at, end);
    }
}
