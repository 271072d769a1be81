/*
 * Packs a wear value and up to three enchantment numbers into one int metadata, then decodes it
 * again against an item id. encode and encodeMask build the value. mask turns it back into a bit
 * set, with bit i-1 standing for enchantment i, and rejects any enchantment the id is not eligible
 * for. has, type, level and armorWear all read through mask. The low 11 bits hold the wear, and
 * bits 12 and 13 hold either a single enchantment number or, when bits 11 and 14 are both set, an
 * index into the combinations.
 */
package veil.ritual;

public final class RitualEncoding {
    /**
     * Wear occupies bits 0 to 10, so it ranges from 0 to 2047.
     */
    private static final int DAMAGE_MASK = 0x07FF;
    private static final int TYPE_MASK = 0x3000;
    private static final int LEVEL_TWO = 0x0800;
    private static final int LEVEL_THREE = 0x4000;
    private static final int MULTI_MARKER = 0x4800;

    private RitualEncoding() {
    }

    public static int wear(int metadata) {
        return metadata & DAMAGE_MASK;
    }

    /**
     * For an id in 298 to 317 and durability 100, metadata 0x3005 (enchantment 3, wear 5) gives 0
     * and 0x2005 (enchantment 2, wear 5) gives 5, while an unenchanted or over-worn value comes
     * back untouched.
     */
    public static int armorWear(int id, int metadata, int durability) {
        int mask = mask(id, metadata);
        int wear = wear(metadata);
        if (mask == 0 || wear > durability) {
            return metadata;
        }
        if ((mask & 1 << 2) != 0) {
            return 0;
        }
        return wear;
    }

    public static int mask(int id, int metadata) {
        // Negative metadata decodes as no enchantment at all.
        if (metadata < 0) {
            return 0;
        }
        int mask;
        if ((metadata & 0x4800) == 0x4800) {
            // Combined enchantments keep an index of the combination in the type bits.
            mask = switch ((metadata & TYPE_MASK) >>> 12) {
                case 0 -> 1 << 0 | 1 << 1 | 1 << 2;
                case 1 -> 1 << 0 | 1 << 1;
                case 2 -> 1 << 0 | 1 << 2;
                default -> 1 << 1 | 1 << 2;
            };
        } else {
            int first = (metadata & TYPE_MASK) >>> 12;
            // A type value of 1 to 3 sets bit type-1 and 0 means unenchanted, so 0x2000 gives mask
            // 2.
            mask = first == 0 ? 0 : 1 << first - 1;
        }
        // One ineligible enchantment makes the whole value read as unenchanted, not just that bit.
        for (int i = 1; i <= 3; i++) {
            if ((mask & 1 << i - 1) != 0 && !eligible(id, i)) {
                return 0;
            }
        }
        return mask;
    }

    public static boolean has(int id, int metadata, int enchantment) {
        return enchantment >= 1 && enchantment <= 3 && (mask(id, metadata) & 1 << enchantment - 1) != 0;
    }

    /**
     * Reports the lowest-numbered enchantment present, so a {2,3} combination gives 2, and returns
     * 0 when none is present.
     */
    public static int type(int id, int metadata) {
        int mask = mask(id, metadata);
        for (int i = 1; i <= 3; i++) {
            if ((mask & 1 << i - 1) != 0) {
                return i;
            }
        }
        return 0;
    }

    public static int level(int id, int metadata) {
        // Only level 1 exists, because encode refuses any other level.
        return type(id, metadata) == 0 ? 0 : 1;
    }

    public static int encode(int id, int damage, int enchantment) {
        return encode(id, damage, enchantment, 1);
    }

    public static int encode(int id, int damage, int enchantment, int level) {
        if (enchantment < 1 || enchantment > 3 || level != 1 || !eligible(id, enchantment)
                || damage < 0 || damage > DAMAGE_MASK) {
            throw new IllegalArgumentException("Invalid enchantment or damage");
        }
        // Enchantment 3 yields 0x3000, which never sets bits 11 or 14, so a single encoding is
        // never mistaken for a combination.
        return enchantment << 12 | damage;
    }

    public static int encodeMask(int id, int damage, int mask) {
        if (damage < 0 || damage > DAMAGE_MASK || mask < 1 || mask > 7) {
            throw new IllegalArgumentException("Invalid enchantment or damage");
        }
        for (int i = 1; i <= 3; i++) {
            if ((mask & 1 << i - 1) != 0 && !eligible(id, i)) {
                throw new IllegalArgumentException("Invalid enchantment or damage");
            }
        }
        // A single bit goes through encode so that it gets the single-enchantment layout rather
        // than the combined one.
        if (Integer.bitCount(mask) == 1) {
            for (int i = 1; i <= 3; i++) {
                if (mask == 1 << i - 1) {
                    return encode(id, damage, i);
                }
            }
        }
        // Masks 3, 5 and 6 store indices 1, 2 and 3, and mask 7 stores 0. For example, mask 5 with
        // damage 10 gives 0x4800 | 0x2000 | 10 = 0x680A, which mask decodes back to 5.
        return MULTI_MARKER | (mask == 3 ? 1 : mask == 5 ? 2 : mask == 6 ? 3 : 0) << 12 | damage;
    }

    /**
     * Eligibility comes from fixed id sets. Enchantment 2 needs 298 to 317, enchantment 3 needs
     * that range or a listed id, and any other enchantment number is never eligible.
     */
    public static boolean eligible(int id, int enchantment) {
        if (enchantment == 1) {
            return id == 270 || id == 274 || id == 257 || id == 278 || id == 285;
        }
        if (enchantment == 2) {
            return id >= 298 && id <= 317;
        }
        if (enchantment == 3) {
            if (id >= 298 && id <= 317) {
                return true;
            }
            for (int candidate : new int[] {268, 272, 267, 276, 283, 269, 273, 256, 277, 284, 270, 274, 257,
                    278, 285, 271, 275, 258, 279, 286, 290, 291, 292, 293, 294}) {
                if (id == candidate) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean stone(int id) {
        return id == 1 || id == 4 || id == 14 || id == 15 || id == 16
                || id == 21 || id == 56 || id == 73 || id == 74;
    }

    /**
     * Maps durability 511, 512 and 513 to 1, 2 and 3, and every other value to 0.
     */
    public static int seal(int durability) {
        return durability < 511 || durability > 513 ? 0 : durability - 510;
    }
}
