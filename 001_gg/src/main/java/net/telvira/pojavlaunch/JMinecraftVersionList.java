package net.telvira.pojavlaunch;

import java.util.Map;

/** The game's version manifest and the version json each entry points to. */
public class JMinecraftVersionList {
    public Map<String, String> latest;
    public Version[] versions;

    public static class Version {
        public String id;
        public String type;
        public String url;
        public String sha1;
        public String releaseTime;
        public String inheritsFrom;
        public String mainClass;
        /** Game arguments of versions before 1.13, one string with ${} tokens. */
        public String minecraftArguments;
        public Arguments arguments;
        public Library[] libraries;
        public Map<String, Download> downloads;
        public AssetIndex assetIndex;
        public String assets;
        public JavaVersion javaVersion;
    }

    public static class Arguments {
        /** Strings, or objects with "rules" and "value" (one string or a list). */
        public Object[] game;
        public Object[] jvm;
    }

    public static class Library {
        public String name;
        public String url;
        public LibraryDownloads downloads;
    }

    public static class LibraryDownloads {
        public Download artifact;
    }

    public static class Download {
        public String path;
        public String sha1;
        public long size;
        public String url;
    }

    public static class AssetIndex extends Download {
        public String id;
    }

    public static class JavaVersion {
        public String component;
        public int majorVersion;
    }
}
