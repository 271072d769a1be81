package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plans inventory ops for slot actions: the op to send, the local prediction on the player
 * screen, and what is spoken about it. Also serves the slot review's action rows.
 */
public final class InvPlan {
    private InvPlan() {}

    /** A pickup click on a slot: picks up, places or swaps. */
    public static Step click(State s, InvLayout.Spot spot, int button) {
        InvItem slot = s.at(spot);
        InvItem cursor = s.inv.cursor;
        // With an empty slot and an empty cursor, a click has nothing to do.
        if (slot == null && cursor == null) return null;
        // Only the player screen gets a local prediction; window screens wait for the server.
        Predict p = !s.predicts() ? null
                : inv -> InvRules.pickup(inv, spot.slot, button);
        String say, hold, src = null;
        // The origin is recorded only when picking up from a filled slot into an empty cursor.
        if (slot != null && cursor == null) { say = "pickedUp"; hold = InvText.itemName(slot, s.lang); src = spot.key(); }
        else if (slot == null)              { say = "placed";   hold = InvText.itemName(cursor, s.lang); }
        else { boolean next = slot.sameItem(cursor); say = next ? "placed" : "swapped";
               hold = InvText.itemName(next ? cursor : slot, s.lang); }
        return new Step(InvOp.click(spot.area, spot.slot, button, "pickup", s.wseq),
                Arrays.asList(spot.key(), "cursor"), p, true, say, hold, src);
    }

    /** shift-click: move a slot's stack in one step */
    public static Step quickMove(State s, InvLayout.Spot spot) {
        InvItem slot = s.at(spot);
        if (slot == null) return null;
        Predict p = null;
        final int me = spot.slot;
        if (s.predicts()) p = inv -> InvRules.quickMove(inv, me);
        return new Step(InvOp.click(spot.area, spot.slot, 0, "quick_move", s.wseq),
                Collections.singletonList(spot.key()), p, true, "moved", InvText.itemName(slot, s.lang), null);
    }

    /** drop the slot's stack (or one of it); not while the cursor holds an item */
    public static Step drop(State s, InvLayout.Spot spot, boolean whole) {
        InvItem slot = s.at(spot);
        // Dropping is refused while the cursor holds an item, even when the slot is filled.
        if (slot == null || s.inv.cursor != null) return null;
        Predict p = !s.predicts() ? null
                : inv -> InvRules.drop(inv, spot.slot, whole);
        return new Step(InvOp.drop(spot.area, spot.slot, whole, s.wseq),
                Collections.singletonList(spot.key()), p, true, "dropped", InvText.itemName(slot, s.lang), null);
    }

    /** use the item in a hotbar slot; only on the player screen with no window open */
    public static Step use(State s, int hotbar) {
        // Use is refused while a window is open. The hotbar index 0..8 maps to inventory slot 36 +
        // index.
        if (s.wseq != 0 || s.screen.kind != InvLayout.ScreenKind.PLAYER) return null;
        InvItem item = s.inv.at(36 + hotbar);
        if (item == null) return null;
        return new Step(InvOp.use(hotbar), java.util.Collections.singletonList(
                InvLayout.Spot.key(InvLayout.Area.INV, 36 + hotbar)), null, false, "used",
                InvText.itemName(item, s.lang), null);
    }

    /** Select a hotbar slot; nothing if that slot is already held. */
    public static Step hold(State s, int hotbar) {
        // Unlike the other steps, hold always carries a prediction, on any screen. Nothing is
        // spoken when the hotbar slot is empty.
        if (s.inv.held == hotbar) return null;
        InvItem item = s.inv.at(36 + hotbar);
        return new Step(InvOp.hold(hotbar), java.util.Collections.singletonList(
                InvLayout.Spot.key(InvLayout.Area.INV, 36 + hotbar)),
                inv -> InvRules.hold(inv, hotbar), false,
                item == null ? null : "held", item == null ? null : InvText.itemName(item, s.lang), null);
    }

