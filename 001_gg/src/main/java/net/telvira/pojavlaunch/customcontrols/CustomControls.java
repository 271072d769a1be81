package net.telvira.pojavlaunch.customcontrols;

import java.util.ArrayList;
import java.util.List;

/** The content of a control layout file. */
public class CustomControls {
    public int version = 1;
    public List<ControlData> mControlDataList = new ArrayList<>();
    public List<ControlJoystickData> mJoystickDataList = new ArrayList<>();
}
