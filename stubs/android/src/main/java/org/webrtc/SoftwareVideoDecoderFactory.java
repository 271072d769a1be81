/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

/** No video codecs in this stand-in: every decoder factory offers none. */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }
}
