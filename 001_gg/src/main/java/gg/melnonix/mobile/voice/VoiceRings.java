package gg.melnonix.mobile.voice;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gelen çağrı kuyruğu ve moda olayları. Saf karar motorudur: android yok,
 * saat her çağrıya parametre; {@link Effect}ler çağıranın <em>yapacaklarıdır</em>.
 */
public final class VoiceRings {

  /** Kaçan çağrı kuyruğunun en çok uzunluğu. */
  public static final int MISSED_MAX = 10;

  /** Kaçan çağrıya katılma hakkının süresi (sn), çağrının başladığı andan. */
  public static final long INVITE_TICKET_SECONDS = 600L;
  /** Ignore listesinin uç sınırı. */
  public static final int IGNORED_MAX = 200;
  /** Hub'ın {@code caps} listesinde aranan ses protokolü sürümü. */
  public static final String VOICE_CAP = "voice1";

  /**
   * Çağıranın yapması gereken şey: olay + yük.
   */
  public static final class Effect {
    public enum Kind {
      /** Hub'a ret gidecek. */
      HUB_DECLINE,
      /** Hub'a sesin açık/kapalı olduğu gidecek ({@code on}). */
      HUB_SWITCH,
      /** Yeni çağrı geldi. */
      RING,
      /** Çalan çağrı düştü — kartı topla. */
      RING_GONE, MISSED,
      /** Yalnız çizim — {@code changed()}. */
      CHANGED;
    }

    public final Kind kind;
    public final String room;
    public final VoiceRings.Ring ring;
    public final boolean on;

    Effect(Kind kind, String room, VoiceRings.Ring ring, boolean on) {
      this.kind = kind;
      this.room = room;
      this.ring = ring;
      this.on = on;
    }

    @Override public String toString() {
      return kind + (room == null ? "" : " " + room);
    }
  }

  /**
   * Sunucudan gelen çağrı.
   */
  public static final class Ring {
    /** Oda kimliği. */
    public final String room;
    /** Arayan uid. */
    public final String from;
    /** Çalmaya başladığı an, sunucu saati (sn). */
    public final long at;
    /** Çalmanın bittiği an, sunucu saati (sn). */
    public final long until;
    /** Odaya katılma bileti. */
    public final String ticket;
    /** Sunucunun {@code with} listesi. */
    public final List<String> with;

    public Ring(String room, String from, long at, long until, String ticket, List<String> with) {
      this.room = room;
      this.from = from;
      this.at = at;
      this.until = until;
      this.ticket = ticket;
      this.with = with;
    }

    /** Hub'dan okur; oda kimliği geçersizse, uid ya da bilet yoksa null. */
    public static Ring read(JsonObject f) {
      String room = Json.str(f, "room");
      String from = Json.str(f, "from");
      String ticket = Json.str(f, "ticket");
      if (!VoiceWire.isRoomId(room) || from == null || from.isEmpty() || ticket == null) {
        return null;
      }
      // Missing at or until default to 0; ring() then treats the call as already over.
      return new Ring(room, from, Json.num(f, "at", 0), Json.num(f, "until", 0),
          ticket, Json.strings(f, "with"));
    }

    /** Arkadaş odası değilse ekip çağrısıdır. */
    public boolean crew() {
      // Any room id that is not a friend room counts as a crew call.
      return !VoiceWire.isFriendRoom(room);
    }

  }

  /**
   * Kuyruğa düşmüş bir çağrı.
   */
  public static final class Missed {
    public final String room;
    public final String from;
    /** Çağrının başladığı an, sunucu saati (sn). */
    public final long at;
    /** Çağrıya ait bilet. */
    public final String ticket;
    /** Sunucuda çağrı bitti — artık katılınamaz. */
    public boolean ended;

    Missed(Ring ring) {
      this.room = ring.room;
      this.from = ring.from;
      this.at = ring.at;
      this.ticket = ring.ticket;
    }

    /** Çağrı bitmemişse ve {@link #INVITE_TICKET_SECONDS} dolmamışsa katılınabilir. */
    public boolean joinable(long seconds) {
      // The window counts from the call's start, not from until. Example: at 1000 allows joining
      // while seconds is below 1600.
      return !ended && ticket != null && seconds < at + INVITE_TICKET_SECONDS;
    }
  }

