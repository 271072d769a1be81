/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

public class MediaSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }

    public boolean disposed() {
        return disposed;
    }
}
