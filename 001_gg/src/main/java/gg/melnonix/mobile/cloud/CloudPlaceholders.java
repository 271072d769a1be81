package gg.melnonix.mobile.cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code {u}} sender name, {@code {1}} first regex capture. The pattern is turned into a Java regex for the dry-run.
 */
public final class CloudPlaceholders {

  /**
   * The most code points a substituted value may have.
   */
  public static final int VALUE_MAX = 24;

  /**
   * The longest a reply may get once every placeholder is filled.
   */
  private static final int TEXT_MAX = 256;

  private CloudPlaceholders() {}

  public static final class Token {
    public final int at;
    /** 0 is the sender; 1-9 is {@code {1}}-{@code {9}}. */
    public final int part;

    Token(int at, int part) {
      this.at = at;
      this.part = part;
    }

    public boolean sender() {
      return part == 0;
    }
  }

  public static final class Problem {
    public final String reason;
    public final int part;

    Problem(String reason, int part) {
      this.reason = reason;
      this.part = part;
    }

    @Override
    public String toString() {
      return reason + (part > 0 ? ("/" + part) : "");
    }
  }

  // ──────────────────────── tokens / validity ────────────────────────

  /** every {@code {u}}/{@code {1}}-{@code {9}} in order; anything else is literal text. */
  public static List<Token> tokens(String text) {
    List<Token> out = new ArrayList<>();
    if (text == null) {
      return out;
    }
    // A token is always exactly three characters, so at least three must remain from i.
    for (int i = 0; i + 2 < text.length(); i++) {
      if (text.charAt(i) != '{' || text.charAt(i + 2) != '}') {
        continue;
      }
      char mark = text.charAt(i + 1);
      if (mark == 'u') {
        out.add(new Token(i, 0));
        // Skips past the closing brace, so "{u}{1}" gives two tokens, at 0 and 3.
        i += 2;
      } else if (mark >= '1' && mark <= '9') {
        out.add(new Token(i, mark - '0'));
        i += 2;
      }
    }
    return out;
  }

  public static boolean holds(String text) {
    return !tokens(text).isEmpty();
  }

  /** where a command may read placeholders at all: never. */
  public static Problem checkCommand(String text) {
    return holds(text) ? new Problem("placeholder_row", 0) : null;
  }

  /**
   * Checks the placeholders of a reply: capture numbers within {@code groups}, no sender for server lines, no
   * placeholder at the start or in a command word, only known custom commands, and room for every value.
   */
  public static Problem checkReply(String text, int groups, String target, List<String> customCommands) {
    List<Token> toks = tokens(text);
    if (toks.isEmpty()) {
      return null;
    }
    for (Token token : toks) {
      // With groups 0, any {1}-{9} fails here; {u} is part 0 and always passes.
      if (token.part > groups) {
        return new Problem("placeholder_part", token.part);
      }
    }
    if ("server".equals(target)) {
      for (Token token : toks) {
        if (token.sender()) {
          return new Problem("placeholder_sender", 0);
        }
      }
    }
    String body = CloudText.withoutLeadingIgnorable(text);
    // The placeholder test runs on the body, so leading default-ignorable characters cannot hide a
    // placeholder at the start.
    if (!tokens(body).isEmpty() && tokens(body).get(0).at == 0) {
      return new Problem("placeholder_start", 0);
    }
    // A body starting with '/' is a command: its first word must hold no placeholder and must be a
    // listed custom command.
    if (body.startsWith("/")) {
      int sp = body.indexOf(' ');
      String word = sp < 0 ? body : body.substring(0, sp);
      if (holds(word)) {
        return new Problem("placeholder_command", 0);
      }
      // The list is matched without the slash and after ASCII lowercasing, so "/Hi" looks up "hi".
      if (!customCommands.contains(asciiLower(word.substring(1)))) {
        return new Problem("placeholder_command", 0);
      }
    }
    // each placeholder may grow from its 3 characters to {@code VALUE_MAX}.
    if (text.length() + toks.size() * (VALUE_MAX - 3) > TEXT_MAX) {
      // With 200 characters and 3 placeholders the worst case is 200 + 3 × 21 = 263, over 256.
      return new Problem("placeholder_length", 0);
    }
    return null;
  }

