/*
 * Maps the JVM's os.name and os.arch to a platform tag, and builds the path of the java launcher
 * under java.home. Both methods read system properties on each call and keep no state.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Platform checks for the desktop client. */
public final class VeilPlatform
{
    private VeilPlatform()
    {
    }

    public static String desktop() throws IOException
    {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // The architecture is checked before the OS, so any machine other than amd64 or x86_64
        // fails even on Windows or Linux; missing properties read as empty and fail too.
        if (!architecture.equals("amd64") && !architecture.equals("x86_64"))
        {
            throw new IOException(
                "\u0414\u043b\u044f \u043d\u0430\u0441\u0442\u043e\u043b\u044c\u043d\u043e\u0433\u043e "
                    + "\u043a\u043b\u0438\u0435\u043d\u0442\u0430 \u0442\u0440\u0435\u0431\u0443\u0435\u0442"
                    + "\u0441\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u0430 x86-64.");
        }
        // os.name is lower-cased first. Any name starting with "windows" gives "windows-x64", only
        // an exact "linux" gives "linux-x64", and anything else throws an IOException that ends
        // with the name.
        if (name.startsWith("windows"))
        {
            return "windows-x64";
        }
        if (name.equals("linux"))
        {
            return "linux-x64";
        }
        throw new IOException(
            "\u042d\u0442\u0430 \u043d\u0430\u0441\u0442\u043e\u043b\u044c\u043d\u0430\u044f \u0441\u0438"
                + "\u0441\u0442\u0435\u043c\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435 "
                + "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f: " + name);
    }

    public static String javaExecutable(boolean terminal)
    {
        boolean windows = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).startsWith("windows");
        // On Windows, terminal picks java.exe over javaw.exe; elsewhere terminal is ignored and
        // bin/java is used.
        return new File(System.getProperty("java.home"), "bin/" + (windows
            ? (terminal ? "java.exe" : "javaw.exe") : "java")).getPath();
    }
}
