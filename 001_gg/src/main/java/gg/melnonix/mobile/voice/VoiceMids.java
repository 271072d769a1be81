package gg.melnonix.mobile.voice;

/** Which voice mid belongs to whom, on the listening side. A person can have several mids; the
 * newest one assigned is their current one. */
public final class VoiceMids {

    private final java.util.Map<String, String> byMid = new java.util.HashMap<>();
    private final java.util.Map<String, String> newest = new java.util.HashMap<>();

    /** The mids whose person changed. */
    public java.util.List<String> assign(java.util.Map<String, String> mids) {
        java.util.List<String> changed = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> e : mids.entrySet()) {
            String person = e.getValue();
            // A mid with no person is skipped and keeps whatever person it had before.
            if (person == null || person.isEmpty()) {
                continue;
            }
            String prior = byMid.put(e.getKey(), person);
            // When one call gives a person several mids, the one iterated last becomes current.
            newest.put(person, e.getKey());
            // A mid seen for the first time counts as changed, since prior is null.
            if (!person.equals(prior)) {
                changed.add(e.getKey());
            }
        }
        return changed;
    }

    public String personOf(String mid) {
        return byMid.get(mid);
    }

    /** Whether this mid is the newest one assigned to its person. */
    public boolean current(String mid) {
        String person = byMid.get(mid);
        // Older mids still resolve through personOf but are not current.
        return person != null && mid.equals(newest.get(person));
    }

    public void clear() {
        byMid.clear();
        newest.clear();
    }
}
