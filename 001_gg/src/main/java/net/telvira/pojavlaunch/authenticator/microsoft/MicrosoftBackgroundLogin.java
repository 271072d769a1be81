/*
 * Signs in to Microsoft on the shared background pool: each step POSTs a token from the step
 * before it, and the game token then fetches the game profile, which fills and saves a
 * MinecraftAccount. Progress goes to ProgressKeeper (percent = step × 20) and, through
 * MAIN_HANDLER, to the listener. Every failure reaches the error listener as a PresentedException
 * on the main thread, and the finally block always clears the progress entry.
 */
package net.telvira.pojavlaunch.authenticator.microsoft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.authenticator.listener.DoneListener;
import net.telvira.pojavlaunch.authenticator.listener.ErrorListener;
import net.telvira.pojavlaunch.authenticator.listener.ProgressListener;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/**
 * Microsoft sign-in in five steps: Microsoft token, Xbox Live, XSTS, game services login, game
 * profile. The system property {@code pojav.auth.base} points every step at another host.
 */
public class MicrosoftBackgroundLogin {
    private static final String CLIENT_ID = "00000000402b5328";
    private static final String REDIRECT = "https://login.live.com/oauth20_desktop.srf";
    /**
     * When true, the code is used as a refresh token rather than an authorization code.
     */
    private final boolean mIsRefresh;
    private final String mAuthCode;

    public MicrosoftBackgroundLogin(boolean isRefresh, String authCode) {
        mIsRefresh = isRefresh;
        mAuthCode = authCode;
    }

    private static String url(String real) {
        String base = System.getProperty("pojav.auth.base");
        return base == null ? real : base + real.substring(real.indexOf('/', 8));
    }

    public void performLogin(ProgressListener progressListener, DoneListener doneListener, ErrorListener errorListener) {
        PojavApplication.sExecutorService.execute(() -> {
            try {
                // Progress starts at 0 before any request, so the task shows up in ProgressKeeper
                // at once.
                ProgressKeeper.submitProgress("authenticate_microsoft", 0, R.string.microsoft_login_progress, 1);
                step(progressListener, 1);
                String form = "client_id=" + CLIENT_ID + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
                        + (mIsRefresh ? "&grant_type=refresh_token&refresh_token=" : "&grant_type=authorization_code&code=")
                        + URLEncoder.encode(mAuthCode, "UTF-8");
                // The same msa answer supplies the refresh token that is stored on the account
                // later.
                JsonObject msa = call(url("https://login.live.com/oauth20_token.srf"), form, "application/x-www-form-urlencoded", null);
                step(progressListener, 2);
                JsonObject xbl = call(url("https://user.auth.xboxlive.com/user/authenticate"),
                        "{\"Properties\":{\"AuthMethod\":\"RPS\",\"SiteName\":\"user.auth.xboxlive.com\",\"RpsTicket\":\"d="
                                + msa.get("access_token").getAsString() + "\"},\"RelyingParty\":\"http://auth.xboxlive.com\",\"TokenType\":\"JWT\"}",
                        "application/json", null);
                step(progressListener, 3);
                JsonObject xsts = call(url("https://xsts.auth.xboxlive.com/xsts/authorize"),
                        "{\"Properties\":{\"SandboxId\":\"RETAIL\",\"UserTokens\":[\"" + xbl.get("Token").getAsString()
                                + "\"]},\"RelyingParty\":\"rp://api.minecraftservices.com/\",\"TokenType\":\"JWT\"}",
                        "application/json", null);
                // The user hash comes from the first xui claim and is paired with the XSTS token
                // in the game services identity token.
                String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject().get("uhs").getAsString();
                step(progressListener, 4);
                JsonObject game = call(url("https://api.minecraftservices.com/authentication/login_with_xbox"),
                        "{\"identityToken\":\"XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString() + "\"}",
                        "application/json", null);
                step(progressListener, 5);
                MinecraftAccount account = new MinecraftAccount();
                account.isMicrosoft = true;
                account.accessToken = game.get("access_token").getAsString();
                account.msaRefreshToken = msa.get("refresh_token").getAsString();
                // expires_in is in seconds; for example 86400 seconds gives an expiry 86,400,000
                // ms from now.
                account.expiresAt = System.currentTimeMillis() + game.get("expires_in").getAsLong() * 1000L;
                // A GET with the game token; a 404 comes back as null rather than as an error.
                JsonObject profile = call(url("https://api.minecraftservices.com/minecraft/profile"), null, null, account.accessToken);
                // A null profile means no game profile exists, so the account gets no profile id
                // and the name "Player".
                if (profile == null) {
                    account.profileId = null; // no copy of the game: demo
                    account.username = "Player";
                } else {
                    account.profileId = profile.get("id").getAsString();
                    account.username = profile.get("name").getAsString();
                }
                account.save();
                // The listener is posted to the main thread because it may touch views.
                Tools.MAIN_HANDLER.post(() -> doneListener.onLoginDone(account));
            } catch (Throwable e) {
                // Errors already wrapped (such as refused HTTP codes from call) pass through
                // unchanged; any other error is wrapped with the generic failure text.
                Throwable shown = e instanceof PresentedException ? e : new PresentedException(e, R.string.microsoft_login_failed, e.toString());
                Tools.MAIN_HANDLER.post(() -> errorListener.onLoginError(shown));
            } finally {
                // -1 removes the task from ProgressKeeper whether the sign-in succeeded or failed.
                ProgressKeeper.submitProgress("authenticate_microsoft", -1, -1);
            }
        });
    }

    private static void step(ProgressListener listener, int step) {
        // Steps 1 to 5 map to 20% through 100%.
        ProgressKeeper.submitProgress("authenticate_microsoft", step * 20, R.string.microsoft_login_progress, step);
        Tools.MAIN_HANDLER.post(() -> listener.onLoginProgress(step));
    }

    /** POSTs the body (GETs without one); null for a 404 answer. */
    private static JsonObject call(String url, String body, String type, String bearer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Only a GET's 404 counts as "absent"; a 404 on a POST throws like any other non-2xx code.
        if (code == 404 && body == null) return null;
        if (code < 200 || code >= 300) throw new PresentedException(R.string.microsoft_login_refused, code);
        try (InputStream in = connection.getInputStream()) {
            // Parses the body as a JSON object; a body that is not an object throws.
            return JsonParser.parseString(Tools.read(in)).getAsJsonObject();
        }
    }
}
