/*
 * Decides, after a bot connection drops, whether to stop for good or to reconnect, and how long to
 * wait before reconnecting. plainUpper normalises the drop text, which is then matched against
 * maintenance phrases, per-cause phrase lists and disconnect translation keys to get a KickCause.
 * decide weighs that cause against the count of consecutive kicks from the same server and the
 * list of ordinary kick messages. delaySeconds ramps across the configured range and is lifted by
 * a backoff ladder, and spreadDelayMs adds jitter to that wait. All members are static and share
 * only constant tables.
 */
package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkReason;

import java.util.List;
import java.util.Locale;

/** Yeniden baglanma beklemesi + baglanti/giris reddi sebebi siniflamasi. */
public final class AfkRestart {

  /** Ardisik kick'lerde kademeli bekleme (sn). */
  static final double[] BACKOFF_STEPS_S = {60, 90, 120, 180, 240};

  /** 120 sn surmus baglanti "saglam" sayilir. */
  public static final long STABLE_AFTER_MS = 120_000L;

  /* baglanti/giris reddi sebepleri. key = ofKey ile geri cozulen anahtar, reason = durdurma sebebi. */
  public enum KickCause {
    BANNED("banned", AfkReason.BANNED),
    NOT_WHITELISTED("notWhitelisted", AfkReason.NOT_WHITELISTED),
    WRONG_PASSWORD("wrongPassword", AfkReason.WRONG_PASSWORD),
    PREMIUM_ONLY("premiumOnly", AfkReason.PREMIUM_ONLY),
    LOGGED_IN_ELSEWHERE("loggedInElsewhere", AfkReason.LOGGED_IN_ELSEWHERE),
    ALREADY_CONNECTED("alreadyConnected", AfkReason.ALREADY_CONNECTED),
    LOGIN_TIMEOUT("loginTimeout", AfkReason.LOGIN_TIMEOUT);
    public final String key; public final AfkReason reason;
    KickCause(String key, AfkReason reason) {
      this.key = key; this.reason = reason;
    }
    /** Kac ardisik kick'ten sonra durulur. */
    public int kicksToStop() {
      // BANNED, NOT_WHITELISTED, WRONG_PASSWORD, PREMIUM_ONLY and LOGGED_IN_ELSEWHERE stop on the
      // first kick; ALREADY_CONNECTED and LOGIN_TIMEOUT need five in a row, because decide
      // compares sameServerKicks + 1 against this value.
      if (this != ALREADY_CONNECTED && this != LOGIN_TIMEOUT) return 1;
      return 5;
    }
    /** Giris asamasindaki bir red mi. */
    public boolean isLogin() {
      // These causes never count as a lasting connection in lasting, however long the session ran;
      // BANNED, NOT_WHITELISTED and LOGGED_IN_ELSEWHERE are not in this set.
      return this == LOGIN_TIMEOUT || this == WRONG_PASSWORD || this == ALREADY_CONNECTED || this == PREMIUM_ONLY;
    }
    public static KickCause ofKey(String key) {
      // Linear search over all constants; an unknown or null key matches none and returns null.
      for (KickCause c : values()) if (c.key.equals(key)) return c;
      return null;
    }
  }

  /** Baglanti 120 sn surduyse ve sebep bilinmiyor ya da giris reddi degilse true. */
  public static boolean lasting(long connectedMs, KickCause cause) {
    // Example: a 150000 ms session ended by BANNED counts as lasting, one ended by WRONG_PASSWORD
    // does not, and a session under 120000 ms never does.
    return connectedMs >= STABLE_AFTER_MS && (cause == null || !cause.isLogin());
  }

  private AfkRestart() {}

  public static final int REPEATED_KICKS = 5;

  /** Varsayilan bekleme araligi (sn). */
  public static final double DELAY_MIN_S = 5, DELAY_MAX_S = 10;
  /**
   * Every delay is clamped to this range, and bound pulls custom min/max values into it.
   */
  static final double FLOOR_S = 5, CEILING_S = 3600; // izin verilen en genis aralik (sn)

