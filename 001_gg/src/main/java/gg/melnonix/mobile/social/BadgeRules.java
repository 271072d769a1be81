package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The badge product rules as pure functions.
 */
public final class BadgeRules {

    /** Outgoing requests one user may hold open at once. */
    public static final int MAX_OWN_REQUESTS = 3;

    private BadgeRules() {}

    /**
     * True when the caller may join one more crew. Shared by the crew editor
     * and the request ask.
     */
    public static boolean canAddCrew(int crewCount, int crewLimit, boolean multi) {
        // With multi on, a limit of 0 or below still allows one crew.
        if (multi) return crewCount < Math.max(1, crewLimit);
        return crewCount == 0;
    }

    /** Everything the card reads against, gathered so the rule stays pure. */
    public static final class CardInput {
        public String crew = "";
        public boolean requestsOn, multi, requests, friend, own, refusedToday;
        public int crewLimit;
        public List<String> crews = Collections.emptyList();
        public List<String> invites = Collections.emptyList();
        public List<String> waiting = Collections.emptyList();
    }

    /**
     * True when an ask could be sent for this card right now. Deliberately
     * local: it answers "enable Request", not "will they say yes".
     */
    public static boolean canAsk(CardInput i) {
        // The waiting-list size counts the caller's own open requests against MAX_OWN_REQUESTS. A
        // crew the caller already belongs to, is invited to or waits on never offers an ask.
        return i.requestsOn
            && i.requests
            && i.friend
            && !i.own
            && !i.crews.contains(i.crew)
            && !i.invites.contains(i.crew)
            && !i.waiting.contains(i.crew)
            && canAddCrew(i.crews.size(), i.crewLimit, i.multi)
            && i.waiting.size() < MAX_OWN_REQUESTS
            && !i.refusedToday;
    }

    /**
     * What the card's bottom row shows. {@code NONE} draws nothing at all.
     */
    public enum Row { OWN, MEMBER, INVITED, WAITING, ASK, NONE }

    public static Row cardRow(CardInput i) {
        // The first status that applies wins. ASK shows only when the caller is not the owner, not
        // a member, not invited and not waiting.
        if (i.own) return Row.OWN;
        if (i.crews.contains(i.crew)) return Row.MEMBER;
        if (i.invites.contains(i.crew)) return Row.INVITED;
        if (i.waiting.contains(i.crew)) return Row.WAITING;
        if (canAsk(i)) return Row.ASK;
        return Row.NONE;
    }

    /** True when the row's menu is the crews menu. */
    public static boolean menuIsCrews(Row row) {
        return row == Row.OWN || row == Row.MEMBER;
    }

    /**
     * Which rule refused an ask, from the code the hub names. Null for a code
     * the phone does not know.
     */
    public enum Refusal {
        CLOSED, TODAY, WAITING_FULL, FULL, BLOCKED,
        OWN_DAILY, OWN_WAITING, OWN_CREWS, MEMBER
    }

    public static Refusal refusalOf(String code) {
        if (code == null) return null;
        switch (code) {
            case "badge_request_closed": return Refusal.CLOSED;
            case "limit_badge_requests": return Refusal.TODAY;
            case "limit_team_requests": return Refusal.WAITING_FULL;
            case "limit_team_members": return Refusal.FULL;
            case "blocked_member": return Refusal.BLOCKED;
            case "rate_limited": return Refusal.OWN_DAILY;
            case "limit_outgoing_team_requests": return Refusal.OWN_WAITING;
            case "limit_crews": return Refusal.OWN_CREWS;
            case "already_member": return Refusal.MEMBER;
        }
        return null;
    }

    /**
     * The end of the current day in Turkey time (UTC+3, no DST).
     *
     * @return epoch seconds of the next Turkey midnight after {@code nowMs}
     */
    public static long turkeyDayEnd(long nowMs) {
        long day = 24 * 60 * 60_000L;
        // Example: nowMs 0 is 03:00 in UTC+3, day index 0, so next is 1. That gives 86400 - 10800
        // = 75600 s, which is 21:00 UTC, the same instant as midnight in UTC+3.
        long next = (nowMs + 3 * 60 * 60_000L) / day + 1;
        return next * day / 1000 - 3 * 60 * 60;
    }