  /** lowercases A-Z only, independent of the locale. */
  private static String asciiLower(String word) {
    StringBuilder out = new StringBuilder(word.length());
    for (int i = 0; i < word.length(); i++) {
      char ch = word.charAt(i);
      // 'A' is 65 and 'a' is 97, so adding 32 maps each ASCII capital onto its lower-case letter.
      out.append(ch >= 'A' && ch <= 'Z' ? (char) (ch + 32) : ch);
    }
    return out.toString();
  }

  /** how many capturing groups a pattern has: plain and named groups, skipping escapes and character classes. */
  public static int captureCount(String pattern, boolean regex) {
    if (!regex) {
      return 0;
    }
    int count = 0;
    int inClass = 0;
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      if (ch == '\\') {
        // The escaped character is skipped as well, so "\(" and "\[" neither count nor open a
        // class.
        i++;
        continue;
      }
      if (inClass > 0) {
        if (ch == '[' && i + 1 < pattern.length() && pattern.charAt(i + 1) == ':') {
          // a POSIX class such as [:alpha:].
          int end = pattern.indexOf(":]", i + 2);
          // With no closing ":]", the '[' is taken as a nested class instead.
          if (end > 0) {
            i = end + 1;
            continue;
          }
        }
        if (ch == '[') {
          inClass++;
          // Inside a class, '[' opens a nested one; only the matching ']' brings the depth back to
          // 0.
          i = skipClassStart(pattern, i);
        } else if (ch == ']') {
          inClass--;
        }
        continue;
      }
      if (ch == '[') {
        inClass = 1;
        i = skipClassStart(pattern, i);
      } else if (ch == '(' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '?') {
        String rest = pattern.substring(i + 2);
        // Named groups in either "(?P<" or "(?<" form count; "(?<=" and "(?<!" are lookbehinds
        // and, like "(?:", do not.
        if (rest.startsWith("P<") || (rest.startsWith("<") && !rest.startsWith("<=") && !rest.startsWith("<!"))) {
          count++;
        }
      } else if (ch == '(') {
        count++;
      }
    }
    return count;
  }

  /** a ']' right after '[' or '[^' is a literal, not the end of the class. */
  private static int skipClassStart(String pattern, int open) {
    int at = open + 1;
    if (at < pattern.length() && pattern.charAt(at) == '^') {
      at = open + 2;
    }
    // Returns the literal ']' itself so the caller's i++ steps past it; otherwise the index
    // before, so the next character is read. For "[]a]" this is 1, for "[^]a]" 2, for "[ab]" 0.
    return at < pattern.length() && pattern.charAt(at) == ']' ? at : at - 1;
  }

  /**
   * True when a substituted value may go into a reply: 1 to {@code VALUE_MAX} letters, digits or underscores from the
   * basic plane, with no default-ignorable characters.
   */
  public static boolean valueOk(String value) {
    if (value == null) {
      return false;
    }
    int length = 0;
    for (int offset = 0; offset < value.length(); offset++) {
      int code = value.codePointAt(offset);
      // A supplementary character takes two chars, so the offset moves past both.
      offset += Character.charCount(code) - 1;
      // The length is checked for every code point, and '_' is accepted before the type checks.
      if (++length > VALUE_MAX || code == '_') {
        if (length > VALUE_MAX) {
          return false;
        }
        continue;
      }
      if (code > 0xFFFF || Character.isSurrogate((char) code)
          || CloudText.isDefaultIgnorable(code)) {
        return false;
      }
      int type = Character.getType(code);
      if (type != Character.LOWERCASE_LETTER && type != Character.UPPERCASE_LETTER
          && type != Character.TITLECASE_LETTER && type != Character.MODIFIER_LETTER
          && type != Character.OTHER_LETTER && type != Character.DECIMAL_DIGIT_NUMBER
          && type != Character.LETTER_NUMBER && type != Character.OTHER_NUMBER) {
        return false;
      }
    }
    // An empty string never passes.
    return length >= 1;
  }

  // ──────────────────────── pattern → java regex ────────────────────────

  /** {@code (?P<name>…)} groups become Java's {@code (?<name>…)}; null when the pattern does not compile. */
  static Pattern javaPattern(String pattern) {
    try {
      // Replaced everywhere, so the "(?P<" text counts even where it sits in an escape or a class.
      return Pattern.compile(pattern.replace("(?P<", "(?<"));
    } catch (IllegalArgumentException bad) {
      return null;
    }
  }

  // ──────────────────────── the fold ────────────────────────

  /** the filled reply, or why there is none. */
  public static final class Run {
    public final String reply;
    /** what fails it: {@code from}, {@code nomatch}, {@code value}, {@code self} or {@code pattern}. */
    public final String why;

    Run(String reply, String why) {
      this.reply = reply;
      this.why = why;
    }
  }

  /** One line folded into one reply, with no network access. */
  public static Run run(
      String pattern,
      boolean regex,
      String onForTheirs,
      String reply,
      String onFromThem,
      String fromUser,
      String text,
      String herself) {
    // Matches the rule's side against where the line came from; any other rule value, such as
    // "any", lets every line through.
    boolean allowed =
        switch (onForTheirs) {
          case "player" -> "public".equals(onFromThem);
          case "private" -> "private".equals(onFromThem);
          case "server" -> "other".equals(onFromThem);
          default -> true;
        };
    if (!allowed) {
      return new Run(null, "from");
    }
    // a line from the host's own name is never answered.
    if (fromUser != null && herself != null && fromUser.equalsIgnoreCase(herself)) {
      return new Run(null, "self");
    }
    String[] groups;
    if (regex) {
      Pattern compiled = javaPattern(pattern);
      // A pattern that does not compile is reported as "nomatch", not "pattern".
      if (compiled == null) return new Run(null, "nomatch");
      Matcher matcher = compiled.matcher(text);
      // find(), not matches(): the pattern may match anywhere in the line.
      if (!matcher.find()) {
        return new Run(null, "nomatch");
      }
      groups = new String[matcher.groupCount() + 1];
      for (int i = 0; i <= matcher.groupCount(); i++) {
        // A group that took no part in the match is null, and a reply using it fails with "value".
        groups[i] = matcher.group(i);
      }
    } else {
      // a plain trigger is a case-insensitive contains; the whole line is its only group.
      if (!text.toLowerCase(Locale.ROOT).contains(pattern.trim().toLowerCase(Locale.ROOT))) {
        return new Run(null, "nomatch");
      }
      // With only group 0, {1}-{9} always resolve to null here.
      groups = new String[] {text};
    }
    StringBuilder out = new StringBuilder();
    int at = 0;
    for (Token token : tokens(reply)) {
      // a missing or unfit value holds the whole reply back.
      String value =
          token.sender() ? fromUser : token.part < groups.length ? groups[token.part] : null;
      if (!valueOk(value)) {
        return new Run(null, "value");
      }
      out.append(reply, at, token.at).append(value);
      // Skips the three characters of the token just replaced.
      at = token.at + 3;
    }
    return new Run(out.append(reply.substring(at)).toString(), null);
  }

  /** one input and its reply, through the same fold. */
  public static Run tryIt(String pattern, boolean regex, String onFrom, String reply, String text, String fromUser) {
    if (pattern == null
        || pattern.trim().isEmpty()
        || (regex && javaPattern(pattern) == null)) {
      return new Run(null, "pattern");
    }
    // Turns the rule's side into the words run() compares: "private" stays, "server" becomes
    // "other", anything else "public".
    String onForTheirs = !"private".equals(onFrom) ? ("server".equals(onFrom) ? "other" : "public") : "private";
    // "any" and a null host name make the side and self checks always pass, so only the match and
    // the values decide.
    return run(pattern, regex, "any", reply, onForTheirs, "server".equals(onFrom) ? null : fromUser, text, null);
  }

  /** what the field offers as a chip: the sender, then one per capture the pattern has, at most nine. */
  public static List<String> chips(String pattern, boolean regex, String onFrom) {
    List<String> out = new ArrayList<>();
    if (!"server".equals(onFrom)) {
      out.add("{u}");
    }
    // Capped at nine because tokens() reads only one digit, {1} to {9}.
    for (int i = 1; i <= Math.min(9, captureCount(pattern, regex)); i++) {
      out.add("{" + i + "}");
    }
    return out;
  }
}
