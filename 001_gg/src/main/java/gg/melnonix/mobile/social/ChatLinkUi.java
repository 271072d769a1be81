package gg.melnonix.mobile.social;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The pure presentation rules behind a chat message's links: which site a link
 * belongs to, how its preview is drawn, and how its rule is named. It stays free
 * of Android so the parsing and shaping run on a plain JVM.
 */
public final class ChatLinkUi {

  /** How a ready card body draws: a wide image card, or an image beside the text. */
  public enum Shape { BANNER, ROW }

  /** Width over height at which an image counts as wide. */
  private static final float WIDE = 1.3F;

  /** Second-level labels that, under a two-letter top level, form a public suffix for {@link #domainOf}. */
  private static final Set<String> GENERIC_SECOND = new HashSet<>(Arrays.asList(
      ("com net org gov edu co ac gen info biz name web bel tv av dr pol k12 tel "
          + "nom ltd plc me sch mil or ne go").split(" ")));

  /** Rule names that {@link #ruleWords} passes through unchanged. */
  private static final Set<String> WORDED = new HashSet<>(Arrays.asList(
      "off", "form", "formHint", "count", "http", "long", "shortener",
      "lookalike", "file", "invite"));

  private static final Pattern WATCH = Pattern.compile("^/(?:watch|shorts/|live/)", Pattern.CASE_INSENSITIVE);
  private static final Pattern CLIP = Pattern.compile("^/(?:videos/|[^/]+/clip/)", Pattern.CASE_INSENSITIVE);

  private ChatLinkUi() {}

  /**
   * The shape a link takes from its address alone: video, stream clip and
   * own-site pages get the banner, everything else the row.
   */
  public static Shape shapeFor(String url, String host) {
    String h = host.toLowerCase(Locale.ROOT);
    String path = pathOf(url);
    if (h.equals("youtu.be")) {
      return Shape.BANNER;
    }
    if (under(h, "youtube.com")) {
      return WATCH.matcher(path).find() ? Shape.BANNER : Shape.ROW;
    }
    // Checked before the twitch.tv rule because this host is also under twitch.tv, where the path
    // test would otherwise decide.
    if (h.equals("clips.twitch.tv")) {
      return Shape.BANNER;
    }
    if (under(h, "twitch.tv")) {
      return CLIP.matcher(path).find() ? Shape.BANNER : Shape.ROW;
    }
    return h.equals("projects.example") || h.equals("www.projects.example")
        ? Shape.BANNER : Shape.ROW;
  }

  /**
   * A card paints only when it is ready and has something to paint: a title,
   * an image, or a description.
   */
  public static boolean showsCard(ChatCards.Card card) {
    return card.state == ChatCards.State.READY
        && (card.title != null || card.image != null || card.desc != null);
  }

  /**
   * Wide images get the banner, others the row. Without known dimensions a
   * video or a stream takes the banner and any other kind the row.
   */
  public static Shape shapeOf(ChatCards.Card card) {
    if (card.state != ChatCards.State.READY || card.image == null) {
      return Shape.ROW;
    }
    if (card.w > 0 && card.h > 0) {
      // Float division: 1200x900 is 1.33 and gets the banner, while 1000x800 is 1.25 and gets the
      // row.
      return (float) card.w / card.h >= WIDE
          ? Shape.BANNER : Shape.ROW;
    }
    return card.kind.equals("video") || card.kind.equals("stream")
        ? Shape.BANNER : Shape.ROW;
  }

  /** The host without a leading "www." followed by the path without a trailing slash. */
  public static String addressOf(String url, String host) {
    String path = pathOf(url);
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    String home = host.startsWith("www.") ? host.substring(4) : host;
    return home + path;
  }

  /** A known rule name as is; anything else, or none, as "other". */
  public static String ruleWords(String rule) {
    return rule != null && WORDED.contains(rule) ? rule : "other";
  }

  /** The path without query or fragment; "/" when there is none, "" when the url has no scheme. */
  static String pathOf(String url) {
    int start = url.indexOf("://");
    if (start < 0) {
      return "";
    }
    start += 3;
    int end = url.length();
    for (int i = start; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '?' || c == '#') {
        end = i;
        break;
      }
    }
    int slash = url.indexOf('/', start);
    return slash >= 0 && slash < end ? url.substring(slash, end) : "/";
  }

  /** Whether the host is the domain itself or one of its subdomains. */
  private static boolean under(String host, String domain) {
    // The leading dot keeps notyoutube.com from matching youtube.com.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  /**
   * The registrable part of a host, without a leading "www.": the label before
   * the public suffix plus that suffix -- {@code youtube.com}, {@code bbc.co.uk}.
   */
  public static String domainOf(String host) {
    String h = host.toLowerCase(Locale.ROOT);
    if (h.startsWith("www.")) {
      h = h.substring(4);
    }
    // The -1 limit keeps trailing empty labels, so a trailing dot counts as an empty top label.
    String[] labels = h.split("\\.", -1);
    // Hosts with one or two labels, such as localhost or example.com, are already registrable.
    if (labels.length <= 2) {
      return h;
    }
    String top = labels[labels.length - 1];
    String second = labels[labels.length - 2];
    // Three labels are kept when the top level has two letters and the second is generic or at
    // most two letters: news.bbc.co.uk gives bbc.co.uk, while a.b.example.com gives example.com.
    int keep = top.length() == 2 && (GENERIC_SECOND.contains(second) || second.length() <= 2)
        ? 3 : 2;
    StringBuilder out = new StringBuilder();
    for (int i = labels.length - keep; i < labels.length; i++) {
      if (out.length() > 0) {
        out.append('.');
      }
      out.append(labels[i]);
    }
    return out.toString();
  }

  /**
   * A message's body as ordered pieces: every plain run and link run abutting.
   * Each piece is {@code {from, to, isUrl}}; the runs tile the text exactly.
   *
   * @param links the link ranges, sorted and disjoint
   */
  public static int[][] pieces(String text, List<int[]> links) {
    // Sized for the worst case of a plain run before every link plus one trailing plain run; the
    // copy at the end trims it to the pieces actually made.
    int[][] out = new int[links.size() * 2 + 1][];
    int at = 0;
    int n = 0;
    for (int[] link : links) {
      // A link that starts where the last run ended adds no empty plain run, so adjacent links
      // abut directly.
      if (link[0] > at) {
        out[n++] = new int[] { at, link[0], 0 };
      }
      out[n++] = new int[] { link[0], link[1], 1 };
      at = link[1];
    }
    if (at < text.length()) {
      out[n++] = new int[] { at, text.length(), 0 };
    }
    return java.util.Arrays.copyOf(out, n);
  }
}
