package gg.melnonix.mobile.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection-quality math for the voice overlay: turn two consecutive WebRTC stats
 * snapshots into a 0 (strong) / 1 (weak) / 2 (bad) grade.
 *
 *   - loss   = packetsLost only; packetsDiscarded is not counted.
 *   - jitter = the `jitter` field, in ms.
 *   - rtt    = the nominated, succeeded candidate-pair's currentRoundTripTime, falling
 *              back to remote-inbound-rtp roundTripTime, in ms.
 *
 * Kept pure (no WebRTC/Android types); callers collect the stats, this does the math.
 *
 * Loss is a per-interval delta of monotonic counters, so a spike shows up now rather
 * than being diluted by the call's whole history. The overall grade is the worst metric.
 */
public final class VoiceQuality {

    /** Below this many packets the loss ratio is too noisy to grade. */
    static final int MIN_PACKETS = 50;
    // thresholds { rttMs, loss ratio, jitterMs }
    static final double[] WEAK = {300, .04, 40};
    /**
     * A reading above both thresholds grades 2, since BAD is checked first. Comparisons are
     * strict, so a value exactly equal to a threshold does not trip it.
     */
    static final double[] BAD = {600, .12, 80};

    /** Cumulative counters accumulated from one stats snapshot. */
    public static final class Raw {
        public double upSent, upLost;        // outbound leg: packetsSent, remote-reported packetsLost
        public Double upJitter;              // outbound leg: remote-reported jitter (ms)
        public Double rttMs;                 // current RTT (ms)
        /**
         * Unlike the up fields, each entry is replaced per snapshot, not summed.
         */
        public final Map<String, double[]> down = new HashMap<>();  // per remote stream: [received, lost, jitterMs]
    }

    /**
     * Accumulate one stats entry of the given type into 'raw'. Non-audio entries are ignored.
     *  - sent leg (outbound-rtp + remote-inbound-rtp): sent/lost + jitter.
     *  - RTT: the nominated, succeeded candidate-pair's currentRoundTripTime overwrites it;
     *    remote-inbound roundTripTime is only used while no RTT has been set yet.
     *  - received leg (inbound-rtp): received/lost + jitter, keyed by stream id.
     */
    public static void read(Raw raw, String type, Map<String, Object> m) {
        Object kind = m.get("kind");
        // Anything that is not a Number, or a missing key, counts as absent.
        if (kind != null && !"audio".equals(kind)) return;  // drop non-audio streams; entries without kind are kept
        switch (type) {
            case "outbound-rtp":
                raw.upSent += orZero(num(m.get("packetsSent"))); break;
            case "remote-inbound-rtp":
                // Negative loss reports are clamped to zero, so they cannot shrink the cumulative
                // count.
                raw.upLost += Math.max(0, orZero(num(m.get("packetsLost"))));
                Double rj = num(m.get("jitter"));
                // Reported jitter is in seconds. Within one snapshot the highest remote-inbound
                // value is kept, not summed.
                if (rj != null) raw.upJitter = Math.max(raw.upJitter == null ? 0 : raw.upJitter, rj * 1000);
                // RTT is taken from here only while unset. A nominated candidate-pair, read before
                // or after this entry, always wins.
                if (raw.rttMs == null) {
                    Double rtt = num(m.get("roundTripTime"));
                    if (rtt != null) raw.rttMs = rtt * 1000;
                }
                break;
            case "inbound-rtp": {
                Double ij = num(m.get("jitter"));
                // Entries without an id all share the key "null". A repeated id keeps only the
                // last entry.
                raw.down.put(String.valueOf(m.get("id")),
                        new double[]{orZero(num(m.get("packetsReceived"))),
                                Math.max(0, orZero(num(m.get("packetsLost")))),
                                ij == null ? -1 /* no jitter reported */ : ij * 1000});
                break;
            }
            case "candidate-pair": {
                // currentRoundTripTime is in seconds; converted to ms here.
                Double cur = num(m.get("currentRoundTripTime"));
                if (Boolean.TRUE.equals(m.get("nominated"))
                        && "succeeded".equals(String.valueOf(m.get("state")))
                        && cur != null) {
                    raw.rttMs = cur * 1000;   // supersedes the remote-inbound fallback
                }
                break;
            }
        }
    }

