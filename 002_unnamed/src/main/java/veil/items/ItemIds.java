/*
 * Assigns the custom item ids 500 to 523, translates older id and data pairs into them, and gives
 * each a translation key and icon index. currentId and currentData work as a pair: when a pair is
 * remapped the data drops to zero, otherwise both pass through unchanged.
 */
package veil.items;

public final class ItemIds {
    public static final int DEAD_FISH = 500;
    public static final int BLIND_FISH = 501;
    public static final int COOKED_DEAD_FISH = 502;
    public static final int COOKED_BLIND_FISH = 503;
    public static final int NOTE_1 = 504;
    public static final int NOTE_2 = 505;
    public static final int BOTTLED_NOTE = 506;
    public static final int DIARY = 507;
    public static final int EMERALD = 508;
    public static final int LANTERN = 509;
    public static final int LANTERN_FUEL = 510;
    public static final int STONE_MEMORY = 511;
    public static final int PROTECTION_DEBT = 512;
    public static final int TEMPERING = 513;
    public static final int ITEM_FRAME = 514;
    public static final int NOTE_3 = 515;
    public static final int NOTE_4 = 516;
    public static final int NOTE_5 = 517;
    public static final int NOTE_6 = 518;
    public static final int CURSE_TOME_1 = 519;
    public static final int CURSE_TOME_2 = 520;
    public static final int CURSE_TOME_3 = 521;
    public static final int INTRO_NOTE = 522;
    public static final int ARRIVAL_NOTE = 523;
    public static final int LAST = ARRIVAL_NOTE;

    private ItemIds() {
    }

    public static boolean seal(final int id) {
        return id >= STONE_MEMORY && id <= TEMPERING;
    }

    public static boolean custom(final int id) {
        return id >= DEAD_FISH && id <= LAST;
    }

    public static int currentId(final int id, final int data) {
        // The fish id is found by adding data, so 349 with data 1 gives BLIND_FISH (501) and 350
        // with data 1 gives COOKED_BLIND_FISH (503).
        if ((id == 349 || id == 350) && (data == 0 || data == 1)) {
            return (id == 349 ? DEAD_FISH : COOKED_DEAD_FISH) + data;
        }
        // For id 339 only data 1, 2 and 16386 are remapped; any other data keeps the id.
        if (id == 339) {
            if (data == 1) {
                return NOTE_1;
            }
            if (data == 2) {
                return NOTE_2;
            }
            if (data == 16386) {
                return BOTTLED_NOTE;
            }
        }
        return id;
    }

    public static int currentData(final int id, final int data) {
        // Comparing with the remapped id shows whether a remap happened: (349, 1) gives 0, while
        // (339, 5) keeps 5.
        return currentId(id, data) == id ? data : 0;
    }

    /**
     * Every id from DEAD_FISH to LAST has a key; any other id throws.
     */
    public static String key(final int id) {
        switch (id) {
            case DEAD_FISH: return "dead_fish";
            case BLIND_FISH: return "blind_fish";
            case COOKED_DEAD_FISH: return "cooked_dead_fish";
            case COOKED_BLIND_FISH: return "cooked_blind_fish";
            case NOTE_1: return "note_1";
            case NOTE_2: return "note_2";
            case BOTTLED_NOTE: return "bottled_note";
            case DIARY: return "diary";
            case EMERALD: return "emerald";
            case LANTERN: return "lantern";
            case LANTERN_FUEL: return "lantern_fuel";
            case STONE_MEMORY: return "stone_memory";
            case PROTECTION_DEBT: return "protection_debt";
            case TEMPERING: return "tempering";
            case ITEM_FRAME: return "item_frame";
            case NOTE_3: return "note_3";
            case NOTE_4: return "note_4";
            case NOTE_5: return "note_5";
            case NOTE_6: return "note_6";
            case CURSE_TOME_1: return "curse_tome_1";
            case CURSE_TOME_2: return "curse_tome_2";
            case CURSE_TOME_3: return "curse_tome_3";
            case INTRO_NOTE: return "intro_note";
            case ARRIVAL_NOTE: return "arrival_note";
            default:
                throw new IllegalArgumentException("Unassigned item ID " + id);
        }
    }

    public static int icon(final int id) {
        // Seals are tested first and map to 0, 1 and 2.
        if (seal(id)) {
            return id - STONE_MEMORY;
        }
        // Reached only by non-seal ids, so 500 to 503 map to 0 to 3.
        if (id <= COOKED_BLIND_FISH) {
            return id - DEAD_FISH;
        }
        // Icon indexes are not unique: diary and lantern fuel share 2, as do COOKED_DEAD_FISH and
        // TEMPERING.
        if (id == DIARY || id == LANTERN_FUEL) {
            return 2;
        }
        if (id == BOTTLED_NOTE) {
            return 1;
        }
        if (id == NOTE_2) {
            return 3;
        }
        if (id == NOTE_3) {
            return 4;
        }
        if (id == NOTE_4) {
            return 5;
        }
        if (id == NOTE_5) {
            return 6;
        }
        if (id == NOTE_6) {
            return 7;
        }
        // The three curse tomes take 8, 9 and 10.
        if (id >= CURSE_TOME_1 && id <= CURSE_TOME_3) {
            return 8 + id - CURSE_TOME_1;
        }
        // NOTE_1, EMERALD, LANTERN, ITEM_FRAME and any unlisted id above 503 fall through to 0.
        return id == INTRO_NOTE ? 11 : id == ARRIVAL_NOTE ? 12 : 0;
    }
}