    /**
     * Put the cursor item back: into the slot it came from if that is still free, else into the
     * first free main or hotbar slot, else onto a matching stack with room. Null if none fits.
     */
    public static Step putBack(State s) {
        InvItem cursor = s.inv.cursor;
        if (cursor == null) return null;
        InvLayout.Spot spot = null;
        // The origin may be a window slot; free() accepts any empty window slot.
        if (s.cursorOrigin != null) {
            InvLayout.Spot origin = s.screen.spot(s.cursorOrigin);
            if (origin != null && free(s, origin, cursor)) spot = origin;
        }
        if (spot == null) for (InvLayout.Spot t : s.screen.slots)
            if (t.area == InvLayout.Area.INV && t.slot >= 9 && t.slot < 45 && free(s, t, cursor)) {
                spot = t;
                break;
            }
        if (spot == null) {
            // no empty slot: merge into a stack of the same item that still has room
            for (InvLayout.Spot t : s.screen.slots)
                if (t.area == InvLayout.Area.INV && t.slot >= 9 && t.slot < 45) {
                    InvItem stack = s.at(t);
                    // The stack counts as having room only while it is below the slot's limit for
                    // that item.
                    if (stack != null && stack.sameItem(cursor)
                            && stack.count < InvRules.slotLimit(t.slot, stack)) {
                        spot = t;
                        break;
                    }
                }
        }
        if (spot == null) return null;
        final int me = spot.slot;
        Predict p = !s.predicts() ? null
                : inv -> InvRules.pickup(inv, me, 0);
        return new Step(InvOp.click(spot.area, spot.slot, 0, "pickup", s.wseq),
                Arrays.asList(spot.key(), "cursor"), p, true, "putBackDone", InvText.itemName(cursor, s.lang), null);
    }

    private static boolean free(State s, InvLayout.Spot t, InvItem cursor) {
        // Inventory slots must also accept the item (for example armor slots); window slots accept
        // anything.
        return s.at(t) == null && (t.area == InvLayout.Area.WIN
                || InvRules.mayPlace(t.slot, cursor));
    }

    /** Close the open window; not while the cursor holds an item. */
    public static Step close(State s) {
        // Closing needs an open window (wseq not 0) and an empty cursor.
        if (s.wseq == 0 || s.inv.cursor != null) return null;
        return new Step(InvOp.close(s.wseq), java.util.Collections.emptyList(), null, false, null, null, null);
    }

    /**
     * The slot review's action rows: empty unless {@code free}, not {@code echoAway} and the slot
     * is usable. In a window: click/right-click/shift-click/put back. On the player screen: with a
     * cursor, place/swap/place one and put back; otherwise take/take half/quick move, hold and
     * use. Drop rows follow for an inventory item when the cursor is empty.
     */
    public static List<Row> rows(State s, InvLayout.Spot spot, boolean free, boolean echoAway) {
        List<Row> rows = new ArrayList<>();
        // When any guard fails, an empty list is returned, never null.
        if (!free || echoAway || !InvLayout.slotUsable(s.screen, spot)) return rows;
        InvItem item = s.at(spot), cursor = s.inv.cursor;

        // Window screens list raw clicks, because no prediction tells place from swap.
        if (s.screen.kind != InvLayout.ScreenKind.PLAYER) {
            if (item != null || cursor != null) {
                rows.add(new Row("click", false, false, inv -> click(inv, spot, 0)));
                rows.add(new Row("rightClick", false, false, inv -> click(inv, spot, 1)));
            }
            if (item != null && cursor == null) {
                rows.add(new Row("shiftClick", false, false, inv -> quickMove(inv, spot)));
            }
            if (cursor != null) rows.add(new Row("putBack", false, false, InvPlan::putBack));
        } else if (cursor != null) {
            // With a cursor, a place or swap row is offered only if the slot accepts the item.
            // Place-one appears only when the items match or the slot is empty.
            if (InvRules.mayPlace(spot.slot, cursor)) {
                boolean same = item == null || item.sameItem(cursor);
                rows.add(new Row(same ? "place" : "swap", false, false, inv -> click(inv, spot, 0)));
                if (same) rows.add(new Row("placeOne", false, false, inv -> click(inv, spot, 1)));
            }
            rows.add(new Row("putBack", false, false, InvPlan::putBack));
        } else {
            if (item != null) {
                // The label names where a quick move would send the item.
                InvRules.Target t = InvRules.quickMoveTarget(s.inv, spot.slot);
                String go = t == InvRules.Target.HOTBAR ? "toHotbar"
                        : t == InvRules.Target.EQUIPMENT ? "putOn"
                        : t == InvRules.Target.OFFHAND ? "toOffhand" : "toInventory";
                rows.add(new Row("take", false, false, inv -> click(inv, spot, 0)));
                // Take-half is offered only when there is more than one item to split.
                if (item.count > 1) rows.add(new Row("takeHalf", false, false, inv -> click(inv, spot, 1)));
                rows.add(new Row(go, false, false, inv -> quickMove(inv, spot)));
            }
            // Only hotbar slots (36..44) get hold and use rows, indexed 0..8.
            int hot = spot.kind == InvLayout.Kind.HOTBAR ? spot.slot - 36 : -1;
            if (hot >= 0) {
                if (s.inv.held != hot)
                    rows.add(new Row("hold", false, false, inv -> hold(inv, hot)));
                if (item != null)
                    rows.add(new Row("use", false, false, inv -> use(inv, hot)));
            }
        }
        if (item != null && cursor == null && spot.area == InvLayout.Area.INV) {
            // The gap is drawn above the first drop row only when other rows precede it.
            boolean sep = !rows.isEmpty();
            if (item.count > 1) {
                rows.add(new Row("dropOne", true, sep, inv -> drop(inv, spot, false)));
                rows.add(new Row("dropStack", true, false, inv -> drop(inv, spot, true)));
            } else rows.add(new Row("drop", true, sep, inv -> drop(inv, spot, false)));
        }
        return rows;
    }

