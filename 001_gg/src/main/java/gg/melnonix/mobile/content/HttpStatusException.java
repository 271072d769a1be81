/*
 * A subtype of IOException, so it passes through existing IOException handling while still
 * exposing the numeric status.
 */
package gg.melnonix.mobile.content;

import java.io.IOException;

/** An HTTP non-200 response, carrying the status. */
public final class HttpStatusException extends IOException {
    public final int status;

    public HttpStatusException(int status, String url) {
        super("HTTP " + status + " for " + url);
        this.status = status;
    }
}
