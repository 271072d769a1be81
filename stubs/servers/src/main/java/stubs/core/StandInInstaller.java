/*
 * Stand-in for a Forge / NeoForge installer jar (the loader's own installer program). Run as
 * `java -jar <installer> --installClient <.minecraft>` in the game JVM, it puts the loader's
 * version json (its own version.json, made by GameFiles) in versions/<id>/<id>.json.
 */
package stubs.core;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInInstaller {
    private StandInInstaller() {}

    public static void main(String[] args) throws Exception {
        int at = Arrays.asList(args).indexOf("--installClient");
        if (at < 0 || at + 1 >= args.length) {
            System.out.println("usage: --installClient <game directory>");
            System.exit(1);
        }
        byte[] json;
        try (InputStream in = StandInInstaller.class.getResourceAsStream("/version.json")) {
            json = in.readAllBytes();
        }
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(json, StandardCharsets.UTF_8));
        if (!id.find()) throw new IllegalStateException("version.json names no id");
        File target = new File(args[at + 1], "versions/" + id.group(1) + "/" + id.group(1) + ".json");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), json);
        System.out.println("[installer] Installed " + id.group(1) + " to " + target.getParent());
    }
}
