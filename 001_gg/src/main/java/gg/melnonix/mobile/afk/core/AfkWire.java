package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkLine;

/** Bot baglantisini kuran katman. */
public interface AfkWire {

  /** Hedefe baglanir; olaylar events'e bildirilir. */
  Conn open(Target target, Events events);

  /** Baglanti olaylari. */
  interface Events {
    void configuring();

    void died();

    void ended(AfkDrop drop);

    void joined();

    void line(AfkLine.Kind kind, AfkText text, String raw);

    void loggingIn();

    void transfer(String host, int port);

    void window(String title);
  }

  /** Acik baglanti. */
  interface Conn {
    void chat(String message);

    void close();

    void sneak(boolean sneaking);
  }

  /** Baglanilacak sunucu ve bot bilgileri. */
  final class Target {
    public final String host; public final int port; public final String name;
    public final boolean transfer;
    public final String locale;
    public Target(String h, int p, String n, boolean tr, String lc) { host = h; port = p; name = n; transfer = tr; locale = lc; }

    /** host[:port]; IPv6 host koseli parantezle sarilir, port 0 ise yazilmaz. */
    public String address() {
      // Any colon marks an IPv6 literal, so host ::1 with port 25565 gives [::1]:25565, and port 0
      // gives just the host.
      String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
      return port == 0 ? h : h + ":" + port;
    }
  }
}
