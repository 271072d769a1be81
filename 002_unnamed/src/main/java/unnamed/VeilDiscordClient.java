/*
 * Keeps a Discord presence in step with the client, switching between a menu state and a playing
 * state as the connection changes. tick is called repeatedly, and its first call runs initialize,
 * which may leave presence null and so turn the feature off. Any exception or linkage error marks
 * the class unavailable for good and stops the presence.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import veil.discord.DiscordPresence;

/** Drives the Discord presence from the client's connection state. */
public final class VeilDiscordClient {
  private static boolean initialized;
  private static boolean unavailable;
  private static DiscordPresence presence;
  /**
   * The connection seen on the last tick, compared by reference to spot a change.
   */
  private static nb session;

  private VeilDiscordClient(){}

  public static void tick(Minecraft minecraft) {
    if (unavailable) return;
    try {
      // The flag is set before initialize runs, so an initialization that throws is never retried.
      if (!initialized) {
        initialized = true;
        initialize();
      }
      if (presence == null) return;
      // Null unless minecraft.f is set and minecraft.h is a tk.
      nb current = minecraft.f == null || !(minecraft.h instanceof tk)
          ? null : ((tk)minecraft.h).bN;
      if (current != session) {
        session = current;
        // On a new connection, playing(false) is sent first and playing(true) follows below in the
        // same tick.
        if (session != null) presence.playing(false);
      }
      if (session == null) presence.menu();
      else presence.playing(true);
    } catch (Exception | LinkageError ignored) {
      unavailable = true;
      if (presence != null) presence.stop();
    }
  }

  private static void initialize() throws IOException {
    String vmName = System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT);
    // Disabled by the veil.mobile system property, a Dalvik VM, or a launch command starting with
    // LocalPlaytestClient.
    if (Boolean.getBoolean("veil.mobile") || vmName.contains("dalvik")
        || System.getProperty("sun.java.command", "").startsWith("LocalPlaytestClient")) return;
    Properties settings = new Properties();
    try (InputStream built = VeilDiscordClient.class.getResourceAsStream("/veil/discord-presence.properties")) {
      // Without the bundled settings the presence stays off.
      if (built == null) return;
      settings.load(new InputStreamReader(built, StandardCharsets.UTF_8));
    }
    File user = new File(Minecraft.b(), "config/discord-presence.properties");
    if (user.isFile()) {
      try (Reader reader = new InputStreamReader(new FileInputStream(user), StandardCharsets.UTF_8)) {
        // Loading again overlays user keys on the bundled ones; keys missing from the user file
        // keep their bundled values.
        settings.load(reader);
      }
    }
    // The veil.discord.enabled system property overrides the file, and the default is true. Any
    // text other than true, in any case, disables it.
    boolean enabled = Boolean.parseBoolean(System.getProperty("veil.discord.enabled",
        settings.getProperty("enabled", "true")));
    String id = settings.getProperty("application_id", "").trim();
    if (!enabled || id.isEmpty()) return;
    presence = new DiscordPresence(id, settings.getProperty("large_image", "").trim(),
        DiscordPresence.desktopConnector());
    // Stops the presence at JVM exit; registered at most once, because initialize runs at most
    // once.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override public void run() { presence.stop(); }
    }, "The Veil Discord shutdown"));
  }
}