  /** attempt (1'den) ilk RAMP denemede min→max araliginda rampalar; backoff'un altina inmez, FLOOR_S..CEILING_S'e sinirlanir. */
  public static double delaySeconds(double min, double max, int attempt) {
    // Math.max keeps the ceiling at or above the floor, so the final clamp always has a non-empty
    // range.
    final double CEIL = Math.max(CEILING_S, FLOOR_S);
    double mn = bound(min, DELAY_MIN_S, FLOOR_S, CEIL), mx = bound(max, DELAY_MAX_S, FLOOR_S, CEIL);
    // Sorting into lo/hi lets callers pass min and max in either order.
    double lo = Math.min(mn, mx), hi = Math.max(mn, mx);
    int ramp = Math.max(RAMP, 1);
    // t rises linearly from 0 on attempt 1 to 1 on attempt RAMP and stays at 1 after that; with
    // RAMP 4 the steps are 0, 1/3, 2/3 and 1.
    double t = ramp == 1 ? 1.0 : (clamp(attempt, 1, ramp) - 1) / (double) (ramp - 1);
    double base = lo + (hi - lo) * t;
    // Backoff from lo is a floor that grows with attempt; with the default 5..10 range, attempts 1
    // to 9 give 5, 10, 20, 40, 60, 90, 120, 180 and 240 seconds, and every later attempt gives
    // 240.
    double baseS = Math.max(base, backoff(lo, attempt));
    return Math.min(Math.max(baseS, FLOOR_S), CEIL);
  }

  /** Varsayilan aralikla. */
  public static double delaySeconds(int attempt) { return delaySeconds(DELAY_MIN_S, DELAY_MAX_S, attempt); }

  /**
   * Number of attempts over which the base delay moves from the low end of the range to the high
   * end; delaySeconds treats any value below 1 as 1.
   */
  static final int RAMP = 4;

  private static double bound(double v, double def, double floor, double ceil) {
    // A NaN or infinite setting falls back to the default before clamping, because Math.max and
    // Math.min would otherwise pass NaN through.
    if (Double.isNaN(v) || Double.isInfinite(v)) v = def;
    return Math.min(Math.max(v, floor), ceil);
  }

  private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

  /** baseSec'ten ikiye katlanarak ilk kademeye (60 sn) cikar, sonra 90→120→180→240 (sn). attempt 1-tabanli. */
  static double backoff(double baseSec, int attempt) {
    double first = BACKOFF_STEPS_S[0];
    int doublings = 1; double rawAt = baseSec;
    // Counts the terms baseSec, 2·baseSec, 4·baseSec… before the first one reaches 60, plus one;
    // base 5 gives 5, 10, 20, 40 and then 80, so doublings ends at 5. The cap of 32 ends the loop
    // for a zero or negative base, which doubling never raises.
    while (rawAt < first && doublings < 32) { rawAt *= 2; doublings++; }
    int n = Math.max(attempt, 1);
    // Up to doublings attempts the wait doubles from baseSec and is capped at 60, so base 5 gives
    // 5, 10, 20, 40 and 60 for attempts 1 to 5.
    if (n <= doublings) return Math.min(baseSec * Math.pow(2, n - 1), first);
    // Later attempts climb the ladder from 90 and then stay on its last step: with base 5, attempt
    // 6 gives index 1 (90), and attempt 10 or more gives 240.
    return BACKOFF_STEPS_S[Math.min(n - doublings, BACKOFF_STEPS_S.length - 1)];
  }

  /** +-%20 jitter'li bekleme (ms). jitter [0,1] cagiricidan gelir; gecersizse 0.5. */
  public static long spreadDelayMs(double min, double max, int attempt, double jitter) {
    // NaN or infinity becomes 0.5, which gives a multiplier of exactly 1; other values are clamped
    // into [0,1].
    double j = (Double.isNaN(jitter) || Double.isInfinite(jitter)) ? 0.5 : Math.min(Math.max(jitter, 0), 1);
    double mult = 0.8 + 0.4 * j; // [0.80, 1.20]
    // Example: default range, attempt 1 and jitter 0 give 5 s × 0.8 = 4000 ms, while jitter 1
    // gives 6000 ms; jitter is applied after the clamp.
    return Math.round(delaySeconds(min, max, attempt) * mult * 1000.0);
  }

  /** Varsayilan aralikla. */
  public static long spreadDelayMs(int attempt, double jitter) { return spreadDelayMs(DELAY_MIN_S, DELAY_MAX_S, attempt, jitter); }

