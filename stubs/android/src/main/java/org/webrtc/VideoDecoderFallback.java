/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

public class VideoDecoderFallback implements VideoDecoder {
    private final VideoDecoder fallback;
    private final VideoDecoder primary;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override public String getImplementationName() {
        return primary != null ? primary.getImplementationName() : fallback == null ? "none" : fallback.getImplementationName();
    }
}
