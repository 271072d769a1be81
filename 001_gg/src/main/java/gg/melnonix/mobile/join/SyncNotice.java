package gg.melnonix.mobile.join;

import gg.melnonix.mobile.content.ItemResolver;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackSyncPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What one sync changed: the adopted changes, whether the pack was reset, and the number of issues.
 */
public final class SyncNotice {

    public static final class Change {
        public final String title;
        public final String change;
        /** Titles of the items that require this one when it was not selected itself. */
        public final List<String> requiredBy;

        Change(String title, String change, List<String> requiredBy) {
            this.title = title;
            this.change = change;
            // Unmodifiable views over the lists built in from() and dropped().
            this.requiredBy = Collections.unmodifiableList(requiredBy);
        }
    }

    /**
     * Non-null only on notices from dropped(), where a null version becomes "".
     */
    public final String droppedMinecraft; // the version the pack no longer offers
    public final boolean reset;
    public final List<Change> changes;
    /** Synchronization problems found during planning or application. */
    public final int issues;

    private SyncNotice(String droppedMinecraft, boolean reset, List<Change> changes,
                       int issues) {
        this.droppedMinecraft = droppedMinecraft;
        this.reset = reset;
        this.changes = Collections.unmodifiableList(changes);
        this.issues = issues;
    }

    /**
     * The notice for launching the installed set of a Minecraft version the pack no longer offers.
     */
    static SyncNotice dropped(String installedMinecraft) {
        return new SyncNotice(installedMinecraft != null ? installedMinecraft : "",
                false, new ArrayList<>(), 0);
    }

    /** Build the notice from a plan and its application; null when nothing worth telling happened. */
    public static SyncNotice from(PackManifest pack, PackSyncPlanner.Plan plan, int applyIssues) {
        List<Change> changes = new ArrayList<>();
        for (PackSyncPlanner.Adopted adopted : plan.adopted) {
            PackManifest.PackItem item = pack.projects.item(adopted.item);
            // Adopted items missing from the manifest are left out of the notice.
            if (item == null) continue;
            List<String> requiredBy = new ArrayList<>();
            // An item enabled without being selected lists the items that require it.
            ItemResolver.ItemStatus status = plan.status(adopted.item);
            if (status != null && status.effectivelyEnabled && !status.selected) {
                for (String parent : status.requiredBy) {
                    PackManifest.PackItem parentItem = pack.projects.item(parent);
                    // Parents that the manifest does not list are omitted from requiredBy.
                    if (parentItem != null) requiredBy.add(parentItem.title);
                }
            }
            changes.add(new Change(item.title, adopted.change, requiredBy));
        }
        int issueCount = plan.issues.size() + applyIssues;
        // Null tells the caller there is nothing to show: no changes, no reset and no issues.
        if (changes.isEmpty() && !plan.reset && issueCount == 0) return null;
        return new SyncNotice(null, plan.reset, changes, issueCount);
    }
}
