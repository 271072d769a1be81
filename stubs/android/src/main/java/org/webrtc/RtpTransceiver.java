/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    private final String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private final RtpTransceiverDirection direction;

    RtpTransceiver(String mid, RtpSender sender, RtpReceiver receiver, RtpTransceiverDirection direction) {
        this.mid = mid;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    /**
     * Fixed at construction here. Real WebRTC reads the direction from the native transceiver,
     * where it can change.
     */
    public RtpTransceiverDirection getDirection() {
        return direction;
    }
}
