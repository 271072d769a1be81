package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pure heart of the social context menus: given what is true about a person, a crew, or a
 * crew-plan card, decide which actions belong in the menu and in what order.
 *
 * <p>Only the decision is made here, with no Android dependency, so it can be unit-tested; a
 * builder turns the rows into the shown menu.</p>
 *
 * <p>Each menu lists its groups completely, separated by {@code null} rows, and then <em>tidies</em>
 * the combined list — dropping a leading, trailing or doubled separator — so a separator cannot end
 * up orphaned when the group it answers to is empty. Tidying never moves or removes an entry.</p>
 */
public final class SocialMenus {

    private SocialMenus() {
    }

    // ---------------------------------------------------------------------------------- Row model

    /**
     * One row of a menu. A {@code null} row in a list is a <em>separator</em>; any other row is an
     * item.
     *
     * @param action   the action
     * @param disabled set when the action is listed but switched off
     */
    public static final class Row<A> {
        public final A action;
        public final boolean disabled;

        Row(A action, boolean disabled) {
            this.action = action;
            this.disabled = disabled;
        }

        @Override
        public String toString() {
            // Not what is shown on the menu — that is the builder's text. This marker records that
            // the item is listed but switched off.
            return disabled ? action + "(off)" : String.valueOf(action);
        }
    }

    /**
     * Drops leading and doubled separators ({@code null} rows) and trailing ones, and returns the
     * result unmodifiable.
     */
    static <A> List<Row<A>> tidy(List<Row<A>> rows) {
        List<Row<A>> kept = new ArrayList<Row<A>>();
        for (Row<A> r : rows) {
            // A separator is skipped when nothing is kept yet or the last kept row is already a
            // separator. For example [sep, A, sep, sep, B, sep] keeps [A, sep, B, sep] here.
            if (r == null && (kept.isEmpty() || kept.get(kept.size() - 1) == null)) continue;
            kept.add(r);
        }
        // After the first loop at most one separator can trail, so this drops it. Input made only
        // of separators ends up as an empty list.
        while (!kept.isEmpty() && kept.get(kept.size() - 1) == null) {
            kept.remove(kept.size() - 1);
        }
        return Collections.unmodifiableList(kept);
    }

    private static <A> Row<A> row(A action) {
        return new Row<A>(action, false);
    }

    private static <A> Row<A> row(A action, boolean disabled) {
        return new Row<A>(action, disabled);
    }

    // ---------------------------------------------------------------------------------- Player menu

    /** A request pending with the person, which puts its answers at the top of the menu. */
    public enum Pending { NONE, FRIEND_REQUEST, JOIN_REQUEST, OUTGOING }

    /** The crew-invite state, which chooses whether the invite entry is offered and whether it is off. */
    public enum Invite { NONE, OPEN, INVITED, FULL }

    /** The voice state, which chooses which of the call entries is offered. */
    public enum Voice {
        /** No voice entry. */
        NONE,
        /** The call entry. */
        CALL,
        /** The call entry, switched off. */
        CALL_OFF,
        /** The voice invite entry. */
        INVITE
    }

    /** Everything the player menu depends on. */
    public static final class PersonInput {
        /** It is me, so there is no menu at all. */
        public boolean self;
        /** They are on the block list, which leaves only a reduced menu. */
        public boolean blocked;
        /** We are already in a conversation with them, so {@code MESSAGE} is not offered. */
        public boolean inTheirConversation;

        public Pending pending = Pending.NONE;
        /** They are online on Projects, so there is somewhere to join them. */
        public boolean onProjects;
        public boolean chat;
        public boolean friend;
        public boolean favourite;
        public boolean crewmate;
        public boolean discord = true;
        public Invite crewInvite = Invite.NONE;
        /** Which of the voice entries, if either, belongs in this menu. */
        public Voice voice = Voice.NONE;
        /** They have sent us a friend request. */
        public boolean incoming;
        /** We have one of our own out to them, so {@code REQUEST_SENT} replaces {@code ADD_FRIEND}. */
        public boolean outgoing;
        /** Friend requests are offered to crewmates. */
        public boolean crewFriendRequests;

        /** Leader rights apply here, offering the handover. */
        public boolean leaderHere;
        /** The moderator toggle is available here. */
        public boolean rolesHere;
        public boolean moderatorHere;
        /** They may be removed from the crew. */
        public boolean removableHere;

        public boolean reports;
        public boolean reportable;
        /** The ignore toggle is available. */
        public boolean ignoreList;
        public boolean ignored;
        /** The group submenu has somewhere to put them. */
        public boolean categories;
    }

