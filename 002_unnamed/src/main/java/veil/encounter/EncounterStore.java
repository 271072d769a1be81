package veil.encounter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

/**
 * Local record of the accounts that have seen the encounter: one empty flag file per account,
 * named by the SHA-256 of the lower-case name, in the game's encounter-flags directory. Marks are
 * written on the given executor, or at once when it is null.
 */
public final class EncounterStore {
    private final Path directory;
    private final Executor writer;
    private volatile boolean broken;

    public EncounterStore(Path directory, Executor writer) {
        this.directory = directory;
        this.writer = writer;
        try {
            Files.createDirectories(directory);
        } catch (IOException | RuntimeException e) {
            broken = true;
        }
    }

    /** The directory exists and is writable. */
    public boolean ready() {
        return !broken && Files.isDirectory(directory) && Files.isWritable(directory);
    }

    /** 1 when the account is marked, 0 when not, -1 when the store can't say. */
    public int state(String account) {
        if (!ready() || account == null) return -1;
        return Files.exists(flag(account)) ? 1 : 0;
    }

    public void mark(String account) {
        if (account == null) return;
        Runnable write = () -> {
            try {
                Path flag = flag(account);
                if (!Files.exists(flag)) Files.createFile(flag);
            } catch (IOException | RuntimeException e) {
                broken = true;
            }
        };
        if (writer == null) write.run();
        else writer.execute(write);
    }

    private Path flag(String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(account.toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) name.append(String.format("%02x", b & 0xFF));
            return directory.resolve(name + ".seen");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
