package betatweaks.config;

/** Stand-in for a setting of the UI-tweaks mod (BetaTweaks): one value, changed with setValue. */
public class SBase {
    public Object value;

    public SBase(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
