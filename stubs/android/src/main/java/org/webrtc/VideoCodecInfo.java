/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override public boolean equals(Object o) {
        return o instanceof VideoCodecInfo && name.equalsIgnoreCase(((VideoCodecInfo) o).name) && params.equals(((VideoCodecInfo) o).params);
    }

    @Override public int hashCode() {
        return name.toUpperCase(java.util.Locale.ROOT).hashCode() * 31 + params.hashCode();
    }
}
