package net.telvira.pojavlaunch.customcontrols;

import java.util.Arrays;

/** One on-screen control of a layout file: what it sends, where it sits and how it looks. */
public class ControlData {
    /** Keycodes below zero are the launcher's own actions. */
    public static final int SPECIALBTN_KEYBOARD = -1;
    public static final int SPECIALBTN_TOGGLECTRL = -2;
    public static final int SPECIALBTN_MOUSEPRI = -3;
    public static final int SPECIALBTN_MOUSESEC = -4;
    public static final int SPECIALBTN_MOUSEMID = -6;

    public String name = "button";
    /** A glyph name for the skin, or null for the text label. */
    public String icon;
    /** The Veil client's own glyph (attack, place, inventory, jump, ...), or null. */
    public String veilIcon;
    public int[] keycodes = new int[4];
    /** Top-left corner as fractions of the layout's width and height. */
    public float x, y;
    /** Size in dp. */
    public float width = 50, height = 50;
    public boolean isToggle;
    public boolean displayInGame = true;
    public boolean displayInMenu = true;
    public boolean isHideable = true;
    public int bgColor = 0x4d000000;
    public int strokeColor = 0xffffffff;
    public float strokeWidth = 0;
    public float cornerRadius = 0;
    public float opacity = 1f;

    public ControlData() {}

    public ControlData(String name, int[] keycodes, float x, float y) {
        this.name = name;
        this.keycodes = keycodes;
        this.x = x;
        this.y = y;
    }

    public ControlData(ControlData other) {
        name = other.name;
        icon = other.icon;
        veilIcon = other.veilIcon;
        keycodes = other.keycodes == null ? new int[4] : Arrays.copyOf(other.keycodes, other.keycodes.length);
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        isToggle = other.isToggle;
        displayInGame = other.displayInGame;
        displayInMenu = other.displayInMenu;
        isHideable = other.isHideable;
        bgColor = other.bgColor;
        strokeColor = other.strokeColor;
        strokeWidth = other.strokeWidth;
        cornerRadius = other.cornerRadius;
        opacity = other.opacity;
    }
}
