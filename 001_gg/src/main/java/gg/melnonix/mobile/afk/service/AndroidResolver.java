package gg.melnonix.mobile.afk.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import gg.melnonix.mobile.afk.net.AfkDns;
import gg.melnonix.mobile.afk.net.AfkResolver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Resolves AFK server addresses, following the Minecraft SRV record when no
 * port is given.
 *
 * <p>From API 29 the SRV query goes through {@link DnsResolver}. Below that the
 * DNS servers of the active network are asked directly over UDP.
 */
final class AndroidResolver implements AfkResolver {

    private static final int TIMEOUT_MS = 4_000;

    private final Context app;
    private final SecureRandom random = new SecureRandom();

    AndroidResolver(Context context) {
        this.app = context.getApplicationContext();
    }

    @Override
    public Resolved resolve(String host, int port) throws UnknownHostException {
        // Port 0 means none was given. SRV is looked up only then, and never for an IP literal.
        if (port == 0 && !AfkResolver.isIpLiteral(host)) {
            AfkDns.Srv srv = srv(host);
            if (srv != null) {
                host = srv.target;
                port = srv.port;
            }
        }
        // A literal still has to be looked at, so a bad address fails here and
        // not deep inside the socket connect.
        InetAddress address = InetAddress.getByName(host);
        // The default Minecraft port, used when neither the input nor SRV supplied one.
        return new Resolved(address, host, port == 0 ? DEFAULT_PORT : port);
    }

    private AfkDns.Srv srv(String host) {
        String name = AfkDns.srvName(host);
        try {
            byte[] answer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? rawQuery(name) : udpQuery(name);
            if (answer == null) return null;
            return AfkDns.pick(AfkDns.parseSrv(answer, -1));
        } catch (Exception e) {
            // Any SRV failure falls back to the host as given.
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private byte[] rawQuery(String name) throws InterruptedException {
        // A null network means the default network. Runnable::run delivers the callback on the
        // resolver's own thread.
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array so the callback can hand back the answer.
        byte[][] out = new byte[1][];
        DnsResolver.getInstance().rawQuery((Network) null, name,
                DnsResolver.CLASS_IN, AfkDns.TYPE_SRV, 0, Runnable::run, null,
                new DnsResolver.Callback<byte[]>() {
                    @Override
                    public void onAnswer(byte[] answer, int rcode) {
                        // Only rcode 0 (NOERROR) keeps the answer; other codes leave it null.
                        if (rcode == 0) out[0] = answer;
                        done.countDown();
                    }

                    @Override
                    public void onError(DnsResolver.DnsException error) {
                        done.countDown();
                    }
                });
        // A timeout leaves out[0] null, which is read as no SRV.
        done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return out[0];
    }

    private byte[] udpQuery(String name) {
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        Network network = manager.getActiveNetwork();
        List<InetAddress> servers = null;
        if (network != null) {
            LinkProperties link = manager.getLinkProperties(network);
            servers = link == null ? null : link.getDnsServers();
        }
        // Without an active network or any DNS servers there is no SRV, and the host is used as
        // given.
        if (servers == null) return null;

        for (InetAddress server : servers) {
            // Each server gets a fresh random 16-bit query id, from 0 to 65535.
            int id = random.nextInt(65536);
            byte[] query = AfkDns.query(id, name, AfkDns.TYPE_SRV);
            try (DatagramSocket socket = new DatagramSocket()) {
                // Half of TIMEOUT_MS, so each server gets 2000 ms.
                socket.setSoTimeout(TIMEOUT_MS / 2);
                socket.send(new DatagramPacket(query, query.length, server, 53));
                // Holds 1500 bytes; a longer datagram is cut to that size on receive.
                byte[] buffer = new byte[1500];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Trimmed to the number of bytes actually received.
                byte[] answer = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, answer, 0, answer.length);
                // Shorter than a DNS header, or with a different query id: not our answer.
                if (answer.length >= 12
                        && (((answer[0] & 0xff) << 8) | (answer[1] & 0xff)) == id) return answer;
            } catch (Exception ignored) {
                // Try the next server.
            }
        }
        return null;
    }
}