  // ───── Durum ─────────────────────────────────────────────────────────

  private boolean flag;
  private boolean enabled = true;
  private boolean hubUp;
  private String me = "";

  private Service service;
  private final LinkedHashMap<String, Ring> rings = new LinkedHashMap<>();
  /** Her çalan çağrının yerel saatle bitiş anı (ms). */
  private final Map<String, Long> ringDeadlines = new TreeMap<>();
  private final List<Missed> missed = new ArrayList<>();
  /** Ekip kimliğinden sunucunun ses odalarına. */
  private final Map<String, List<CrewRoom>> crews = new TreeMap<>();
  /** Kişinin ses durumu: {@code "ready"} ya da {@code "in"}. */
  private final Map<String, String> presence = new TreeMap<>();
  /** Ekranı paylaşan kişiler. */
  private final Set<String> livePresence = new TreeSet<>();

  /** İçinde bulunulan oda: bu odanın çağrısı çalmaz. */
  private String stayRoom;
  /** Sessize alınan uid'ler, sıralı (binarySearch için). */
  private List<String> ignored = Collections.emptyList();

  // ───── Modlar ─────────────────────────────────────────────────────────

  /** Özellik bayrağı. */
  public List<Effect> setFlag(boolean on) {
    List<Effect> effects = new ArrayList<>();
    if (flag == on) {
      return effects;
    }
    flag = on;
    // Turning the flag off ends ringing calls but keeps the missed list.
    if (!on) {
      endRings(effects);
    }
    effects.add(changed());
    return effects;
  }

  /**
   * Oturumun kendi uid'i. Boşa düşünce her şey sıfırlanır.
   */
  public List<Effect> setMe(String uid) {
    List<Effect> effects = new ArrayList<>();
    String next = uid == null ? "" : uid;
    if (next.equals(me)) {
      return effects;
    }
    me = next;
    // Only an empty uid resets state; switching to another non-empty uid keeps rings, missed calls
    // and presence. stayRoom and the ignore list are not reset here.
    if (me.isEmpty()) {
      service = null;
      hubUp = false;
      crews.clear();
      presence.clear();
      livePresence.clear();
      endRings(effects);
      missed.clear();
    }
    effects.add(changed());
    return effects;
  }

  /** Kullanıcının ses düğmesi — hub bağlıysa ona da söylenir; kapanınca çağrılar düşer. */
  public List<Effect> setEnabled(boolean on) {
    List<Effect> effects = new ArrayList<>();
    if (enabled == on) {
      return effects;
    }
    enabled = on;
    // HUB_SWITCH goes out only while the hub is up; hubHello re-sends the off state after a
    // reconnect.
    if (hubUp) {
      effects.add(new Effect(Effect.Kind.HUB_SWITCH, null, null, on));
    }
    if (!on) {
      endRings(effects);
    }
    effects.add(changed());
    return effects;
  }

  public boolean enabled() {
    return enabled;
  }

  /**
   * {@code hello} geldi. {@code voice} alanı var ve caps {@link #VOICE_CAP} içeriyorsa
   * servis set edilir, değilse null.
   */
  public List<Effect> hubHello(JsonObject hello) {
    List<Effect> effects = new ArrayList<>();
    Service next = Service.read(Json.obj(hello, "voice"));
    boolean sub = next != null && Json.strings(hello, "caps").contains(VOICE_CAP);
    // The hub counts as up only if the hello carries a voice object and caps lists VOICE_CAP.
    hubUp = sub;
    service = sub ? next : null;
    crews.clear();
    for (JsonObject crew : Json.objects(hello, "voiceRooms")) {
      putCrew(crew);
    }
    presence.clear();
    livePresence.clear();
    // Ses durumu — hem arkadaş hem ekip satırları.
    for (JsonObject row : Json.objects(hello, "friends")) {
      readPresence(row);
    }
    // Team rows are read after friend rows, so for the same id the team row wins.
    for (JsonObject row : Json.objects(hello, "team")) {
      readPresence(row);
    }
    // Kullanıcı sesi kapattıysa hub'a yeniden söylenir.
    if (hubUp && !enabled) {
      // The off state is re-sent on each hello, covering a switch turned off while the hub was
      // down, when setEnabled sent nothing.
      effects.add(new Effect(Effect.Kind.HUB_SWITCH, null, null, false));
    }
    effects.add(changed());
    return effects;
  }

