/*
 * Applies a sync plan to disk in a fixed order: first every planned path is checked, before
 * anything is touched, then files are downloaded, then disabled files are renamed back and planned
 * deletes run. The record is saved last. The state it saves starts as a copy of the plan's next
 * state and is changed where a restore or delete fails, so it matches what is really on disk.
 * Counts and problems come back in a Report, and an optional Progress callback hears each phase.
 */
package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries out a {@link PackSyncPlanner.Plan}: downloads what is missing, renames disabled files
 * back to their enabled names, removes the planned deletes, and saves the new record state last.
 */
public final class PackSyncApplier {

    /**
     * downloaded and bytes come from the plan, counted after downloadAll returns, not measured;
     * issues lists restores and deletes that failed.
     */
    public static final class Report {
        public int downloaded;
        public int deleted;
        public int restored;
        public long bytes;
        public final List<PackSyncPlanner.Issue> issues = new ArrayList<>();
    }

    public enum Phase {
        DOWNLOADING,
        REMOVING,
        FINISHED
    }

    public interface Progress {
        void onProgress(Phase phase, long done, long total);
    }

    private PackSyncApplier() {
    }

    /**
     * If a path check or a download throws, the record is not saved; the new state is saved only
     * after all steps have run.
     */
    public static Report apply(File root, PackSyncPlanner.Plan plan, PackDownloader.Transport transport,
            Progress progress, int concurrency) throws IOException {
        // re-check every path so nothing in the plan can reach outside the root
        try {
            for (PackSyncPlanner.Download download : plan.downloads) {
                ContentPaths.checkRelativePath(download.path);
            }
            for (PackSyncPlanner.Restore restore : plan.restores) {
                ContentPaths.checkRelativePath(restore.path);
            }
            for (PackSyncPlanner.Delete delete : plan.deletes) {
                ContentPaths.checkRelativePath(delete.path);
            }
        } catch (ContentException e) {
            throw new IOException(e.getMessage(), e);
        }
        Report report = new Report();
        if (!plan.downloads.isEmpty()) {
            // The planner's progress is forwarded under the DOWNLOADING phase; no adapter is made
            // when progress is null.
            PackDownloader.downloadAll(root, plan.downloads, transport,
                    progress == null ? null : new PackDownloader.Progress() {
                        @Override
                        public void onProgress(long done, long total) {
                            progress.onProgress(Phase.DOWNLOADING, done, total);
                        }
                    }, concurrency);
            report.downloaded = plan.downloads.size();
            for (PackSyncPlanner.Download download : plan.downloads) {
                report.bytes += download.size;
            }
        }
        PackState next = plan.nextState.copy();
        for (PackSyncPlanner.Restore restore : plan.restores) {
            File enabled = new File(root, restore.path);
            File disabled = new File(root, restore.path + ".disabled");
            // A restore only counts when no enabled file already exists and the rename works;
            // otherwise nothing is overwritten.
            if (!enabled.exists() && disabled.renameTo(enabled)) {
                report.restored++;
            } else {
                // a file that could not be restored is no longer tracked
                next.files.remove(restore.path);
                report.issues.add(new PackSyncPlanner.Issue(restore.path, PackSyncPlanner.IssueKind.BUSY,
                        "could not rename " + disabled));
            }
        }
        // Progress reports the index before each delete, so it goes from 0 to size - 1, and
        // FINISHED then reports size of size.
        for (int i = 0; i < plan.deletes.size(); i++) {
            PackSyncPlanner.Delete delete = plan.deletes.get(i);
            if (progress != null) {
                progress.onProgress(Phase.REMOVING, i, plan.deletes.size());
            }
            File file = new File(root, delete.path);
            // A file that is already gone counts as neither deleted nor an issue.
            if (!file.exists()) {
                continue;
            }
            // a directory where a file was expected counts as a failed delete
            if (!file.isFile() || !file.delete()) {
                // keep the record of a file that is still on disk
                if (delete.recordPath != null && delete.record != null
                        && !next.files.containsKey(delete.recordPath)) {
                    next.files.put(delete.recordPath, delete.record.copy());
                }
                report.issues.add(new PackSyncPlanner.Issue(delete.path, PackSyncPlanner.IssueKind.BUSY,
                        "could not delete " + file));
                continue;
            }
            report.deleted++;
        }
        next.save(root);
        if (progress != null) {
            progress.onProgress(Phase.FINISHED, plan.deletes.size(), plan.deletes.size());
        }
        return report;
    }
}
