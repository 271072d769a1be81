package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Groups a map of userId→answer into ordered answer sections. Pure so the
 * fold and ordering can be unit tested.
 */
public final class AnswerPeople {

    /** How many names a section lists before it folds to "+N more". */
    public static final int PREVIEW = 5;

    /** Plan answers, in display order. */
    public static final String[] PLAN_ORDER = {"yes", "maybe", "no"};

    /** Call answers, in display order. */
    public static final String[] CALL_ORDER = {"yes", "soon", "no"};

    private AnswerPeople() {}

    /** Resolves a user id to a display name, null when unknown. */
    public interface Names {
        String nameOf(String userId);
    }

    /** One answer's people. Ids sort by display name, falling back to id. */
    public static final class Group {
        public final String answer;
        public final List<String> ids;

        Group(String answer, List<String> ids) {
            this.answer = answer;
            this.ids = Collections.unmodifiableList(ids);
        }

        public int count() {
            return ids.size();
        }

        /** True when the section is longer than the preview and should fold. */
        public boolean folds() {
            return ids.size() > PREVIEW;
        }

        /** The ids a section lists right now, collapsed or not. */
        public List<String> shown(boolean expanded) {
            // The view is a sublist of the sorted ids, so the current user, who sorts first, is
            // always in the preview when present. Example: 8 ids collapsed show 5, and hidden() is
            // 3.
            return expanded || !folds() ? ids : ids.subList(0, PREVIEW);
        }

        /** Names folded away while the section is collapsed, for "+N more". */
        public int hidden() {
            return Math.max(0, ids.size() - PREVIEW);
        }
    }

    /**
     * One group per answer that has anyone, in {@code order}. Empty answers
     * produce no group. Names resolve through {@code names}; ids without a
     * name sort after named ones, by id. The current user sorts first.
     */
    public static List<Group> of(Map<String, String> answers, String[] order,
            String me, Names names) {
        List<Group> groups = new ArrayList<>();
        for (String answer : order) {
            List<String> ids = new ArrayList<>();
            // Answers whose value is not in order never appear in any group. Each id lands in at
            // most one group because map keys are unique.
            for (Map.Entry<String, String> e : answers.entrySet()) {
                if (answer.equals(e.getValue())) ids.add(e.getKey());
            }
            if (ids.isEmpty()) continue;
            // The comparator puts the current user first. Two named ids compare by name, ignoring
            // case, with ties broken by id. The order is total, so the result does not depend on
            // map iteration order.
            Collections.sort(ids, (a, b) -> {
                boolean ma = a.equals(me);
                if (ma != b.equals(me)) return ma ? -1 : 1;
                String na = names.nameOf(a);
                String nb = names.nameOf(b);
                if (na != null && nb != null) {
                    // Locale.ROOT keeps the lowercasing, and so the order, the same whatever the
                    // device locale is.
                    int c = na.toLowerCase(Locale.ROOT)
                            .compareTo(nb.toLowerCase(Locale.ROOT));
                    return c != 0 ? c : a.compareTo(b);
                }
                // A name always beats a bare id, whichever side it is on.
                if (na != null) return -1;
                if (nb != null) return 1;
                return a.compareTo(b);
            });
            groups.add(new Group(answer, ids));
        }
        return groups;
    }

    /** Everyone across all groups. */
    public static int total(List<Group> groups) {
        int n = 0;
        for (Group g : groups) n += g.count();
        return n;
    }
}