  /** Locale.ROOT upper-case + Turkce harfleri ASCII karsiligina katlar; siniflandirma icin. */
  public static String plainUpper(String s) {
    StringBuilder b = new StringBuilder(s.length());
    // Works per code point so surrogate pairs stay whole; the upper-case form of one code point
    // can be longer than one, so the inner loop walks every code point it yields.
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      i += Character.charCount(cp);
      String up = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
      for (int j = 0; j < up.length(); ) {
        int c = up.codePointAt(j);
        j += Character.charCount(c);
        // Folding after upper-casing also covers lower-case Turkish letters, e.g. "ş" becomes "Ş"
        // and then S.
        switch (c) {
          case '\u00c7': b.append('C'); break;
          case '\u00d6': b.append('O'); break;
          case '\u00dc': b.append('U'); break;
          case '\u011e': b.append('G'); break;
          case '\u0130': b.append('I'); break;
          case '\u015e': b.append('S'); break;
          default: b.appendCodePoint(c);
        }
      }
    }
    return b.toString();
  }

  /** Bakim/yeniden baslatma metinleri: bunlar bir sebep sayilmaz. */
  private static final String[] PASSING = {
      "MAINTENANCE", "BAKIM", "SERVER IS RESTARTING", "SERVER RESTART", "RESTARTING SERVER",
      "YENIDEN BASLATILIYOR", "GELISTIRME MODU"};

  /** Sebep → plainUpper metinde aranan desenler. */
  private static final Object[][] CAUSES = {
      {KickCause.BANNED, new String[]{"YOU ARE BANNED", "YOU'RE BANNED", "YOU HAVE BEEN BANNED", "YOU WERE BANNED",
          "BANNED FROM", "BANNED BY", "PERMANENTLY BANNED", "TEMPORARILY BANNED", "IP BANNED", "IP IS BANNED",
          "IP ADDRESS IS BANNED", "ACCOUNT IS BANNED", "YASAKLANDIN", "YASAKLANMISSIN", "BANLANDIN", "BANLANMISSIN",
          "UZAKLASTIRILDIN", "HESABINIZ KULLANIMA KAPATILMIS", "BOLGENIZ YASAKLI"}},
      {KickCause.NOT_WHITELISTED, new String[]{"WHITELIST", "WHITE-LIST", "BEYAZ LISTE", "YONETICI HESABINA BU ADRESTEN"}},
      {KickCause.WRONG_PASSWORD, new String[]{"WRONG PASSWORD", "INCORRECT PASSWORD", "INVALID PASSWORD", "PASSWORD IS WRONG",
          "PASSWORD IS INCORRECT", "YANLIS SIFRE", "HATALI SIFRE", "SIFRE YANLIS", "SIFREN YANLIS", "SIFRENIZ YANLIS",
          "YANLIS PAROLA", "HATALI PAROLA", "PAROLA YANLIS"}},
      {KickCause.PREMIUM_ONLY, new String[]{"FAILED TO VERIFY USERNAME", "INVALID SESSION", "NOT AUTHENTICATED WITH MINECRAFT"}},
      {KickCause.LOGGED_IN_ELSEWHERE, new String[]{"LOGGED IN FROM ANOTHER LOCATION", "BASKA BIR YERDEN GIRIS", "BASKA BIR KONUMDAN GIRIS"}},
      {KickCause.ALREADY_CONNECTED, new String[]{"ALREADY CONNECTED", "ALREADY ONLINE", "ALREADY LOGGED IN", "ALREADY PLAYING",
          "ZATEN BAGLI", "ZATEN CEVRIMICI", "ZATEN OYUNDA", "ZATEN SUNUCUDA", "ZATEN BIR OYUNCU", "ADINIZDA BIR OYUNCU"}},
      {KickCause.LOGIN_TIMEOUT, new String[]{"LOGIN TIMEOUT", "LOGIN TIMED OUT", "TOOK TOO LONG TO LOG", "GIRIS ZAMAN ASIMI",
          "GIRIS SURESI", "GIRIS YAPMAK ICIN SURE", "SIFRE GIRILMEDIGI ICIN"}},
  };

  public static KickCause kickCause(boolean disconnected, String message) {
    // A drop that is not a disconnect, or that carries no message, has no cause.
    if (!disconnected || message == null) return null;
    String u = plainUpper(message);
    // Maintenance and restart phrases win over every cause, so a text containing both "BANNED
    // FROM" and "SERVER RESTART" yields null.
    for (String p : PASSING) if (u.contains(p)) return null; // bakim = sebep yok
    // Causes are tried in table order and the first phrase found anywhere in the text decides; a
    // text holding both a BANNED phrase and "WHITELIST" yields BANNED.
    for (Object[] e : CAUSES) for (String n : (String[]) e[1]) if (u.contains(n)) return (KickCause) e[0];
    return null;
  }

  /** Red anahtarlarindan sebep (ilk eslesen). */
  static KickCause causeOfKeys(List<String> keys) {
    if (keys == null) return null;
    for (String plainKey : keys) {
      // The banned key matches as a prefix, while the other three must match exactly; the earliest
      // matching key in the list decides.
      if (plainKey.startsWith("multiplayer.disconnect.banned")) return KickCause.BANNED;
      if (plainKey.equals("multiplayer.disconnect.not_whitelisted")) return KickCause.NOT_WHITELISTED;
      if (plainKey.equals("multiplayer.disconnect.duplicate_login")) return KickCause.LOGGED_IN_ELSEWHERE;
      if (plainKey.equals("multiplayer.disconnect.unverified_username")) return KickCause.PREMIUM_ONLY;
    }
    return null;
  }

  /** Sunucularin olagan kick mesajlari; bunlardan birini iceren kick durdurmaz. */
  static final String[] DEFAULT_KICK_MESSAGES = {
      "Bağlantı koptu", "Sunucu yeniden başlatılıyor", "Sunucu dolu", "Çok fazla oyuncu",
      "Connection has been lost", "Server is restarting", "Server is full", "Too Many people"};

  /** Metin (plainUpper ile) listedeki bir mesaji iceriyorsa true; null bos sayilir. */
  public static boolean listedKickMessage(String reasons) {
    // Null is treated as empty text, which contains no listed message.
    String u = plainUpper(reasons == null ? "" : reasons);
    for (String m : DEFAULT_KICK_MESSAGES) {
      // Listed messages go through the same fold, so "Bağlantı koptu" is sought as "BAGLANTI
      // KOPTU" by substring; empty entries are skipped because every text contains "".
      String k = plainUpper(m.trim());
      if (!k.isEmpty() && u.contains(k)) return true;
    }
    return false;
  }

  /**
   * Result of decide: either a stop reason with attempt 0, or a reconnect attempt number with stop
   * and cause null.
   */
  public static final class Decision {
    public final AfkReason stop;   // non-null → dur; null → yeniden baglan
    public final KickCause cause;
    public final int attempt;      // sonraki yeniden baglanma numarasi (stop degilken)
    private Decision(AfkReason s, KickCause c, int a) { this.stop = s; this.cause = c; this.attempt = a; }
    public boolean stops() { return stop != null; }
    @Override public String toString() { return stop != null ? "stop " + stop : "restart " + attempt; }
  }

  /** Kopmadan sonra durulacak mi, yoksa hangi denemeyle yeniden baglanilacak mi. */
  public static Decision decide(AfkDrop end, int attempt, int sameServerKicks) {
    // desteklenmeyen surum her zaman durdurur
    if (end.kind == AfkDrop.Kind.UNSUPPORTED_VERSION) return new Decision(AfkReason.UNSUPPORTED_VERSION, null, 0);
    KickCause c = causeOf(end);
    // A cause stops only when neither the local nor the English text holds an ordinary kick
    // message and this kick reaches the threshold; LOGIN_TIMEOUT after 2 earlier kicks gives 3 <
    // 5, so it reconnects.
    if (c != null && !listedKickMessage(end.message) && !listedKickMessage(end.english) && sameServerKicks + 1 >= c.kicksToStop()) return new Decision(c.reason, c, 0);
    // Unknown causes also reconnect; decide keeps no counters, so the caller must pass the
    // returned attempt back.
    return new Decision(null, null, attempt + 1);
  }

  /** AfkDrop → sebep: PREMIUM_ONLY tipli drop once; yalniz KICKED/LOGIN_REJECTED siniflanir: Ingilizce metin, yerel metin, en son red anahtarlari. */
  public static KickCause causeOf(AfkDrop end) {
    // A PREMIUM_ONLY drop is classified from its kind alone, before any text is read.
    if (end.kind == AfkDrop.Kind.PREMIUM_ONLY) return KickCause.PREMIUM_ONLY;
    if (end.kind != AfkDrop.Kind.KICKED && end.kind != AfkDrop.Kind.LOGIN_REJECTED) return null;
    // English text is tried first, then local text, and the keys only when neither text matched.
    KickCause c = kickCause(true, end.english);
    if (c == null) c = kickCause(true, end.message);
    if (c == null) c = causeOfKeys(end.keys);
    return c;
  }

}