  /** Bağlantı düştü: kabloyla gelen ses durumu bayat. */
  public List<Effect> hubDown() {
    // Service and crew rooms are kept, so available() can stay true while usable() turns false.
    hubUp = false;
    presence.clear();
    livePresence.clear();
    List<Effect> effects = new ArrayList<>();
    effects.add(changed());
    return effects;
  }

  // ───── Dışarıdan sorulanlar ───────────────────────────────────────────

  /** Özellik var + sunucu açık + kimlik. */
  public boolean available() {
    return flag && service != null && service.on && !me.isEmpty();
  }

  /** Kullanılabilir + kullanıcı açık + hub bağlı. */
  public boolean usable() {
    return available() && enabled && hubUp;
  }

  public Service service() {
    // Without a service, a fresh default instance with on false is returned; changes to it are not
    // kept.
    return service == null ? new Service() : service;
  }

  // ───── Gelen iletiler ────────────────────────────────────────────────

  /**
   * Sunucu iletisini işler. {@code nowSeconds} sunucu saatidir: at/until onunla karşılaştırılır;
   * {@code nowMillis} yerel saattir.
   * @return ileti burada tüketildiyse true
   */
  public boolean onFrame(JsonObject frame, long nowMillis, long nowSeconds, List<Effect> effects) {
    String type = Json.str(frame, "t", "");
    switch (type) {
      case "voice_ring":
        Ring ring = Ring.read(Json.obj(frame, "ring"));
        if (ring != null) {
          effects.addAll(ring(ring, Json.bool(frame, "quiet", false), nowMillis, nowSeconds));
        }
        // Consumed even when the ring could not be read.
        return true;
      case "voice_ring_end":
        String room = Json.str(frame, "room");
        if (room != null) {
          effects.addAll(ringEnd(room, Json.str(frame, "reason", "ended")));
        }
        return true;
      case "voice_state":
        Service state = Service.read(Json.obj(frame, "voice"));
        // Yalnız servis zaten varsa güncellenir.
        if (state != null && service != null) {
          // Before a hello that set a service, or after setMe resets, service is null and
          // voice_state is ignored.
          service = state;
          effects.add(changed());
        }
        return true;
      case "presence":
        readPresence(Json.obj(frame, "presence"));
        // false lets other handlers see the presence frame as well.
        return false; // sekmeler çizsin
      case "voice_rooms":
        putCrew(frame);
        effects.add(changed());
        return true;
      default:
        return false;
    }
  }

  /**
   * Ekip odalarını oku (hello + voice_rooms aynı şekil) — boşsa kaydı düşür.
   */
  private void putCrew(JsonObject f) {
    String crew = Json.str(f, "crew");
    if (crew == null) {
      return;
    }
    List<CrewRoom> rooms = new ArrayList<>();
    for (JsonObject r : Json.objects(f, "rooms")) {
      CrewRoom room = CrewRoom.read(r);
      if (room != null) {
        rooms.add(room);
      }
    }
    // A crew whose rooms all fail CrewRoom.read is removed, the same as one sent with no rooms.
    if (rooms.isEmpty()) {
      crews.remove(crew);
    } else {
      crews.put(crew, rooms);
    }
  }

  private void readPresence(JsonObject f) {
    String id = Json.str(f, "id");
    if (id == null) {
      return;
    }
    String s = Json.str(f, "voice");
    // ready/in dışındaki her değer sessiz sayılır.
    if ("ready".equals(s) || "in".equals(s)) {
      // The live flag counts only together with "in"; any other state also clears the id from
      // livePresence.
      presence.put(id, s);
    } else {
      presence.remove(id);
    }
    if ("in".equals(s) && Json.bool(f, "live", false)) {
      livePresence.add(id);
    } else {
      livePresence.remove(id);
    }
  }

  // ───── Çağrılar ─────────────────────────────────────────────────────