    /** The actions of the player menu. */
    public enum PersonAction {
        ACCEPT, DECLINE, CANCEL_REQUEST, JOIN, MESSAGE, DISCORD,
        ADD_FRIEND, REQUEST_SENT, ACCEPT_REQUEST, FAVOURITE, UNFAVOURITE, MOVE_TO_GROUP, CREW_INVITE,
        MAKE_MODERATOR, UNMAKE_MODERATOR, HAND_OVER, REMOVE_FROM_CREW, REMOVE_FRIEND,
        IGNORE, UNIGNORE, BLOCK, UNBLOCK, REPORT, VOICE_CALL, VOICE_INVITE
    }

    /**
     * The player menu: empty for yourself, reduced for a blocked person, and otherwise pending
     * answers; contact; friendship; crew roles; removal, ignore, block and report.
     */
    public static List<Row<PersonAction>> person(PersonInput p) {
        List<Row<PersonAction>> out = new ArrayList<Row<PersonAction>>();
        // Yourself gets an empty list without going through tidy.
        if (p.self) return Collections.unmodifiableList(out);

        // A blocked person returns early, so pending answers, friendship, crew roles and BLOCK
        // never appear, and UNBLOCK takes BLOCK's place.
        if (p.blocked) {
            if ((p.friend || p.crewmate) && p.discord) out.add(row(PersonAction.DISCORD));
            out.add(null);
            out.add(row(PersonAction.UNBLOCK));
            if (p.reports && p.reportable) out.add(row(PersonAction.REPORT));
            return tidy(out);
        }

        // With no default, a Pending value not listed here would add nothing at the top.
        switch (p.pending) {
            case FRIEND_REQUEST:
            case JOIN_REQUEST:
                out.add(row(PersonAction.ACCEPT));
                out.add(row(PersonAction.DECLINE));
                break;
            case OUTGOING:
                out.add(row(PersonAction.CANCEL_REQUEST));
                break;
            case NONE:
                break;
        }

        out.add(null);
        // Voice holds one value, so at most one of these three entries appears, and only for a
        // friend.
        if (p.friend && p.voice == Voice.CALL) out.add(row(PersonAction.VOICE_CALL));
        if (p.friend && p.voice == Voice.CALL_OFF) out.add(row(PersonAction.VOICE_CALL, true));
        if (p.friend && p.voice == Voice.INVITE) out.add(row(PersonAction.VOICE_INVITE));
        if (p.onProjects) out.add(row(PersonAction.JOIN));
        if (p.friend && p.chat && !p.inTheirConversation) out.add(row(PersonAction.MESSAGE));
        if ((p.friend || p.crewmate) && p.discord) out.add(row(PersonAction.DISCORD));

        // When both flags are set, incoming is checked first and wins over outgoing.
        if (p.crewmate && !p.friend && p.crewFriendRequests) {
            if (p.incoming) {
                // With a pending friend request, ACCEPT is already at the top, so ACCEPT_REQUEST
                // is not listed twice.
                if (p.pending != Pending.FRIEND_REQUEST) {
                    out.add(row(PersonAction.ACCEPT_REQUEST));
                }
            } else if (p.outgoing) {
                // With a pending outgoing request, CANCEL_REQUEST is already at the top and stands
                // in for the switched-off REQUEST_SENT.
                if (p.pending != Pending.OUTGOING) {
                    out.add(row(PersonAction.REQUEST_SENT, true));
                }
            } else {
                out.add(row(PersonAction.ADD_FRIEND));
            }
        }

        out.add(null);
        if (p.friend) {
            out.add(row(p.favourite ? PersonAction.UNFAVOURITE : PersonAction.FAVOURITE));
            if (p.categories) out.add(row(PersonAction.MOVE_TO_GROUP));
            if (p.crewInvite != Invite.NONE) {
                // Only OPEN leaves the entry on; INVITED and FULL show it switched off.
                out.add(row(PersonAction.CREW_INVITE, p.crewInvite != Invite.OPEN));
            }
        }

        out.add(null);
        // rolesHere alone offers nothing; the toggle also needs leader rights.
        if (p.leaderHere && p.rolesHere) {
            out.add(row(p.moderatorHere ? PersonAction.UNMAKE_MODERATOR : PersonAction.MAKE_MODERATOR));
        }
        if (p.leaderHere) out.add(row(PersonAction.HAND_OVER));
        if (p.removableHere) out.add(row(PersonAction.REMOVE_FROM_CREW));

        out.add(null);
        if (p.friend) out.add(row(PersonAction.REMOVE_FRIEND));
        if (p.ignoreList && (p.friend || p.crewmate)) {
            out.add(row(p.ignored ? PersonAction.UNIGNORE : PersonAction.IGNORE));
        }
        // BLOCK is always offered.
        out.add(row(PersonAction.BLOCK));
        // REPORT needs both reports enabled and this person reportable, the same rule as in the
        // blocked menu.
        if (p.reports && p.reportable) out.add(row(PersonAction.REPORT));
        return tidy(out);
    }

