/*
 * Read-only lookup of item and enchantment facts by id, returning Item and Enchantment values
 * whose fields are final and whose lists are wrapped as unmodifiable views.
 */
package gg.melnonix.mobile.cloud.plus;

import java.util.Collections;
import java.util.List;

/** Read-only item facts. */
public interface ItemFacts {

    final class Enchantment {
        public final String id;
        public final int maxLevel;
        public final boolean curse;
        public final List<String> excludes;

        public Enchantment(String id, int maxLevel, boolean curse,
                           List<String> excludes) {
            this.id = id; this.maxLevel = maxLevel; this.curse = curse;
            // unmodifiableList wraps the list rather than copying it, so later changes to the
            // caller's list still show through. A null list throws NullPointerException.
            this.excludes = Collections.unmodifiableList(excludes);
        }
    }

    final class Item {
        public final String id;
        public final int stack;
        public final int maxDamage;
        public final List<String> enchantments;
        public final boolean operator;

        public Item(String id, int stack, int maxDamage,
                    List<String> enchantments, boolean operator) {
            this.id = id; this.stack = stack; this.maxDamage = maxDamage;
            // Same view wrapping as Enchantment.excludes.
            this.enchantments = Collections.unmodifiableList(enchantments);
            this.operator = operator;
        }
    }

    Item item(String id);
    Enchantment enchantment(String id);
}
