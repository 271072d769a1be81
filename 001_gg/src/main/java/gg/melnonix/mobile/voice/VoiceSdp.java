/*
 * Rewrites an SDP string so that every Opus payload in every media section carries a set of forced
 * fmtp parameters. setOpus cuts the text into sections at each m= line and passes each one to
 * tuneSection. The lines before the first m= form a section of their own and are handled the same
 * way. tuneSection finds the Opus payload numbers, merges the forced parameters over any existing
 * fmtp line, and either rewrites that line or inserts a new one. tuneOpus and stereoOpus only
 * choose which parameters to force.
 */
package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits to a session description.
 *
 * <p>Each media section, starting at an m= line, is handled on its own: every
 * Opus payload in it gets its fmtp parameters set, and an fmtp line is added
 * after the rtpmap line where there was none.</p>
 */
public final class VoiceSdp {

    private VoiceSdp() {
    }

    /**
     * Sets mono, the bitrate, dtx and fec on every Opus payload.
     */
    public static String tuneOpus(String sdp, int maxBitrate, boolean dtx, boolean fec) {
        Map<String, String> keep = new LinkedHashMap<>();
        keep.put("stereo", "0");
        keep.put("sprop-stereo", "0");
        keep.put("maxaveragebitrate", String.valueOf(maxBitrate));
        keep.put("usedtx", dtx ? "1" : "0");
        keep.put("useinbandfec", fec ? "1" : "0");
        return setOpus(sdp, keep);
    }

    /**
     * Sets stereo=1 on every Opus payload.
     */
    public static String stereoOpus(String sdp) {
        Map<String, String> keep = new LinkedHashMap<>();
        keep.put("stereo", "1");
        return setOpus(sdp, keep);
    }

    private static String setOpus(String sdp, Map<String, String> keep) {
        // The break found here is also used to rejoin the lines, so CRLF input stays CRLF.
        String br = sdp.contains("\r\n") ? "\r\n" : "\n";
        List<String> out = new ArrayList<>();
        List<String> section = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so a final break survives: "a\r\n" splits to
        // "a" and "" and rejoins as "a\r\n".
        for (String line : sdp.split(br, -1)) {
            if (line.startsWith("m=")) {
                out.addAll(tuneSection(section, keep));
                section = new ArrayList<>();
            }
            section.add(line);
        }
        // The last section has no following m= line to flush it, so it is tuned here.
        out.addAll(tuneSection(section, keep));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                sb.append(br);
            }
            sb.append(out.get(i));
        }
        return sb.toString();
    }

    private static List<String> tuneSection(List<String> section, Map<String, String> keep) {
        List<String> pts = new ArrayList<>();
        for (String l : section) {
            Matcher m = RTPMAP.matcher(l);
            // Without MULTILINE, the ^ anchor ties the match to the start of this one line. The
            // case-insensitive flag lets "OPUS/48000" match as well.
            if (m.find()) {
                pts.add(m.group(1));
            }
        }
        for (String pt : pts) {
            String head = "a=fmtp:" + pt + " ";

            int at = -1;
            for (int i = 0; i < section.size(); i++) {
                if (section.get(i).startsWith(head)) {
                    at = i;
                    break;
                }
            }

            Map<String, String> params = new LinkedHashMap<>();
            if (at >= 0) {
                for (String kv : section.get(at).substring(head.length()).split(";")) {
                    String[] p = kv.trim().split("=", 2);
                    if (!p[0].isEmpty()) {
                        params.put(p[0], p.length > 1 ? p[1] : "");
                    }
                }
            }
            // Forced values replace existing ones in place, and new keys go last. For example,
            // "minptime=10;useinbandfec=1" under tuneOpus keeps minptime first and useinbandfec
            // second, then adds stereo, sprop-stereo, maxaveragebitrate and usedtx.
            params.putAll(keep);

            StringBuilder sb = new StringBuilder(head);
            boolean first = true;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!first) {
                    sb.append(';');
                }
                first = false;
                sb.append(e.getKey()).append('=').append(e.getValue());
            }

            if (at >= 0) {
                section.set(at, sb.toString());
            } else {
                int end = -1;
                for (int i = 0; i < section.size(); i++) {
                    if (section.get(i).startsWith("a=rtpmap:" + pt + " ")) {
                        end = i;
                        break;
                    }
                }
                // The new fmtp line goes directly after this payload's rtpmap line.
                section.add(end + 1, sb.toString());
            }
        }
        return section;
    }

    private static final Pattern RTPMAP =
            Pattern.compile("^a=rtpmap:(\\d+) opus/48000", Pattern.CASE_INSENSITIVE);
}
