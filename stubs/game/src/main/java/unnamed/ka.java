package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Stand-in: an entity's synced data values by index. */
public class ka {
    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    /**
     * Unlike the game, no index-range or value-type check.
     */
    public void a(int index, Object value) {
        if (values.containsKey(index)) throw new IllegalArgumentException("Duplicate id value for " + index + "!");
        values.put(index, value);
    }

    public byte a(int index) {
        return (Byte) values.get(index);
    }

    public void b(int index, Object value) {
        values.put(index, value);
    }
}
