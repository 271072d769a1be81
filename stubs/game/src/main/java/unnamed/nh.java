package unnamed;

import java.util.Properties;

/** Stand-in: the string translator (en_US lines, the key itself when missing). */
public class nh {
    private static final nh instance = new nh();
    private final Properties lines = new Properties();

    private nh() {
        lines.setProperty("gui.toMenu", "Back to title screen");
        lines.setProperty("disconnect.lost", "Connection Lost");
        lines.setProperty("disconnect.endOfStream", "End of stream");
        lines.setProperty("disconnect.genericReason", "%s");
    }

    public static nh a() {
        return instance;
    }

    public String a(String key) {
        return lines.getProperty(key, key);
    }

    /** Translated with format arguments. */
    public String a(String key, Object... arguments) {
        return String.format(a(key), arguments);
    }

    /** The ".name" line of an item or block key. */
    public String b(String key) {
        return a(key + ".name");
    }
}
