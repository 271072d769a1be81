/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final AtomicInteger refs = new AtomicInteger(1);

    public VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }

    public void retain() {
        refs.incrementAndGet();
    }

    public void release() {
        refs.decrementAndGet();
    }
}
