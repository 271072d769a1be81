package gg.melnonix.mobile.afk.ui;

import androidx.annotation.NonNull;

import gg.melnonix.mobile.afk.api.AfkStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The console's account tabs: which accounts get a tab, at open and on updates. */
public final class AfkTabs {

    private AfkTabs() { }

    /** Opens with: everything running, and the given account whatever its state. */
    @NonNull
    public static List<String> initial(@NonNull List<AfkStatus> all, @NonNull String ours) {
        List<String> ids = new ArrayList<>();
        for (AfkStatus st : all) {
            // The given account is kept even when it is not running, so its tab opens.
            if (st.state.running() || st.accountId.equals(ours)) ids.add(st.accountId);
        }

        return ids;
    }

    /**
     * The tabs after a status update: those already open plus every running
     * account, in status order.
     */
    @NonNull
    public static List<String> grow(@NonNull List<String> have, @NonNull List<AfkStatus> all) {
        // The order follows `all`, not `have`. An id in `have` that is missing from `all` is not
        // returned.
        Set<String> known = new HashSet<>(have);
        List<String> added = new ArrayList<>();
        for (AfkStatus st : all) {
            if (known.contains(st.accountId) || st.state.running()) added.add(st.accountId);
        }

        return added;
    }
}