    // ------------------------------------------------------------------------------- Crew menu

    /** Whether you mute this crew. {@link #HIDDEN} offers no toggle. */
    public enum Mute { HIDDEN, MUTED, UNMUTED }

    /** Everything the crew menu depends on. */
    public static final class CrewInput {
        /** You are the leader, so you cannot leave or report, only disband or close. */
        public boolean leader;
        /** The leader is the last member, so the crew is closed rather than disbanded. */
        public boolean alone;
        public boolean reports;
        /** The crew has a join code to copy. */
        public boolean hasCode;
        public boolean chat;
        /** An invite can be offered at all. */
        public boolean mayInvite;
        /** The invite entry is shown switched off. */
        public boolean inviteDim;

        /** You are viewing this crew's own page, so it is not offered to open. */
        public boolean onItsPage;

        /** Null when there is no ordering; otherwise whether this crew is first. */
        public Boolean first;
        public boolean last;

        public Mute mute = Mute.HIDDEN;
    }

    /** The actions of the crew menu. */
    public enum CrewAction {
        OPEN, CHAT, COPY_CODE, INVITE, MAKE_MAIN, MOVE_LEFT, MOVE_RIGHT, MUTE, UNMUTE, REPORT,
        LEAVE, CLOSE, DISBAND
    }

    /** The crew menu: open; chat, code, invite; main and order; mute; report; leave/close/disband. */
    public static List<Row<CrewAction>> crew(CrewInput c) {
        List<Row<CrewAction>> out = new ArrayList<Row<CrewAction>>();
        if (!c.onItsPage) out.add(row(CrewAction.OPEN));

        out.add(null);
        if (c.chat) out.add(row(CrewAction.CHAT));
        if (c.hasCode) out.add(row(CrewAction.COPY_CODE));
        if (c.mayInvite) out.add(row(CrewAction.INVITE, c.inviteDim));

        out.add(null);
        // first is only unboxed inside this check, so a null never reaches the unboxing. Without
        // an ordering, last is ignored too.
        if (c.first != null) {
            // The first crew is already the main one.
            if (!c.first) out.add(row(CrewAction.MAKE_MAIN));
            // At the edges the move entries stay, switched off.
            out.add(row(CrewAction.MOVE_LEFT, c.first));
            out.add(row(CrewAction.MOVE_RIGHT, c.last));
        }

        out.add(null);
        if (c.mute != Mute.HIDDEN) {
            // The entry offers the opposite of the current state: MUTED shows UNMUTE.
            out.add(row(c.mute == Mute.MUTED ? CrewAction.UNMUTE : CrewAction.MUTE));
        }

        out.add(null);
        // The leader is not offered a report of their own crew.
        if (c.reports && !c.leader) out.add(row(CrewAction.REPORT));
        // This entry is always added, so the crew menu is never empty. A non-leader leaves. A
        // leader closes when alone and otherwise disbands.
        out.add(row(!c.leader ? CrewAction.LEAVE : c.alone ? CrewAction.CLOSE : CrewAction.DISBAND));
        return tidy(out);
    }

    // ------------------------------------------------------------------------------ Crew-plan menu

    /** Everything the crew-plan menu depends on. */
    public static final class PlanInput {
        /** Notes are available at all. */
        public boolean notes;
        /** The plan lies in the future, so a note can still be added or edited. */
        public boolean upcoming;
        /** You made the plan. */
        public boolean maker;
        /** The plan already has a note. */
        public boolean hasNote;
        /** You moderate the crew, so you may remove a note. */
        public boolean crewMod;
        /** Reports are available; a plan you made is not offered for report. */
        public boolean reports;
        /** You may cancel this plan. */
        public boolean mayCancel;
    }

    public enum PlanAction { ADD_NOTE, EDIT_NOTE, REMOVE_NOTE, REPORT, CANCEL }

    /** The crew-plan menu: notes; report; cancel. */
    public static List<Row<PlanAction>> plan(PlanInput p) {
        List<Row<PlanAction>> out = new ArrayList<Row<PlanAction>>();
        // Adding or editing needs the maker and an upcoming plan.
        if (p.notes && p.maker && p.upcoming) {
            out.add(row(p.hasNote ? PlanAction.EDIT_NOTE : PlanAction.ADD_NOTE));
        }
        // Removal does not check upcoming, so a note on a past plan can still be removed by its
        // maker or a crew moderator.
        if (p.notes && p.hasNote && (p.maker || p.crewMod)) out.add(row(PlanAction.REMOVE_NOTE));

        out.add(null);
        if (p.reports && !p.maker) out.add(row(PlanAction.REPORT));
        if (p.mayCancel) out.add(row(PlanAction.CANCEL));
        // When no condition holds, only the separator remains and tidy returns an empty list.
        return tidy(out);
    }
}
