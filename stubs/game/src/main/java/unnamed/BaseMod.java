package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the mod loader's mod base class: installed mods are loaded at start-up. */
public abstract class BaseMod {
    static final List<BaseMod> installed = new ArrayList<BaseMod>();

    protected BaseMod() {
        installed.add(this);
    }

    /** Called once when the game starts. */
    public void load() {}
}
