/*
 * Stand-in for the Microsoft / Xbox Live / game-services sign-in chain of the launcher core, on loopback.
 */
package stubs.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in on loopback for the Microsoft sign-in chain the launcher core walks
 * (authenticator.microsoft.MicrosoftBackgroundLogin): the Microsoft token (code or refresh token),
 * Xbox Live, XSTS, the game services login and the game profile. It answers from its own players:
 * {@link #addPlayer} gives a sign-in code; a player without the game gets no profile (404).
 * {@link #pointLauncherHere()} sets the core's {@code pojav.auth.base}.
 */
public final class SignIn implements Closeable {
    private static final class Player {
        final String name, id;

        Player(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    private final MockWebServer http = new MockWebServer();
    private final Map<String, Player> codes = new HashMap<>(), tokens = new HashMap<>();

    public SignIn() throws IOException {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request.getRequestUrl().encodedPath(), request.getBody().readUtf8(), request.getHeader("Authorization"));
            }
        });
        http.start(InetAddress.getLoopbackAddress(), 0);
    }

    public void pointLauncherHere() {
        System.setProperty("pojav.auth.base", http.url("/").toString().replaceAll("/$", ""));
    }

    /** A player of that name (owning the game or not); returns the code its sign-in page would redirect with. */
    public synchronized String addPlayer(String name, boolean ownsGame) {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, new Player(name, ownsGame ? UUID.randomUUID().toString().replace("-", "") : null));
        return code;
    }

    private String issue(Player player) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, player);
        return token;
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private synchronized MockResponse handle(String path, String body, String auth) {
        Player player;
        JsonObject out = new JsonObject();
        switch (path) {
            case "/oauth20_token.srf": {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                player = "refresh_token".equals(form.get("grant_type")) ? tokens.get(form.get("refresh_token")) : codes.remove(form.get("code"));
                if (player == null) return new MockResponse().setResponseCode(400);
                // Only access_token and refresh_token are sent here, whereas an OAuth 2.0 token
                // response such as Microsoft's also carries token_type and usually expires_in.
                out.addProperty("access_token", issue(player));
                out.addProperty("refresh_token", issue(player));
                return json(out);
            }
            case "/user/authenticate":
            case "/xsts/authorize": {
                JsonObject properties = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("Properties");
                String ticket = path.startsWith("/user") ? properties.get("RpsTicket").getAsString().substring(2)
                        : properties.getAsJsonArray("UserTokens").get(0).getAsString();
                player = tokens.get(ticket);
                if (player == null) return new MockResponse().setResponseCode(401);
                // Only Token and DisplayClaims are sent here; Xbox Live also returns IssueInstant
                // and NotAfter.
                out.addProperty("Token", issue(player));
                JsonObject xui = new JsonObject();
                // Every player gets the fixed user hash "uhs" here, whereas Xbox Live returns a
                // hash for each user.
                xui.addProperty("uhs", "uhs");
                JsonArray list = new JsonArray();
                list.add(xui);
                JsonObject claims = new JsonObject();
                claims.add("xui", list);
                out.add("DisplayClaims", claims);
                return json(out);
            }
            case "/authentication/login_with_xbox": {
                String identity = JsonParser.parseString(body).getAsJsonObject().get("identityToken").getAsString();
                player = tokens.get(identity.substring(identity.indexOf(';') + 1));
                if (player == null) return new MockResponse().setResponseCode(401);
                out.addProperty("access_token", issue(player));
                out.addProperty("expires_in", 86400);
                return json(out);
            }
            case "/minecraft/profile": {
                player = auth == null ? null : tokens.get(auth.substring("Bearer ".length()));
                if (player == null) return new MockResponse().setResponseCode(401);
                if (player.id == null) return new MockResponse().setResponseCode(404);
                // Only id and name are sent here, whereas the game services profile also lists the
                // player's skins and capes.
                out.addProperty("id", player.id);
                out.addProperty("name", player.name);
                return json(out);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("pojav.auth.base");
        http.shutdown();
    }
}
