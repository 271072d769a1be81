/*
 * Flattens a chat-component tree into styled text of at most MAX_CHARS characters, and can also
 * list the translation keys in that tree. The tree is nested Map, List, String, Number and Boolean
 * values, such as fromJson builds from Gson elements. render and english each create a Renderer
 * that writes into one AfkText.Builder. The Renderer passes through node, then content, translate
 * and literal, and ends at append. Style travels down the recursion as an RGB int plus a flag
 * bitmask, and rendering starts from color -1 and flags 0. Translation templates are taken from
 * the built-in KEYS table first, and only then from AfkLang, a fallback or the key itself. Both
 * the renderer and the key walk stop at MAX_DEPTH nesting.
 */
package gg.melnonix.mobile.afk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minecraft metin bileşenlerini biçimli düz metne çevirir. */
public final class AfkComponents {

    /** Çıktı metninin üst karakter sınırı. */
    static final int MAX_CHARS = 4096;

    /**
     * Nesting limit shared by collectKeys and Renderer.node; nodes deeper than this are skipped
     * silently, which bounds recursion on deeply nested input.
     */
    private static final int MAX_DEPTH = 64;

    /** Adlandırılmış renkler; indeksler metin §kodlarıyla da eşleşir. */
    private static final String[] NAMED = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
        "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
        "yellow", "white"
    };
    /**
     * Parallel to NAMED, so NAMED_RGB[i] is both the color named NAMED[i] and the color for the §
     * hex digit i; for example §c gives index 12, which is "red", 0xFF5555.
     */
    private static final int[] NAMED_RGB = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /** Yalnızca çevirmen anahtarları {@code [en, tr]} — oyundaki gerçek biçimleriyle, {@code %s}/{@code %1$s} ile. */
    private static final Map<String, String[]> KEYS = new HashMap<>();

    static {
        // Index 0 of each pair is English and index 1 is Turkish, matching the lang value chosen
        // in render; the templates are expanded by translate's own placeholder scan, not by
        // String.format.
        key("chat.type.text", "<%s> %s", "<%s> %s");
        key("chat.type.emote", "* %s %s", "* %s %s");
        key("chat.type.announcement", "[%s] %s", "[%s] %s");
        key("chat.type.admin", "[%s: %s]", "[%s: %s]");
        key("chat.type.team.text", "%s <%s> %s", "%s <%s> %s");
        key("chat.type.team.sent", "-> %s <%s> %s", "-> %s <%s> %s");
        key("commands.message.display.incoming", "%s whispers to you: %s", "%s sana fısıldıyor: %s");
        key("commands.message.display.outgoing", "You whisper to %s: %s", "%s adlı oyuncuya fısıldıyorsun: %s");
        key("multiplayer.player.joined", "%s joined the game", "%s oyuna katıldı");
        key("multiplayer.player.joined.renamed", "%s (formerly known as %s) joined the game", "%s (eski adıyla %s) oyuna katıldı");
        key("multiplayer.player.left", "%s left the game", "%s oyundan ayrıldı");
        key("multiplayer.disconnect.banned", "You are banned from this server", "Bu sunucudan yasaklandın");
        key("multiplayer.disconnect.banned.reason", "You are banned from this server.\nReason: %s", "Bu sunucudan yasaklandın.\nSebep: %s");
        key("multiplayer.disconnect.banned.expiration", "\nYour ban will be removed on %s", "\nYasağın %s tarihinde kalkacak");
        key("multiplayer.disconnect.banned_ip.reason", "Your IP address is banned from this server.\nReason: %s", "IP adresin bu sunucudan yasaklandı.\nSebep: %s");
        key("multiplayer.disconnect.banned_ip.expiration", "\nYour ban will be removed on %s", "\nYasağın %s tarihinde kalkacak");
        key("multiplayer.disconnect.not_whitelisted", "You are not white-listed on this server!", "Bu sunucunun beyaz listesinde değilsin!");
        key("multiplayer.disconnect.duplicate_login", "You logged in from another location", "Başka bir yerden giriş yapıldı");
        key("multiplayer.disconnect.server_full", "The server is full!", "Sunucu dolu!");
        key("multiplayer.disconnect.server_shutdown", "Server closed", "Sunucu kapatıldı");
        key("multiplayer.disconnect.kicked", "Kicked by an operator", "Bir yönetici tarafından atıldın");
        key("multiplayer.disconnect.idling", "You have been idle for too long!", "Çok uzun süre hareketsiz kaldın!");
        key("multiplayer.disconnect.outdated_client", "Incompatible client! Please use %s", "Uyumsuz istemci! Lütfen %s kullan");
        key("multiplayer.disconnect.outdated_server", "Incompatible client! Please use %s", "Uyumsuz istemci! Lütfen %s kullan");
        key("multiplayer.disconnect.incompatible", "Incompatible client! Please use %s", "Uyumsuz istemci! Lütfen %s kullan");
        key("multiplayer.disconnect.unverified_username", "Failed to verify username!", "Kullanıcı adı doğrulanamadı!");
        key("multiplayer.disconnect.name_taken", "That name is already taken", "Bu ad zaten alınmış");
        key("multiplayer.disconnect.transfers_disabled", "Server does not accept transfers", "Sunucu aktarma kabul etmiyor");
        key("multiplayer.disconnect.generic", "Disconnected", "Bağlantı kesildi");
        key("multiplayer.disconnect.flying", "Flying is not enabled on this server", "Bu sunucuda uçmak kapalı");
        key("disconnect.timeout", "Timed out", "Zaman aşımı");
        key("disconnect.endOfStream", "End of stream", "Bağlantı kapandı");
        key("disconnect.closed", "Connection closed", "Bağlantı kapandı");
        key("disconnect.disconnected", "Disconnected by Server", "Sunucu bağlantıyı kesti");
        key("disconnect.genericReason", "%s", "%s");
        key("disconnect.transfer", "Transferred to another server", "Başka bir sunucuya aktarıldı");
        key("disconnect.loginFailedInfo", "Failed to log in: %s", "Giriş yapılamadı: %s");
        // Death templates use positional %1$s/%2$s, which translate handles in its digit branch
        // without advancing the sequential %s counter.
        key("death.attack.mob", "%1$s was slain by %2$s", "%1$s, %2$s tarafından öldürüldü");
        key("death.attack.player", "%1$s was slain by %2$s", "%1$s, %2$s tarafından öldürüldü");
        key("death.attack.drown", "%1$s drowned", "%1$s boğuldu");
        key("death.attack.lava", "%1$s tried to swim in lava", "%1$s lavda yüzmeye çalıştı");
        key("death.attack.inFire", "%1$s went up in flames", "%1$s alevler içinde kaldı");
        key("death.attack.onFire", "%1$s burned to death", "%1$s yanarak öldü");
        key("death.attack.starve", "%1$s starved to death", "%1$s açlıktan öldü");
        key("death.attack.outOfWorld", "%1$s fell out of the world", "%1$s dünyanın dışına düştü");
        key("death.attack.generic", "%1$s died", "%1$s öldü");
        key("death.fell.accident.generic", "%1$s fell from a high place", "%1$s yüksek bir yerden düştü");
        key("death.attack.fall", "%1$s hit the ground too hard", "%1$s yere çok sert çarptı");
        key("death.attack.explosion", "%1$s blew up", "%1$s havaya uçtu");
        key("death.attack.explosion.player", "%1$s was blown up by %2$s", "%1$s, %2$s tarafından havaya uçuruldu");
        key("death.attack.arrow", "%1$s was shot by %2$s", "%1$s, %2$s tarafından vuruldu");
        key("death.attack.cactus", "%1$s was pricked to death", "%1$s kaktüse batarak öldü");
        key("death.attack.inWall", "%1$s suffocated in a wall", "%1$s bir duvarın içinde boğuldu");
        key("command.unknown.command", "Unknown or incomplete command, see below for error", "Bilinmeyen ya da eksik komut, hatası aşağıda");
        key("command.unknown.argument", "Incorrect argument for command", "Komutun bir değeri yanlış");
        key("command.context.here", "<--[HERE]", "<--[BURADA]");
        key("command.expected.separator", "Expected whitespace to end one argument, but found trailing data", "Bir değerin sonunda boşluk bekleniyordu, ardından başka yazı geldi");
        key("commands.help.failed", "Unknown command or insufficient permissions", "Bilinmeyen komut ya da yetkin yok");
        key("chat.disabled.options", "Chat disabled in client options.", "Sohbet bu oyuncunun ayarlarında kapalı.");
    }

    private AfkComponents() {
    }

    /**
     * Each id is registered once here; a second call with the same id would replace the earlier
     * pair.
     */
    private static void key(String id, String english, String turkish) {
        KEYS.put(id, new String[]{english, turkish});
    }

    // ===== Toplama =====

    /**
     * Yükteki bütün çeviri anahtarlarını toplar ({@code translate}; {@code with} ve {@code extra} içinde de).
     */
    public static List<String> keys(Object root) {
        // Keys come back in depth-first document order and duplicates are kept; a root that is a
        // bare string or number yields an empty list.
        ArrayList<String> out = new ArrayList<>();
        collectKeys(root, out, 0);
        return out;
    }

    /**
     * Walks only lists, "with" arguments and "extra" children; it records "translate" even when
     * the map also has "text", and it has no output-size limit, unlike the renderer.
     */
    private static void collectKeys(Object node, List<String> out, int depth) {
        if (depth > MAX_DEPTH || node == null) {
            return;
        }
        if (node instanceof List) {
            for (Object child : (List<?>) node) {
                collectKeys(child, out, depth + 1);
            }
        } else if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            // A map whose only key is the empty string acts as a transparent wrapper around its
            // value; styleOf and Renderer.node apply the same rule, so all three see the same
            // tree.
            if (map.size() == 1 && map.containsKey("")) {
                collectKeys(map.get(""), out, depth + 1);
                return;
            }
            Object t = map.get("translate");
            if (t instanceof String) {
                out.add((String) t);
            }
            Object with = map.get("with");
            if (with instanceof List) {
                for (Object w : (List<?>) with) {
                    collectKeys(w, out, depth + 1);
                }
            }
            Object extra = map.get("extra");
            if (extra instanceof List) {
                for (Object e : (List<?>) extra) {
                    collectKeys(e, out, depth + 1);
                }
            }
        }
    }

    // ===== Düzleştirme =====

    /**
     * Bileşeni Türkçe veya İngilizce metne çevirir; tanınmayan anahtarlar için oyun dil dosyasına da bakılır.
     */
    public static AfkText render(Object root, boolean turkish) {
        // Language index 1 selects the Turkish half of KEYS and 0 the English half; gameWords set
        // to true lets unknown keys fall through to AfkLang.get.
        AfkText.Builder out = new AfkText.Builder();
        new Renderer(out, turkish ? 1 : 0, true).node(root, -1, 0, 0);
        return out.build();
    }

    /** Bileşeni oyun dil dosyasına bakmadan İngilizce düz metne çevirir. */
    public static String english(Object root) {
        AfkText.Builder out = new AfkText.Builder();
        // With gameWords false, AfkLang.get is skipped, but AfkLang.nameOfId can still supply a
        // name for unknown keys; all styling is dropped and only the text is returned.
        new Renderer(out, 0, false).node(root, -1, 0, 0);
        return out.build().text;
    }

    // ===== Stil =====

    /** {@code node}'un üzerine biçimini bindirilmiş hali: {@code [renk, bayraklar]} (bayraklar: l1 o2 n4 m8 k16). */
    static int[] styleOf(Object node, int color, int flags) {
        // Non-map nodes such as strings and lists carry no style of their own, so the inherited
        // pair is returned unchanged.
        if (!(node instanceof Map)) {
            return new int[]{color, flags};
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (map.size() == 1 && map.containsKey("")) {
            return styleOf(map.get(""), color, flags);
        }
        Object c = map.get("color");
        if (c instanceof String) {
            int parsed = parseColor((String) c);
            // An unparseable color keeps the inherited color instead of clearing it.
            if (parsed != Integer.MIN_VALUE) {
                color = parsed;
            }
        }
        flags = bit(map.get("bold"), flags, 1);
        flags = bit(map.get("italic"), flags, 2);
        flags = bit(map.get("underlined"), flags, 4);
        flags = bit(map.get("strikethrough"), flags, 8);
        flags = bit(map.get("obfuscated"), flags, 16);
        return new int[]{color, flags};
    }

    /**
     * Any Number other than zero after intValue sets the bit, so 0.5 clears it. A String sets the
     * bit only when Boolean.parseBoolean accepts it, so "yes" clears it. Values of any other type
     * leave the flags untouched.
     */
    private static int bit(Object v, int flags, int bit) {
        Boolean b = null;
        if (v instanceof Boolean) {
            b = (Boolean) v;
        } else if (v instanceof Number) {
            b = ((Number) v).intValue() != 0;
        } else if (v instanceof String) {
            b = Boolean.parseBoolean((String) v);
        }
        if (b == null) {
            return flags;
        }
        return b ? (flags | bit) : (flags & ~bit);
    }

    /**
     * Renk ayrıştırır: {@code #RRGGBB} veya adlandırılmış bir değer; aksi hâlde
     * {@link Integer#MIN_VALUE}.
     */
    static int parseColor(String value) {
        // The value is trimmed and lowercased first, so " #FFAA00 " yields 0xFFAA00. A 7-character
        // value such as "#12345G" fails parseInt and returns the sentinel. No 6-character hex
        // parse can produce Integer.MIN_VALUE.
        String v = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.length() == 7 && v.charAt(0) == '#') {
            try {
                return Integer.parseInt(v.substring(1), 16);
            } catch (NumberFormatException ignored) {
                return Integer.MIN_VALUE;
            }
        }
        // Named colors must match exactly after lowercasing; for example "Dark_Red" matches
        // "dark_red" and yields 0xAA0000.
        for (int i = 0; i < NAMED.length; i++) {
            if (NAMED[i].equals(v)) {
                return NAMED_RGB[i];
            }
        }
        return Integer.MIN_VALUE;
    }

    // ===== JSON =====

    /** Bir JSON öğesini {@link #render} girdisi biçimine (Map/List/String/Number/Boolean/null) çevirir. */
    public static Object fromJson(com.google.gson.JsonElement el) {
        // JSON null becomes Java null, which the renderer and the key walk both skip.
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            com.google.gson.JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                // Numbers stay as Gson Number objects, and the renderer prints them with
                // String.valueOf.
                return p.getAsNumber();
            }
            return p.getAsString();
        }
        if (el.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (com.google.gson.JsonElement child : el.getAsJsonArray()) {
                list.add(fromJson(child));
            }
            return list;
        }
        // LinkedHashMap keeps the source key order; the renderer itself reads fields by name.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> e : el.getAsJsonObject().entrySet()) {
            map.put(e.getKey(), fromJson(e.getValue()));
        }
        return map;
    }

    // ===== Yineleme =====

    private static final class Renderer {
        /**
         * out is the single sink that every recursive call appends to, and its length drives the
         * MAX_CHARS cutoff. lang indexes the KEYS pairs and is passed to AfkLang. gameWords gates
         * the language-file lookup.
         */
        private final AfkText.Builder out;
        private final int lang;
        private final boolean gameWords;

        Renderer(AfkText.Builder out, int lang, boolean gameWords) {
            this.out = out;
            this.lang = lang;
            this.gameWords = gameWords;
        }

        /**
         * Recursion stops as soon as the output is full, so later siblings are never visited once
         * 4096 characters are written. Plain strings still pass through literal, so their embedded
         * § codes apply.
         */
        void node(Object node, int color, int flags, int depth) {
            if (node == null || depth > MAX_DEPTH || out.length() >= MAX_CHARS) {
                return;
            }
            if (node instanceof String) {
                literal((String) node, color, flags);
                return;
            }
            if (node instanceof Number || node instanceof Boolean) {
                literal(String.valueOf(node), color, flags);
                return;
            }
            if (node instanceof List) {
                List<?> list = (List<?>) node;
                if (list.isEmpty()) {
                    return;
                }
                Object head = list.get(0);
                // Listenin geri kalanı ilk öğenin biçimini devralır.
                int[] style = styleOf(head, color, flags);
                // The head is drawn with the parent's style, because its own style is applied
                // inside node's Map branch. For example, [{"text":"a","color":"red"},"b"] renders
                // both a and b in red.
                node(head, color, flags, depth + 1);
                for (int i = 1; i < list.size(); i++) {
                    node(list.get(i), style[0], style[1], depth + 1);
                }
                return;
            }
            if (node instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) node;
                if (map.size() == 1 && map.containsKey("")) {
                    node(map.get(""), color, flags, depth + 1);
                    return;
                }
                // Style is computed once and used for the map's own content and for every "extra"
                // child. Children therefore inherit it unless they override a field.
                int[] style = styleOf(map, color, flags);
                // depth is passed unchanged because content and translate add one where they
                // recurse.
                content(map, style[0], style[1], depth);
                Object extra = map.get("extra");
                if (extra instanceof List) {
                    for (Object sub : (List<?>) extra) {
                        node(sub, style[0], style[1], depth + 1);
                    }
                }
            }
        }

        /**
         * Only the first field present is used, in the order text, translate, selector, keybind. A
         * non-string text such as 5 is printed as "5". A keybind is printed as its raw identifier.
         */
        private void content(Map<?, ?> map, int color, int flags, int depth) {
            Object text = map.get("text");
            if (text != null) {
                node(text instanceof String ? (String) text : String.valueOf(text), color, flags, depth + 1);
                return;
            }
            Object translate = map.get("translate");
            if (translate instanceof String) {
                // A "with" value that is not a List is treated as having no arguments, and a
                // "fallback" counts only when it is a String.
                translate((String) translate, map.get("with"), map.get("fallback"), color, flags, depth);
                return;
            }
            Object selector = map.get("selector");
            if (selector instanceof String) {
                // Seçici çözülmeden olduğu gibi yazılır.
                literal((String) selector, color, flags);
                return;
            }
            Object keybind = map.get("keybind");
            if (keybind instanceof String) {
                literal((String) keybind, color, flags);
            }
        }

        /** Çevirici: dil dosyasındaki şablonu açar, {@code %s}/{@code %1$s} (ve {@code %%}) yerine {@code with}'i koyar. */
        private void translate(String key, Object with, Object fallback, int color, int flags, int depth) {
            // The template source is chosen in this order: built-in KEYS, the AfkLang file (only
            // when gameWords is true), a string fallback, the generic death template for any
            // "death." key, the nameOfId result, and finally the raw key. For example, an unknown
            // "death.attack.foo" with ["Steve"] renders "Steve died" for English.
            String[] known = KEYS.get(key);
            String fromFile = (known == null && gameWords) ? AfkLang.get(key, lang) : null;
            // Ad yalnızca başka bir şablon bulunmadığında üretilir.
            String id = (known == null && fromFile == null && !(fallback instanceof String))
                    ? AfkLang.nameOfId(key) : null;
            String template;
            if (known != null) {
                template = known[lang];
            } else if (fromFile != null) {
                template = fromFile;
            } else if (fallback instanceof String) {
                template = (String) fallback;
            } else if (key.startsWith("death.")) {
                // Tanınmayan ölüm mesajları genel ölüm şablonuyla yazılır.
                template = KEYS.get("death.attack.generic")[lang];
            } else if (id != null) {
                // Every % is doubled so that the scan below prints it back literally; "100%"
                // becomes "100%%", which prints as "100%".
                template = id.replace("%", "%%");
            } else {
                template = key;
            }
            // Literal template text is buffered and flushed before each argument, so text and
            // arguments come out in template order. Each argument is rendered as a full node with
            // the template's style, one level deeper.
            List<?> args = with instanceof List ? (List<?>) with : Collections.emptyList();
            int len = template.length();
            StringBuilder literal = new StringBuilder();
            int a = 0;
            int i = 0;
            while (i < len) {
                char c = template.charAt(i);
                // A % at the very end of the template is kept as an ordinary character.
                if (c != '%' || i + 1 >= len) {
                    literal.append(c);
                    i++;
                    continue;
                }
                char d = template.charAt(i + 1);
                if (d == '%') {
                    literal.append('%');
                    i += 2;
                    continue;
                }
                // Plain %s uses the sequential counter a, which positional %n$s never advances.
                // For example, "%s and %1$s" with ["X"] prints "X and X".
                if (d == 's') {
                    literal(literal.toString(), color, flags);
                    literal.setLength(0);
                    if (a < args.size()) {
                        node(args.get(a), color, flags, depth + 1);
                    }
                    // Eksik argüman atlanır; sayaç yine ilerler.
                    a++;
                    i += 2;
                    continue;
                }
                // %1$s, %2$s ...
                int j = i + 1;
                int n = 0;
                // Digits are accumulated in base 10, so "%12$s" gives n = 12.
                while (j < len && Character.isDigit(template.charAt(j))) {
                    n = n * 10 + (template.charAt(j) - '0');
                    j++;
                }
                // At least one digit followed by "$s" is required. An index of 0 or one past the
                // argument count prints nothing but is still consumed, so "%3$s" with two
                // arguments disappears.
                if (j > i + 1 && j + 1 < len && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                    literal(literal.toString(), color, flags);
                    literal.setLength(0);
                    if (n >= 1 && n <= args.size()) {
                        node(args.get(n - 1), color, flags, depth + 1);
                    }
                    i = j + 2;
                    continue;
                }
                // Tanınmayan bir biçim olduğu gibi yazılır.
                literal.append(c);
                i++;
            }
            // Flushes whatever text follows the last placeholder.
            literal(literal.toString(), color, flags);
        }

        /**
         * Gömülü {@code §} biçim kodlarını ({@code §x} hex dahil) uygular ve metinden çıkarır.
         */
        private void literal(String text, int color, int flags) {
            // A color code resets the flags to 0, while format codes add bits. For example, "§cHi
            // §lthere" gives "Hi " in 0xFF5555 with flags 0, then "there" in 0xFF5555 with flags
            // 1. §r restores the style passed in, not a blank style.
            if (text.isEmpty()) {
                return;
            }
            if (text.indexOf('§') < 0) {
                append(text, color, flags);
                return;
            }
            int len = text.length();
            StringBuilder buf = new StringBuilder();
            int c0 = color;
            int f0 = flags;
            int i = 0;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '§' && i + 1 < len) {
                    char code = Character.toLowerCase(text.charAt(i + 1));
                    // Text gathered so far is flushed in the old style before the code changes c0
                    // or f0.
                    append(buf.toString(), c0, f0);
                    buf.setLength(0);
                    // The hex form is §x followed by six §-digit pairs, 14 characters in all;
                    // "§x§f§f§0§0§0§0" gives 0xFF0000. When the run is invalid, x is not a hex
                    // digit, so the code falls through and is ignored.
                    if (code == 'x' && hexRun(text, i + 2)) {
                        int rgb = 0;
                        for (int k = 0; k < 6; k++) {
                            rgb = (rgb << 4) | Character.digit(text.charAt(i + 3 + k * 2), 16);
                        }
                        c0 = rgb;
                        f0 = 0;
                        i += 14;
                        continue;
                    }
                    // Character.digit maps 0 to 9 and a to f onto NAMED_RGB indexes 0 to 15; every
                    // other letter returns -1 and goes on to the format-code checks.
                    int named = Character.digit(code, 16);
                    if (named >= 0) {
                        c0 = NAMED_RGB[named];
                        f0 = 0;
                    } else if (code == 'k') {
                        f0 |= 0x10;
                    } else if (code == 'l') {
                        f0 |= 1;
                    } else if (code == 'm') {
                        f0 |= 8;
                    } else if (code == 'n') {
                        f0 |= 4;
                    } else if (code == 'o') {
                        f0 |= 2;
                    } else if (code == 'r') {
                        c0 = color;
                        f0 = flags;
                    }
                    // Tanınmayan kodlar yok sayılır.
                    i += 2;
                    continue;
                }
                // Metnin sonundaki tek § atılır.
                if (c != '§') {
                    buf.append(c);
                }
                i++;
            }
            append(buf.toString(), c0, f0);
        }

        /**
         * Needs 12 characters starting at at, with § at each even offset and a hex digit at each
         * odd offset; literal then reads the digits at i+3, i+5 and so on.
         */
        private boolean hexRun(String text, int at) {
            if (at + 12 > text.length()) {
                return false;
            }
            for (int k = 0; k < 6; k++) {
                if (text.charAt(at + k * 2) != '§' || Character.digit(text.charAt(at + k * 2 + 1), 16) < 0) {
                    return false;
                }
            }
            return true;
        }

        private void append(String s, int color, int flags) {
            if (s.isEmpty()) {
                return;
            }
            // The room left is computed against the shared builder. For example, at length 4090 a
            // 10-character string is cut to its first 6 characters, so the total never exceeds
            // MAX_CHARS.
            int room = MAX_CHARS - out.length();
            if (room <= 0) {
                return;
            }
            out.append(s.length() > room ? s.substring(0, room) : s, color, flags);
        }
    }
}