    /** Client-side view of one open screen. */
    public static final class State {
        public final InvLayout.Screen screen;
        public final InvRules.State inv;
        public final Map<Integer, InvItem> win;
        /** the window's wseq; 0 = no window open */
        public final long wseq;
        /** key of the slot that the cursor stack was picked from */
        public final String cursorOrigin;
        /** language for item names */
        public final String lang;

        public State(InvLayout.Screen screen, InvRules.State inv, Map<Integer, InvItem> win, long wseq,
                String cursorOrigin, String lang) {
            this.screen       = screen;
            this.inv          = inv;
            this.win          = win;
            this.wseq         = wseq;
            this.cursorOrigin = cursorOrigin;
            this.lang         = lang;
        }

        public InvItem at(InvLayout.Spot spot) {
            // Missing window entries come back as null, the same as an empty slot.
            return spot.area == InvLayout.Area.INV ? inv.at(spot.slot) : win.get(spot.slot);
        }

        boolean predicts() { return screen.kind == InvLayout.ScreenKind.PLAYER; }

    }

    /** A planned op with its prediction and what is spoken about it. */
    public static final class Step {
        public final InvOp op;
        /** keys of the slots the op touches */
        public final List<String> keys;
        /** local prediction for the player screen; null elsewhere */
        public final Predict predict;
        /**
         * Click, quick-move, drop and put-back steps set this; use, hold and close do not.
         */
        public final boolean mustChange;
        /** speech key (InvText action key), null = nothing said */
        public final String speech;
        /** item name spoken with it */
        public final String speechItem;
        /** key of the slot an item was picked up from; null otherwise */
        public final String origin;
        Step(InvOp op, List<String> keys, Predict predict, boolean mustChange,
                String speech, String speechItem, String origin) {
            this.op = op;
            this.keys = Collections.unmodifiableList(keys);
            this.predict = predict;
            this.mustChange = mustChange;
            this.speech = speech;
            this.speechItem = speechItem;
            this.origin = origin;
        }

    }

    /** One selectable action row: a label and the plan behind it. */
    public static final class Row {
        public final String word;
        public final boolean danger;
        /** whether a gap sits above this row (in front of the drop rows) */
        public final boolean apart;
        public final Planner planner;
        Row(String word, boolean danger, boolean apart, Planner planner) {
            this.word = word;
            this.danger = danger;
            this.apart = apart;
            this.planner = planner;
        }
    }

    public interface Planner { Step plan(State s); }

    /** local prediction of an op's result */
    public interface Predict { InvRules.State apply(InvRules.State s); }
}
