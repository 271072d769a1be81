/*
 * Decides whether a staged bootstrap jar needs installing and, if so, launches it in a separate
 * JVM. The method returns false when the staged and active jars have equal hashes. Otherwise it
 * requires the staged jar to appear in the installed manifest, parsed with VeilUpdater.key(), with
 * a matching hash and size. It then starts the jar with --install-bootstrap and returns true
 * without waiting.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VeilBootstrapMigration {
    public static boolean startIfNeeded(File base) throws Exception {
        // toRealPath resolves links and throws if base does not exist.
        Path root = base.toPath().toRealPath();
        Path staged = VeilUpdater.target(root, "assets/veil-bootstrap.jar");
        // A missing staged jar is an error, not a reason to skip.
        if (!Files.isRegularFile(staged)) {
            throw new IOException("Не найдено обновление загрузчика. Запусти клиент через файл Start.");
        }
        String stagedHash = VeilUpdater.hash(staged);
        Path active = VeilUpdater.target(root, "bootstrap/veil-bootstrap.jar");
        // A missing active jar falls through to migration.
        if (Files.isRegularFile(active) && stagedHash.equals(VeilUpdater.hash(active))) {
            return false;
        }
        byte[] manifestBytes = Files.readAllBytes(VeilUpdater.target(root, ".updates/installed.manifest"));
        VeilUpdater.Release release = VeilUpdater.parse(manifestBytes, VeilUpdater.key(), VeilClientBuild.RELEASE, true);
        boolean versioned = false;
        // The loop does not break, so any matching entry sets the flag; the size is compared
        // against the staged file as it is now.
        for (VeilUpdater.Entry entry : release.files) {
            if (entry.path.equals("assets/veil-bootstrap.jar") && entry.hash.equals(stagedHash) && entry.size == Files.size(staged)) {
                versioned = true;
            }
        }
        if (!versioned) {
            throw new SecurityException("Обновление загрузчика не подтверждено подписью.");
        }
        // The directory must exist before start, because redirecting output into a missing
        // directory makes the launch fail.
        Path logs = root.resolve("logs");
        Files.createDirectories(logs);
        // Standard error is merged into the log file, which is truncated on every launch.
        new ProcessBuilder(
                VeilPlatform.javaExecutable(false),
                "-Dfile.encoding=UTF-8",
                "-jar",
                staged.toString(),
                "--install-bootstrap",
                root.toString())
                .directory(root.toFile())
                .redirectErrorStream(true)
                .redirectOutput(logs.resolve("bootstrap-migration.log").toFile())
                .start();
        // true means the child process was started, not that it finished.
        return true;
    }
}
