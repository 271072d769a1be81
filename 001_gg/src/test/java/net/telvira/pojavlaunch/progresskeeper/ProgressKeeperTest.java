package net.telvira.pojavlaunch.progresskeeper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Records open with their first progress and close with -1; the count of open ones starts the progress service. */
public class ProgressKeeperTest {
    @Test
    public void taskCountFollowsOpenRecords() {
        List<Integer> counts = new ArrayList<>();
        List<String> events = new ArrayList<>();
        TaskCountListener counter = counts::add;
        ProgressListener listener = new ProgressListener() {
            @Override public void onProgressStarted() { events.add("start"); }
            @Override public void onProgressUpdated(int progress, int resid, Object... va) { events.add(String.valueOf(progress)); }
            @Override public void onProgressEnded() { events.add("end"); }
        };
        ProgressKeeper.addTaskCountListener(counter, true);
        ProgressKeeper.submitProgress("a", 10, 0);
        ProgressKeeper.addListener("a", listener); // an open record is replayed
        ProgressKeeper.submitProgress("b", 0, 0);
        ProgressKeeper.submitProgress("a", 50, 0);
        ProgressKeeper.submitProgress("a", -1, -1);
        ProgressKeeper.submitProgress("a", -1, -1); // ending a closed record changes nothing
        ProgressKeeper.submitProgress("b", -1, -1);
        ProgressKeeper.removeTaskCountListener(counter);
        assertEquals(List.of(0, 1, 2, 1, 0), counts);
        assertEquals(List.of("start", "10", "50", "end"), events);
    }
}
