package gg.melnonix.mobile.join;

import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Tells network failures from others. */
public final class FailureKind {
    
    private FailureKind() {}

    /**
     * Whether a failure came from the network. An out-of-space message
     * anywhere in the cause chain never counts as one; a network exception
     * anywhere in the chain does; otherwise the fallback answers.
     */
    public static boolean isNetwork(final Throwable failure, final boolean anyError) {
        // Out-of-space is checked first. A "No space left" message wrapping an SSLException
        // therefore counts as not network.
        for (Throwable probe = failure; probe != null; probe = probe.getCause()) {
            final String text = probe.getMessage();
            if (text != null && (text.contains("ENOSPC") || text.contains("No space left"))) return false;
        }
        /* Network exception types anywhere in the cause chain. */
        for (Throwable probe = failure; probe != null; probe = probe.getCause()) {
            if (probe instanceof UnknownHostException
                    || probe instanceof SocketException
                    || probe instanceof SocketTimeoutException
                    || probe instanceof SSLException
                    || probe instanceof ProtocolException) return true;
        }
        // No network type in the chain; the caller's fallback decides.
        return anyError;
    }
}