  /**
   * Gelen çağrı. {@code quiet} ya da süresi geçmişse çalmaz, kaçan çağrı olur.
   */
  public List<Effect> ring(Ring ring, boolean quiet, long nowMillis, long nowSeconds) {
    List<Effect> effects = new ArrayList<>();
    // Ses kullanılamıyorsa ya da oda kimliği geçersizse yok sayılır.
    if (!available() || !enabled || !VoiceWire.isRoomId(ring.room)) {
      return effects;
    }
    // O odadayım — çalmaz.
    if (ring.room.equals(stayRoom)) {
      return effects;
    }
    // Aynı odanın önceki çağrısının yerine geçer.
    rings.remove(ring.room);
    // The earlier ring of the same room is dropped without a RING_GONE effect; only CHANGED is
    // emitted. The new ring is re-inserted, so it moves to the end of the LinkedHashMap order.
    ringDeadlines.remove(ring.room);
    effects.add(changed());

    // Sessize alınan kişi: kart yok, zil yok — yalnız kaçan çağrı olarak kalır.
    if (ignores(ring.from)) {
      // This runs after the removal above, so a muted caller also clears that room's earlier ring.
      // keepMissed emits no MISSED effect.
      keepMissed(ring);
      return effects;
    }
    // An until of 0, which Ring.read uses when the field is absent, is at or before any
    // nonnegative nowSeconds, so such a ring goes straight to the missed list with a MISSED
    // effect.
    if (quiet || ring.until <= nowSeconds) {
      addMissed(ring, effects);
      return effects;
    }
    rings.put(ring.room, ring);
    // The server-side seconds left become a local-clock deadline, so tick() needs only nowMillis.
    // Example: until 1000, nowSeconds 990 and nowMillis 5000000 give 5010000. Math.max never lets
    // the deadline fall before nowMillis.
    ringDeadlines.put(ring.room, nowMillis + Math.max(0, ring.until - nowSeconds) * 1000);
    effects.add(new Effect(Effect.Kind.RING, ring.room, ring, false));
    return effects;
  }

  /**
   * Çağrı sunucuda bitti: çalan kart toplanır. joined/declined ise kaçan kayıt silinir,
   * diğer nedenlerde kaçan kayıt bitti olarak işaretlenir.
   */
  public List<Effect> ringEnd(String room, String reason) {
    List<Effect> effects = new ArrayList<>();
    if (rings.remove(room) != null) {
      ringDeadlines.remove(room);
      effects.add(new Effect(Effect.Kind.RING_GONE, room, null, false));
      effects.add(changed());
    }
    // joined and declined delete the missed entry. Any other reason, including the default
    // "ended", keeps it but marks it ended, so joinable() and ticketFor() stop offering it.
    if ("joined".equals(reason) || "declined".equals(reason)) {
      if (removeMissed(room)) {
        effects.add(changed());
      }
    } else {
      for (Missed missed : missed) {
        if (missed.room.equals(room) && !missed.ended) {
          missed.ended = true;
          effects.add(changed());
        }
      }
    }
    return dedup(effects);
  }

  /** Reddet: hub'a ret yollanır, kart gider. */
  public List<Effect> decline(String room) {
    List<Effect> effects = new ArrayList<>();
    // Only a ringing call can be declined; otherwise nothing is sent to the hub. HUB_DECLINE comes
    // before RING_GONE.
    if (rings.remove(room) == null) {
      return effects;
    }
    ringDeadlines.remove(room);
    effects.add(new Effect(Effect.Kind.HUB_DECLINE, room, null, false));
    effects.add(new Effect(Effect.Kind.RING_GONE, room, null, false));
    effects.add(changed());
    return effects;
  }

  /**
   * Odaya giriliyor: o odanın çalan çağrısı ve o odaya ya da o kişiden gelen
   * kaçan çağrılar toplanır.
   */
  public List<Effect> joining(String room, String crewSign) {
    List<Effect> effects = new ArrayList<>();
    // Set before clearing, so later rings for this room are ignored by ring().
    stayRoom = room;
    boolean dropped = rings.remove(room) != null;
    ringDeadlines.remove(room);
    int before = missed.size();
    Iterator<Missed> it = missed.iterator();
    while (it.hasNext()) {
      Missed r = it.next();
      // Missed calls from crewSign are removed whatever their room. A null crewSign matches
      // nothing here.
      if (r.room.equals(room) || r.from.equals(crewSign)) {
        it.remove();
      }
    }
    // A single RING_GONE for room is emitted even when only missed entries of other rooms were
    // removed; CHANGED is always emitted.
    if (dropped || missed.size() != before) {
      effects.add(new Effect(Effect.Kind.RING_GONE, room, null, false));
    }
    effects.add(changed());
    return effects;
  }