    /**
     * Grade the interval between two snapshots ('prev' may be null): RTT, loss ratio and
     * jitter are each compared against the thresholds, the worst metric wins.
     *
     * Loss is the larger of the uplink ratio (lost / sent) and the combined downlink ratio
     * (lost / (received + lost)), each only when its leg moved at least MIN_PACKETS packets.
     * Jitter is the max of the uplink jitter and the jitter of every downlink stream that
     * received packets in the interval.
     */
    public static int grade(Raw prev, Raw cur) {
        // With no prev snapshot, the whole cumulative count since the call began is treated as the
        // interval.
        double intervalSent = cur.upSent - (prev == null ? 0 : prev.upSent);
        double intervalLost = cur.upLost - (prev == null ? 0 : prev.upLost);
        Double loss = null;
        // A negative lost delta leaves the uplink ungraded. Example: 200 sent and 10 lost gives
        // 0.05, which is over WEAK (.04) and under BAD (.12). The cap at 1 covers lost exceeding
        // sent.
        if (intervalSent >= MIN_PACKETS && intervalLost >= 0) loss = Math.min(1, intervalLost / intervalSent);
        Double jitter = cur.upJitter;
        double intervalRecv = 0, intervalDownLost = 0;
        for (Map.Entry<String, double[]> e : cur.down.entrySet()) {
            // A stream absent from prev counts its full totals. Streams only in prev are ignored.
            double[] p = prev == null ? null : prev.down.get(e.getKey());
            double received = e.getValue()[0] - (p == null ? 0 : p[0]);
            double lostInterval = e.getValue()[1] - (p == null ? 0 : p[1]);
            if (received < 0 || lostInterval < 0) continue;  // counter went backwards → skip this stream
            intervalRecv += received;
            intervalDownLost += lostInterval;
            // Skips the -1 "no jitter" marker, and streams that received nothing this interval.
            if (received > 0 && e.getValue()[2] >= 0) {
                jitter = Math.max(jitter == null ? 0 : jitter, e.getValue()[2]);
            }
        }

        // Downlink loss is pooled across streams. Example: 90 received and 10 lost gives 100
        // packets and a ratio of 0.10.
        double downTotal = intervalRecv + intervalDownLost;
        if (downTotal >= MIN_PACKETS) {
            double ratio = intervalDownLost / downTotal;
            loss = loss == null ? ratio : Math.max(loss, ratio);
        }

        // A metric with no data counts as 0, so it can never worsen the grade.
        double rtt = cur.rttMs == null ? 0 : cur.rttMs;
        double lossRatio = loss == null ? 0 : loss;
        double jitterMs = jitter == null ? 0 : jitter;

        if (rtt > BAD[0] || lossRatio > BAD[1] || jitterMs > BAD[2]) return 2;
        if (rtt > WEAK[0] || lossRatio > WEAK[1] || jitterMs > WEAK[2]) return 1;
        return 0;
    }

    private static Double num(Object o) {
        // Non-numbers, NaN and infinities all map to null, the same as a missing key.
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        }
        return null;
    }

    private static double orZero(Double d) { return d == null ? 0 : d; }

    /**
     * Smooths the displayed grade: a worse grade is taken at once, a better one only after
     * two consecutive better readings, and then by a single step.
     */
    public static final class Tracker {
        private int better;
        public int quality;

        /** Returns true when the displayed quality changed. */
        public boolean push(int quality) {
            int current = this.quality;
            if (quality > current) {
                this.quality = quality;
                better = 0;
                return true;
            }
            if (quality == current) {
                better = 0;
                return false;
            }
            // A worse or equal reading resets this count. Example: from 2, two readings of 0 lower
            // the grade only to 1.
            if (++better < 2) return false;
            better = 0;
            this.quality = Math.max(quality, current - 1);
            return true;
        }

        public void reset() {
            quality = 0;
            better = 0;
        }
    }
}
