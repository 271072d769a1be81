package gg.melnonix.mobile.cloud.console;

import gg.melnonix.mobile.cloud.CloudModel;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The console as a text file: the time range to export, the file's text, its bytes
 * and its name. Holds no Android types.
 */
public final class ConsoleExport {

    /** The windows offered ("last hour / today / last 3 days"), in picker order. */
    public enum Range { HOUR, TODAY, DAYS3 }

    /** Most log pages fetched for one export. */
    public static final int MAX_PAGES = 40;

    /** Days are cut at midnight in Turkey's time zone. */
    public static final TimeZone TURKEY = TimeZone.getTimeZone("Europe/Istanbul");

    private ConsoleExport() {}

    /** The epoch second a range starts at, given when it is now. */
    public static long from(Range r, long nowSec) {
        switch (r) {
            case HOUR: return nowSec - 3600;
            // A fixed 72 hours back, not three calendar days.
            case DAYS3: return nowSec - 3 * 86400;
            case TODAY:
            default: {
                // Setting the fields recomputes the instant in Turkey's zone, so this is that
                // zone's last midnight whatever the device's zone is.
                Calendar c = Calendar.getInstance(TURKEY, Locale.ROOT);
                c.setTimeInMillis(nowSec * 1000);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTimeInMillis() / 1000;
            }
        }
    }

    /** The kind words a file is written with. */
    public interface Names {
        String kind(ConsoleKinds.FileKind kind);
    }

    /**
     * The log as a file. A date header starts each new day, and every line carries
     * its time and its kind word.
     */
    public static String text(List<CloudModel.ConsoleLine> lines, Names names) {
        final String CRLF = "\r\n";
        StringBuilder sb = new StringBuilder();
        Calendar c = Calendar.getInstance(TURKEY, Locale.ROOT);
        // -1 is never a real day key, so the first line always gets a header.
        int last = -1;
        for (CloudModel.ConsoleLine l : lines) {
            // at is in seconds; the 1000L keeps the product in long.
            c.setTimeInMillis(l.at * 1000L);
            // DAY_OF_YEAR is at most 366, so year*1000+day gives each day its own key: day 45 of
            // year Y becomes Y*1000+45.
            int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
            if (day != last) {
                // Day.month.year.
                sb.append(String.format(Locale.ROOT, "--- %02d.%02d.%04d ---",
                        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.YEAR))).append(CRLF);
                last = day;
            }
            sb.append(String.format(Locale.ROOT, "[%02d:%02d:%02d] [",
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
            sb.append(names.kind(ConsoleKinds.fileKind(l))).append("] ");
            // Flatten line breaks so every entry stays one line in the file.
            sb.append(l.text.replace("\r", " ").replace("\n", " ")).append(CRLF);
        }
        return sb.toString();
    }

    /** The text as UTF-8, preceded by a byte-order mark. */
    public static byte[] bytes(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[b.length + 3];
        // These three bytes are the UTF-8 byte-order mark, so text viewers pick the right
        // encoding.
        out[0] = (byte) 0xEF; out[1] = (byte) 0xBB; out[2] = (byte) 0xBF;
        System.arraycopy(b, 0, out, 3, b.length);
        return out;
    }

    /** A file name made of the account, the language's word for console and the day. */
    public static String fileName(String account, String lang, long nowSec) {
        Calendar c = Calendar.getInstance(TURKEY, Locale.ROOT);
        c.setTimeInMillis(nowSec * 1000);
        // Only ASCII letters, digits and underscore survive, so the account name cannot add path
        // separators or odd characters to the file name.
        String who = account.replaceAll("[^A-Za-z0-9_]", "");
        if (who.isEmpty()) who = "hesap";
        return String.format(Locale.ROOT, "%s-%s-%04d-%02d-%02d.txt",
                who, "en".equals(lang) ? "console" : "konsol",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
