/*
 * Declares the one GET operation the content code needs, with a size limit, and an
 * HttpURLConnection implementation of it. A non-200 status raises HttpStatusException, a declared
 * length over the limit is rejected before the body is read, and the body itself is read through
 * AtomicFiles.readBounded. The connection is always disconnected in finally.
 */
package gg.melnonix.mobile.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The network edge, behind an interface so callers can be tested without a network. */
public interface HttpFetcher {
    /**
     * GET [url], no more than [maxBytes] bytes. Returns the body.
     * @throws IOException on any transport, HTTP, or size failure
     */
    byte[] get(String url, long maxBytes) throws IOException;

    /** The production implementation: plain {@link HttpURLConnection} with connect and
     *  read timeouts, redirects followed. */
    final class UrlConnection implements HttpFetcher {
        /**
         * Sent as the User-Agent header on every request this fetcher makes.
         */
        private final String userAgent;

        public UrlConnection(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public byte[] get(String url, long maxBytes) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Timeouts are in milliseconds: 8 s to connect and 15 s for each blocking read.
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept", "application/json, */*");
                // getResponseCode sends the request. The status is checked before any of the body
                // is read.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new HttpStatusException(status, url);
                }
                // getContentLength is -1 when the length is unknown or above the int range. That
                // never exceeds maxBytes, so in that case only the bounded read enforces the
                // limit.
                long declared = connection.getContentLength();
                if (declared > maxBytes) {
                    throw new IOException("response is larger than " + maxBytes + " bytes");
                }
                try (InputStream in = connection.getInputStream()) {
                    return AtomicFiles.readBounded(in, maxBytes);
                }
            } finally {
                // Runs on every path, including the exceptions thrown above.
                connection.disconnect();
            }
        }
    }
}
