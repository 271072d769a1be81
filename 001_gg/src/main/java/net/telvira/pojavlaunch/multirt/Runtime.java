/*
 * Holds a runtime's folder name with its Java version string and major number. The name-only
 * constructor marks a runtime of unknown version with a null string and major 0.
 */
package net.telvira.pojavlaunch.multirt;

/** One installed Java runtime in {@code MULTIRT_HOME/<name>}. */
public class Runtime {
    public final String name;
    public final String versionString;
    public final int javaVersion;

    public Runtime(String name) {
        this(name, null, 0);
    }

    /**
     * Package-private, so code outside this package can only build the unknown-version form.
     */
    Runtime(String name, String versionString, int javaVersion) {
        this.name = name;
        this.versionString = versionString;
        this.javaVersion = javaVersion;
    }
}
