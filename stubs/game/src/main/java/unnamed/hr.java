package unnamed;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Stand-in: a sound pool: names ("random.click") to sound files. */
public class hr {
    private final Map<String, bh> sounds = new HashMap<String, bh>();

    public bh a(String name, URL file) {
        bh sound = new bh(name, file);
        sounds.put(name, sound);
        return sound;
    }

    /** The sound for a name, null when unknown. */
    public bh a(String name) {
        return sounds.get(name);
    }
}
