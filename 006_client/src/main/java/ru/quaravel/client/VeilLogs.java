/*
 * Keeps game failure diagnostics across launches. On a nonzero exit, recordExit builds a report
 * from device details and the tails of several log files, then writes it and a marker file
 * atomically. hasFailure checks the marker first, then scans the game log. beforeLaunch archives a
 * failure that was found only in the log, then deletes the marker. read returns the archived
 * report only when both the marker and the archive exist, and otherwise builds a fresh report.
 */
package ru.quaravel.client;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import net.telvira.pojavlaunch.Tools;

public final class VeilLogs {
    private VeilLogs() {
    }

    private static File latest(Context context) {
        return new File(Tools.DIR_GAME_HOME, "latestlog.txt");
    }

    private static File archived(Context context) {
        return new File(context.getFilesDir(), "last-game-error.txt");
    }

    private static File marker(Context context) {
        return new File(context.getFilesDir(), "game-failed");
    }

    /**
     * The marker takes priority; otherwise the last 64 KiB of the game log is scanned. A missing
     * or unreadable log counts as no failure.
     */
    public static boolean hasFailure(Context context) {
        if (marker(context).isFile()) return true;
        try {
            return VeilLogFiles.isFailure(VeilLogFiles.tail(latest(context), 64 * 1024));
        } catch (IOException missing) {
            return false;
        }
    }

    /**
     * A zero code does nothing. The archive is written before the marker, so a marker on disk
     * means the archive write has already finished. Write errors are logged, not thrown.
     */
    public static void recordExit(Context context, int code) {
        if (code == 0) return;
        try {
            String failure = collect(context);
            writeAtomic(archived(context), failure);
            writeAtomic(marker(context), "exit=" + code + "\n");
        } catch (IOException writeError) {
            Log.e("QuaraVel", "Cannot preserve game diagnostics", writeError);
        }
    }

    public static void beforeLaunch(Context context) {
        // Code -1 records a failure seen only in the log, and only when no marker exists. The
        // marker is then removed so the coming run starts clean.
        if (hasFailure(context) && !marker(context).isFile()) recordExit(context, -1);
        if (marker(context).exists() && !marker(context).delete())
            Log.w("QuaraVel", "Cannot clear old failure marker");
    }

    public static String read(Context context) throws IOException {
        if (marker(context).isFile() && archived(context).isFile())
            return VeilLogFiles.tail(archived(context), 2_200_000);
        return collect(context);
    }

    /**
     * Each source file is included only if it exists, capped at its last 500,000 bytes, with a
     * header giving its name and modification time.
     */
    private static String collect(Context context) throws IOException {
        StringBuilder report = new StringBuilder();
        report.append("Пелена · журнал ошибки\n");
        report.append("Приложение: 1.0.73 (7300)\n");
        report.append("Устройство: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Android: ").append(Build.VERSION.RELEASE).append(" / API ")
                .append(Build.VERSION.SDK_INT).append('\n');
        report.append("Архитектура: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        report.append("Собрано: ").append(new Date()).append('\n');

        File[] files = {latest(context),
                new File(context.getFilesDir(), "engine/latestcrash.txt"),
                new File(context.getApplicationInfo().dataDir, "latestcrash.txt"),
                new File(context.getFilesDir(), "preparation.log")};
        for (File file : files) {
            if (!file.isFile()) continue;
            report.append("\n--- ").append(file.getName()).append(" · ")
                    .append(new Date(file.lastModified())).append(" ---\n");
            report.append(VeilLogFiles.tail(file, 500_000)).append('\n');
        }
        return report.toString();
    }

    public static File sharedFile(Context context, String report) throws IOException {
        // Fixed name in the cache directory, replaced on each call.
        File output = new File(context.getCacheDir(), "the-veil-log.txt");
        writeAtomic(output, report);
        return output;
    }

    private static void writeAtomic(File file, String value) throws IOException {
        // AtomicFile writes aside and finishWrite swaps the result into place, so readers see the
        // old or the new contents but not a partial file. failWrite discards the incomplete write
        // before the error is rethrown.
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(value.getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (IOException error) {
            output.failWrite(stream);
            throw error;
        }
    }
}
