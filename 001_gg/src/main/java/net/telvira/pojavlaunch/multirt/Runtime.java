package net.telvira.pojavlaunch.multirt;

/** One installed Java runtime in {@code MULTIRT_HOME/<name>}. */
public class Runtime {
    public final String name;
    public final String versionString;
    public final String arch;
    public final int javaVersion;

    public Runtime(String name) {
        this(name, null, null, 0);
    }

    Runtime(String name, String versionString, String arch, int javaVersion) {
        this.name = name;
        this.versionString = versionString;
        this.arch = arch;
        this.javaVersion = javaVersion;
    }
}