    private static final int MEMORY_KEEP = 50;

    /** crewId → epoch seconds the refusal stops applying. */
    public static Map<String, Long> readMemory(String raw) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split(",")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty id are skipped.
            if (eq <= 0) continue;
            try {
                String id = pair.substring(0, eq);
                // Ids that fail isCrewId are dropped, and a non-numeric stamp is ignored rather
                // than failing the whole read.
                if (SocialModel.isCrewId(id))
                    out.put(id, Long.parseLong(pair.substring(eq + 1)));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    public static String writeMemory(Map<String, Long> memory) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Long> e : memory.entrySet()) {
            if (b.length() > 0) b.append(',');
            // Writes "id=seconds" pairs joined by commas, the form readMemory parses.
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    public static boolean refusedNow(Map<String, Long> memory, String crew, long nowMs) {
        Long until = memory.get(crew);
        // The stamp is in seconds and nowMs in milliseconds. At exactly until * 1000 the refusal
        // no longer applies.
        return until != null && until * 1000 > nowMs;
    }

    /** Adds a refusal; expired stamps fall off and the oldest go past the cap. */
    public static Map<String, Long> withRefusal(Map<String, Long> memory,
            String crew, long untilS, long nowMs) {
        Map<String, Long> out = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : memory.entrySet()) {
            // The crew's own old entry is skipped so that the re-put lands it at the end of
            // insertion order. The entries left first in order are therefore the oldest, and the
            // cap evicts those.
            if (e.getValue() * 1000 > nowMs && !e.getKey().equals(crew))
                out.put(e.getKey(), e.getValue());
        }
        out.put(crew, untilS);
        while (out.size() > MEMORY_KEEP)
            out.remove(out.keySet().iterator().next());
        return out;
    }

    /** One crew badge's place in the wear editor. */
    public enum Wear { WEAR, WORN, HIDDEN, LOCKED }

    public static Wear wearState(SocialModel.Team t, String worn, long nowMs) {
        // Hidden is checked before locked, so a badge that is both reports HIDDEN.
        if (t.hidden) return Wear.HIDDEN;
        if (t.textLocked(nowMs)) return Wear.LOCKED;
        return t.id.equals(worn) ? Wear.WORN : Wear.WEAR;
    }

    /** What changed between the worn badge before and after. Null when nothing. */
    public enum Outcome { WORE, SWITCHED, OFF }

    public static Outcome wearOutcome(String before, String after) {
        if (before == null ? after == null : before.equals(after)) return null;
        if (after == null) return Outcome.OFF;
        return before == null ? Outcome.WORE : Outcome.SWITCHED;
    }

    /** The crews whose badge can be worn right now. */
    public static List<SocialModel.Crew> wearable(List<SocialModel.Crew> crews, long nowMs) {
        List<SocialModel.Crew> out = new ArrayList<>();
        for (SocialModel.Crew c : crews) {
            // Passing null as the worn badge means WORN never comes back. Only HIDDEN and LOCKED
            // exclude a crew.
            Wear w = wearState(c.team, null, nowMs);
            if (w != Wear.HIDDEN && w != Wear.LOCKED) out.add(c);
        }
        return out;
    }

    /** True when this join can be greeted by {@code me}: someone else's, still greetable. */
    public static boolean canGreet(SocialState.CrewJoin j, String me, long nowMs) {
        // With no current user, nothing is greetable.
        return me != null && !j.userId.equals(me) && j.greetable(nowMs);
    }

    /**
     * The earliest instant a greetable join stops being greetable, ten minutes
     * after it happened. 0 when none.
     */
    public static long nextGreetEnd(List<SocialState.CrewJoin> joins, String me, long nowMs) {
        long end = 0;
        for (SocialState.CrewJoin j : joins)
            if (canGreet(j, me, nowMs)) {
                // Here 600 is ten minutes in seconds, so the result is in the same units as j.at.
                // Zero doubles as "none yet".
                long e = j.at + 600L;
                if (end == 0 || e < end) end = e;
            }
        return end;
    }

    /**
     * The badge, or null when the badges gate is off.
     */
    public static SocialModel.Badge shown(SocialGate soc, SocialModel.Badge b) {
        return soc.badges ? b : null;
    }
}