  /** İçinde bulunulan oda — bu odanın çağrısı çalmaz. */
  public void setStayRoom(String room) {
    stayRoom = room;
  }

  /** Kaçan çağrıyı ekrandan kaldır. */
  public List<Effect> dismissMissed(String room) {
    List<Effect> effects = new ArrayList<>();
    if (removeMissed(room)) {
      effects.add(changed());
    }
    return effects;
  }

  /** Bloklandı: çalan çağrı + kuyruk düşürülür. */
  public List<Effect> blocked(String uid) {
    List<Effect> effects = new ArrayList<>();
    Iterator<Map.Entry<String, Ring>> it = rings.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Ring> entry = it.next();
      if (entry.getValue().from.equals(uid)) {
        it.remove();
        ringDeadlines.remove(entry.getKey());
        effects.add(new Effect(Effect.Kind.RING_GONE, entry.getKey(), null, false));
      }
    }
    Iterator<Missed> m = missed.iterator();
    while (m.hasNext()) {
      if (m.next().from.equals(uid)) {
        m.remove();
      }
    }
    // CHANGED is emitted even when nothing matched.
    effects.add(changed());
    return effects;
  }

  /** Sessize alma listesi — sessize alınanların çalan çağrıları kaçan çağrıya döner. */
  public List<Effect> setIgnored(List<String> uids) {
    List<String> next = new ArrayList<>();
    for (String uid : uids) {
      // Null, empty, longer than 64 characters and repeated uids are dropped.
      if (uid != null && !uid.isEmpty() && uid.length() <= 64 && !next.contains(uid)) {
        next.add(uid);
      }
    }
    // Sorting comes before truncation, so when more than IGNORED_MAX uids arrive, the
    // lexicographically smallest 200 are kept, not the first 200 given.
    Collections.sort(next);
    if (next.size() > IGNORED_MAX) {
      next = next.subList(0, IGNORED_MAX);
    }
    List<Effect> effects = new ArrayList<>();
    // An unchanged list returns no effects and leaves ringing calls untouched.
    if (next.equals(ignored)) {
      return effects;
    }
    ignored = next;
    Iterator<Map.Entry<String, Ring>> it = rings.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Ring> entry = it.next();
      if (ignores(entry.getValue().from)) {
        it.remove();
        ringDeadlines.remove(entry.getKey());
        effects.add(new Effect(Effect.Kind.RING_GONE, entry.getKey(), null, false));
        keepMissed(entry.getValue()); // sessizce: MISSED olayı yok
        effects.add(changed());
      }
    }
    return dedup(effects);
  }

  private boolean ignores(String uid) {
    // binarySearch needs ignored to be sorted; setIgnored sorts before assigning, and the initial
    // empty list qualifies.
    return Collections.binarySearch(ignored, uid) >= 0;
  }

  // ───── Zaman ─────────────────────────────────────────────────────────

  private void addMissed(Ring ring, List<Effect> effects) {
    keepMissed(ring);
    effects.add(new Effect(Effect.Kind.MISSED, ring.room, ring, false));
  }

  /**
   * Kaçan kaydı başa al: aynı odanın eski kaydı silinir.
   */
  private void keepMissed(Ring ring) {
    removeMissed(ring.room);
    // The newest entry goes to the head and the list is cut from the tail; with MISSED_MAX 10,
    // adding an 11th drops the oldest.
    missed.add(0, new Missed(ring));
    // En eskiler atılır.
    while (missed.size() > MISSED_MAX) {
      missed.remove(missed.size() - 1);
    }
  }

  private boolean removeMissed(String room) {
    Iterator<Missed> it = missed.iterator();
    boolean any = false;
    while (it.hasNext()) {
      if (it.next().room.equals(room)) {
        it.remove();
        any = true;
      }
    }
    return any;
  }

  private void endRings(List<Effect> effects) {
    // Keys are copied before the clear; the missed list is kept.
    for (String room : new ArrayList<>(rings.keySet())) {
      effects.add(new Effect(Effect.Kind.RING_GONE, room, null, false));
    }
    rings.clear();
    ringDeadlines.clear();
  }

  /**
   * Bu odaya katılmaya yarar bilet — çalan çağrınınki, yoksa hâlâ katılınabilir
   * kaçan çağrınınki; hiçbiri yoksa null.
   */
  public String ticketFor(String room, long nowSeconds) {
    Ring ring = rings.get(room);
    if (ring != null) {
      // A ringing call's ticket is returned without any time check; only missed entries go through
      // joinable().
      return ring.ticket;
    }
    for (Missed m : missed) {
      // keepMissed holds at most one entry per room, so the first match is the only one.
      if (m.room.equals(room) && m.joinable(nowSeconds)) {
        return m.ticket;
      }
    }
    return null;
  }

  /** Odanın çalan çağrısı, yoksa null. */
  public Ring ringOf(String room) {
    return rings.get(room);
  }

  /** En erken çalma bitişi (ms), çalan çağrı yoksa null. */
  public Long nextDeadline() {
    Long min = null;
    // ringDeadlines is ordered by room, not by time, so every value is scanned.
    for (Long at : ringDeadlines.values()) {
      min = min == null ? at : Math.min(min, at);
    }
    return min;
  }

  /** Süresi dolan çalan çağrılar kaçan çağrıya döner. */
  public List<Effect> tick(long nowMillis) {
    List<Effect> effects = new ArrayList<>();
    for (String room : new ArrayList<>(ringDeadlines.keySet())) {
      // A deadline equal to nowMillis counts as expired.
      if (ringDeadlines.get(room) > nowMillis) {
        continue;
      }
      ringDeadlines.remove(room);
      Ring ring = rings.remove(room);
      if (ring == null) {
        continue;
      }
      effects.add(new Effect(Effect.Kind.RING_GONE, room, null, false));
      addMissed(ring, effects);
      effects.add(changed());
    }
    return dedup(effects);
  }

  /** Şu an çalan çağrılar. */
  public List<Ring> rings() {
    return new ArrayList<>(rings.values());
  }

  /** Kaçan çağrılar, en yeni başta. */
  public List<Missed> missed() {
    return new ArrayList<>(missed);
  }

  /** Bu kişiden gelen en yeni kaçan çağrı, yoksa null. */
  public Missed missedFrom(String uid) {
    for (Missed missed : missed) {
      if (missed.from.equals(uid)) {
        return missed;
      }
    }
    return null;
  }

  /** Kişinin ses durumu: {@code "ready"} | {@code "in"} | null. */
  public String presenceOf(String id) {
    return presence.get(id);
  }

  /** Kişi ekran paylaşıyor mu — ses durumundan ya da ekip odalarından. */
  public boolean sharing(String id) {
    // inVoice has no such check.
    if (!available()) {
      return false;
    }
    if (livePresence.contains(id)) {
      return true;
    }
    for (List<CrewRoom> rooms : crews.values()) {
      for (CrewRoom room : rooms) {
        if (room.live.contains(id)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Kişi seste mi — ses durumundan ya da ekip odalarından. Ekip odalarında
   * kendi satırım sayılmaz.
   */
  public boolean inVoice(String id) {
    if ("in".equals(presence.get(id))) {
      return true;
    }
    for (List<CrewRoom> rooms : crews.values()) {
      for (CrewRoom room : rooms) {
        // Own id is skipped only in crew rooms; an "in" presence for me still returns true above.
        if (!id.equals(me) && room.ids.contains(id)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Ekibin odaları: genel oda daima başta; sunucudan gelmediyse boş bir genel oda.
   */
  public List<CrewRoom> crewRooms(String crewId) {
    String general = VoiceWire.generalRoomOf(crewId);
    List<CrewRoom> rooms = crews.get(crewId);
    List<CrewRoom> out = new ArrayList<>();
    CrewRoom gen = null;
    if (rooms != null) {
      for (CrewRoom r : rooms) {
        if (r.id.equals(general)) {
          gen = r;
        }
      }
    }
    // Without a server entry, a placeholder general room with max 0 stands in, so the list is
    // never empty.
    out.add(gen == null ? new CrewRoom(general, "Genel", Collections.emptyList(), 0, false) : gen);
    if (rooms != null) {
      for (CrewRoom r : rooms) {
        if (!r.id.equals(general)) {
          out.add(r);
        }
      }
    }
    return out;
  }

  /** Ekibin oda sayısı servis sınırının altında mı. */
  public boolean canAddRoom(String crewId) {
    // The placeholder counts. Example: with crewRooms 3 and no rooms from the server, size is 1
    // and another room may be added.
    return crewRooms(crewId).size() < service().crewRooms;
  }

  /** Oda kimliğinden satıra. */
  public CrewRoom crewRoom(String id) {
    for (List<CrewRoom> rooms : crews.values()) {
      for (CrewRoom room : rooms) {
        if (room.id.equals(id)) {
          return room;
        }
      }
    }
    return null;
  }

  // ───── Veri ──────────────────────────────────────────────────────────

  private static Effect changed() {
    return new Effect(Effect.Kind.CHANGED, null, null, false);
  }

  /**
   * Listede yalnız ilk CHANGED kalır; diğer olaylara dokunulmaz.
   */
  private static List<Effect> dedup(List<Effect> effects) {
    // Only the first CHANGED survives, in its original position. Example: [RING_GONE, CHANGED,
    // MISSED, CHANGED] becomes [RING_GONE, CHANGED, MISSED].
    boolean seen = false;
    for (Iterator<Effect> it = effects.iterator(); it.hasNext(); ) {
      if (it.next().kind != Effect.Kind.CHANGED) {
        continue;
      }
      if (seen) {
        it.remove();
      }
      seen = true;
    }
    return effects;
  }

  /**
   * Sunucunun ekip ses odası kaydı.
   */
  public static final class CrewRoom {
    public final String id;
    public final String name;
    /** Sunucunun {@code max} değeri. */
    public final int max;
    /** Odadakiler. */
    public final List<String> ids;
    /** Sunucunun {@code own} bayrağı. */
    public final boolean own;
    /** Ekran paylaşanlar ({@link #ids} alt kümesi). */
    public final List<String> live;

    public CrewRoom(String id, String name, List<String> ids, int max, boolean own) {
      this(id, name, ids, max, own, Collections.emptyList());
    }

    /** Ekran paylaşanlarıyla. */
    public CrewRoom(String id, String name, List<String> ids, int max, boolean own, List<String> live) {
      this.id = id;
      this.name = name;
      this.ids = ids;
      this.max = max;
      this.own = own;
      this.live = live;
    }

    /** "g" ile başlayan kimlik genel odadır. */
    public boolean general() {
      return id.startsWith("g");
    }

    static CrewRoom read(JsonObject room) {
      String id = Json.str(room, "id");
      if (!VoiceWire.isRoomId(id)) {
        return null;
      }
      List<String> ids = Json.strings(room, "ids");
      // Canlı listesi odadakilerin alt kümesine indirilir.
      List<String> live = new ArrayList<>();
      // Ids in live that are not in ids are dropped, keeping live a subset.
      for (String id2 : Json.strings(room, "live")) {
        if (ids.contains(id2)) {
          live.add(id2);
        }
      }
      return new CrewRoom(id, Json.str(room, "name", "Genel"), ids,
          (int) Json.num(room, "max", 0), Json.bool(room, "own", false), live);
    }
  }

  /**
   * Sunucunun ses sınırları; alan yoksa varsayılanlar kalır.
   */
  public static final class Service {
    public boolean on;
    public int friendMax = 10;
    public int crewMax = 15;
    public int crewRooms = 3;
    public int ringSeconds = 30;
    public int idleMinutes = 30;
    public int kbps = 24;
    public boolean manage;

    public static Service read(JsonObject f) {
      if (f == null) {
        return null;
      }
      Service s = new Service();
      s.on = Json.bool(f, "on", false);
      // Missing fields keep the defaults above; the value from Json.num is narrowed with an int
      // cast.
      s.friendMax = (int) Json.num(f, "friendMax", s.friendMax);
      s.crewMax = (int) Json.num(f, "crewMax", s.crewMax);
      s.crewRooms = (int) Json.num(f, "crewRooms", s.crewRooms);
      s.ringSeconds = (int) Json.num(f, "ringSeconds", s.ringSeconds);
      s.idleMinutes = (int) Json.num(f, "idleMinutes", s.idleMinutes);
      s.kbps = (int) Json.num(f, "kbps", s.kbps);
      s.manage = Json.bool(f, "manage", false);
      return s;
    }

    /** Oda oturumu için gereken sınırlar. */
    public VoiceMachine.Service forStay() {
      return new VoiceMachine.Service(kbps, ringSeconds, idleMinutes);
    }
  }
}
