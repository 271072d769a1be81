package net.telvira.pojavlaunch.customcontrols;

/** A stick control: movement keys, or with veilMode "look" the pointer. */
public class ControlJoystickData extends ControlData {
    /** The Veil client's mode: null (movement) or "look". */
    public String veilMode;
    /** With "look": a drag pad that moves the pointer by the finger's travel. */
    public boolean veilRelative;

    public ControlJoystickData() {
        width = height = 120;
    }

    public ControlJoystickData(ControlJoystickData other) {
        super(other);
        veilMode = other.veilMode;
        veilRelative = other.veilRelative;
    }
}
