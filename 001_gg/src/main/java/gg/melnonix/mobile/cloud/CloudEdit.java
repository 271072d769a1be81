/*
 * Holds the editor's in-memory model of a cloud account's configuration and turns it into the JSON
 * body the server expects. A `Config` is filled from a loaded `CloudModel.ConfigView` by `from`,
 * edited, and compared against other copies with `same` and the `only…Differ` checks. `validate`
 * collects every problem as `Issue`s without stopping at the first one. `build` runs validation
 * first and emits JSON only when no issues remain, so a caller always gets either a body or the
 * reasons it was refused. Server refusals come back through `fromRefusal` and `Issue.fromPath` as
 * the same `Issue` shape, so local and remote findings mark the editor the same way.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.auto.AutoSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The editor model of the cloud screen: the editor holds a {@link Config}, validation checks
 * it against the limits, and {@link #build} assembles the versioned `config` JSON — secrets
 * sealed from the plaintext in memory. Sealing itself is done by the caller's {@link Sealer}.
 */
public final class CloudEdit {
    /**
     * Only static members and nested types are used, so no instance is ever created.
     */
    private CloudEdit() {}

    /** Anti-AFK delay bounds in seconds. */
    static final int ANTI_AFK_MIN = 10;
    /**
     * Both anti-AFK bounds are inclusive and apply to `delayMin` and `delayMax` alike; `validate`
     * also requires `delayMin <= delayMax`, so 10..3600 passes and 20..15 fails.
     */
    static final int ANTI_AFK_MAX = 3600;
    /** Per-command delay ceiling in seconds. */
    static final int MAX_DELAY_SECS = 60;
    /** Upper bound for intervals and cooldowns in seconds. */
    static final int MAX_SECS = 86400;
    /** At most six clock times per command. */
    static final int MAX_DAILY_TIMES = 6;

    /** Longest accepted match pattern, in code points. */
    static final int MAX_PATTERN_CHARS = 256;
    /** Row ceiling; a lower limit from {@link CloudModel.Limits} may only tighten it. */
    static final int HARD_MAX_ROWS = 50;

    /** A parsed, editor-held configuration. Rows keep their ids and sealed rows keep
     *  their chat words. */
    public static final class Config {
        /**
         * An empty owner is allowed and means no owner; a non-empty one must pass `isGameName`,
         * and any `ownerOnly` rule is flagged while the owner is empty.
         */
        public String owner;
        public boolean antiAfk;
        /**
         * Anti-AFK delay range in seconds, checked against `ANTI_AFK_MIN`/`ANTI_AFK_MAX` and
         * written under `antiAfk` in the built JSON.
         */
        public int delayMin;
        public int delayMax;
        /** Both auto-action switch states (true/false); null = field absent — kept out
         *  of the built JSON. */
        public Boolean inventory;
        /**
         * Follows the same null-means-absent rule as `inventory`: `build` writes a `movement`
         * object only when this is non-null.
         */
        public Boolean movement;
        /** The auto-feature settings; null = not configured. */
        public AutoSettings.Fishing fishing;
        /**
         * Like `fishing`, this is copied through its own `copy()` and goes into the JSON only when
         * `Checks.mining` asks for it.
         */
        public AutoSettings.Mining mining;
        /**
         * Row order matters: `same` compares rows position by position, and issue indices point
         * into these lists.
         */
        public final List<Command> commands = new ArrayList<>();
        public final List<Rule> rules = new ArrayList<>();

        /**
         * Both row lists start empty and the auto parts start null, so a new config has no rows
         * and no auto settings until the caller adds them.
         */
        public Config(String owner, boolean antiAfk, int delayMin, int delayMax) {
            this.owner = owner;
            this.antiAfk = antiAfk;
            this.delayMin = delayMin;
            this.delayMax = delayMax;
        }

        /**
         * Row copies get new `Command`/`Rule` objects, and each `at` list is copied by the
         * `Command` constructor. `Words` values are shared because all their fields are final.
         * Fishing and mining are copied through their own `copy()`, so editing the copy leaves
         * this config unchanged.
         */
        public Config copy() {
            Config c = new Config(owner, antiAfk, delayMin, delayMax);
            for (Command cmd : commands) c.commands.add(cmd.copy());
            for (Rule r : rules) c.rules.add(r.copy());
            c.inventory = inventory;
            c.movement = movement;
            c.fishing = fishing == null ? null : fishing.copy();
            c.mining = mining == null ? null : mining.copy();
            return c;
        }

        /** True iff this differs from {@code other} only in the inventory switch
         *  AND the switch changed. */
        public boolean onlyInventoryDiffers(Config other) {
            // Overwrites the copy's inventory with the other's value. If the two still differ,
            // something besides inventory changed. If this config already equals the other,
            // nothing changed. For example, with `inventory` true here and false in `other`, and
            // nothing else different, the copy equals `other` while this does not, so the result
            // is true.
            Config c = copy();
            c.inventory = other.inventory;
            // The first test rules out other differences; the second rules out the case where
            // nothing differs at all.
            if (!c.same(other) || same(other)) return false;
            return true;
        }

        /** The general sibling of {@link #onlyInventoryDiffers}: true iff this differs
         *  from {@code other} only in the fishing/mining settings, something did change,
         *  and this config's fishing/mining enabled states match the live view. */
        public boolean onlyAutoPartsDiffer(Config other, CloudModel.ConfigView liveView) {
            // Same technique as `onlyInventoryDiffers`, but both auto parts are replaced with
            // copies of the other's, so mutating the result cannot reach `other`.
            Config c = copy();
            c.fishing = other.fishing == null ? null : other.fishing.copy();
            c.mining = other.mining == null ? null : other.mining.copy();
            if (!c.same(other) || same(other)) return false;
            // A configured feature must agree with the live view on its enabled state. A feature
            // missing from the live view counts as disabled, so fishing enabled here and absent
            // live gives false.
            if (fishing != null && fishing.enabled
                    != (liveView.fishing != null && liveView.fishing.enabled)) return false;
            if (mining != null && mining.enabled
                    != (liveView.mining != null && liveView.mining.enabled)) return false;
            return true;
        }

        /**
         * Compares field by field and row by row in list order, so a reordered list counts as
         * different. `paused` is not compared, so runtime pausing never looks like an edit.
         */
        public boolean same(Config other) {
            if (inventory == null ? other.inventory != null : !inventory.equals(other.inventory)) return false;
            if (movement == null ? other.movement != null : !movement.equals(other.movement)) return false;
            if (fishing == null ? other.fishing != null : !fishing.same(other.fishing)) return false;
            if (mining == null ? other.mining != null : !mining.same(other.mining)) return false;
            // Row lists are walked only after the sizes match, which keeps the index-based loops
            // in range.
            if (owner.equals(other.owner) && antiAfk == other.antiAfk
                    && delayMin == other.delayMin && delayMax == other.delayMax
                    && commands.size() == other.commands.size()
                    && rules.size() == other.rules.size()) {
                for (int i = 0; i < commands.size(); i++) {
                    if (!commands.get(i).same(other.commands.get(i))) return false;
                }
                for (int i = 0; i < rules.size(); i++) {
                    if (!rules.get(i).same(other.rules.get(i))) return false;
                }
                return true;
            }
            return false;
        }

        /**
         * One set covers both commands and rules, matching `validate`, which also checks ids for
         * uniqueness across both kinds.
         */
        public Set<String> ids() {
            Set<String> out = new HashSet<>();
            for (Command c : commands) out.add(c.id);
            for (Rule r : rules) out.add(r.id);
            return out;
        }
    }

    /** A row id: 1–16 chars, a lowercase letter then lowercase letters or digits,
     *  never "console". */
    static boolean isRowId(String id) {
        // For example, "a1" passes; "1a" fails on its first character, "Ab" fails because of the
        // uppercase letter, and "console" is refused outright.
        if (id == null || id.isEmpty() || id.length() > 16 || "console".equals(id)) return false;
        char head = id.charAt(0);
        if (head < 'a' || head > 'z') return false;
        for (int i = 1; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /** A canonical clock time "HH:MM". */
    public static boolean isClock(String value) {
        // Needs exactly two digits for the hour in 00–23 and two for the minute in 00–59. "09:05"
        // passes, while "9:05" and "24:00" do not.
        return value != null && value.matches("^([01]\\d|2[0-3]):[0-5]\\d$");
    }

    /** A Minecraft account name (3–16 [A-Za-z0-9_]). */
    public static boolean isGameName(String value) {
        // For example, "Ab_1" passes, while "ab" is too short and "a-b" contains a disallowed
        // character.
        return value != null && value.matches("^[A-Za-z0-9_]{3,16}$");
    }

    /** One command row. {@code paused} is runtime state preserved through edits. */
    public static final class Command {
        public String id;
        public boolean enabled;
        public boolean paused;
        /**
         * Trigger kind: "start", "join" and "reconnect" use `delay`, "daily" uses `at`, "interval"
         * uses `everyMin`/`everyMax`; `validate` marks any other value with `on:format`.
         */
        public String on;
        /**
         * Seconds after the trigger, 0 to `MAX_DELAY_SECS`; only checked and emitted for the
         * start/join/reconnect triggers.
         */
        public int delay;
        /**
         * Interval bounds in seconds; `validate` needs `everyMin <= everyMax`, `everyMin` at least
         * `limits.minIntervalSec`, and `everyMax` at most `MAX_SECS`.
         */
        public int everyMin;
        public int everyMax;
        /**
         * Daily clock times as "HH:MM"; between one and `MAX_DAILY_TIMES` entries, with no
         * duplicates.
         */
        public List<String> at;
        public Words words;

        public Command(String id, boolean enabled, String on, int delay,
                       int everyMin, int everyMax, List<String> at, Words words) {
            this.id = id;
            this.enabled = enabled;
            this.on = on;
            this.delay = delay;
            this.everyMin = everyMin;
            this.everyMax = everyMax;
            // The times are copied, so later changes to the caller's list do not reach this row.
            this.at = new ArrayList<>(at);
            this.words = words;
        }

        public Command copy() {
            // Passing `at` through the constructor copies the list again; `words` is shared
            // because `Words` is immutable.
            Command c = new Command(id, enabled, on, delay, everyMin, everyMax, at, words);
            c.paused = paused;
            return c;
        }

        /**
         * `paused` is left out on purpose, in line with `Config.same`; `words` uses
         * `Words.equals`, which also compares preview and revealed state.
         */
        boolean same(Command o) {
            return id.equals(o.id) && enabled == o.enabled && on.equals(o.on)
                    && delay == o.delay && everyMin == o.everyMin && everyMax == o.everyMax
                    && at.equals(o.at) && words.equals(o.words);
        }
    }

    /** One reply rule (match/regex/from/ownerOnly/cooldown). */
    public static final class Rule {
        public String id;
        public boolean enabled;
        public boolean paused;
        /**
         * Stored as typed; `checkPattern`, the capture count and `build` all work on the trimmed
         * form.
         */
        public String pattern;
        public boolean regex;
        /**
         * One of "any", "player", "private" or "server"; `ownerOnly` may not be combined with
         * "server".
         */
        public String from;
        public boolean ownerOnly;
        /**
         * Seconds; must lie between `limits.minRuleCooldownSec` and `MAX_SECS`, both inclusive.
         */
        public int cooldown;
        public Words reply;

        public Rule(String id, boolean enabled, String pattern, boolean regex,
                    String from, boolean ownerOnly, int cooldown, Words reply) {
            this.id = id;
            this.enabled = enabled;
            this.pattern = pattern;
            this.regex = regex;
            this.from = from;
            this.ownerOnly = ownerOnly;
            this.cooldown = cooldown;
            this.reply = reply;
        }

        /**
         * `reply` is shared like `Command.words`; `paused` is carried over by hand because the
         * constructor does not take it.
         */
        public Rule copy() {
            Rule r = new Rule(id, enabled, pattern, regex, from, ownerOnly, cooldown, reply);
            r.paused = paused;
            return r;
        }

        /**
         * Like `Command.same`, this ignores `paused`.
         */
        boolean same(Rule o) {
            return id.equals(o.id) && enabled == o.enabled && pattern.equals(o.pattern)
                    && regex == o.regex && from.equals(o.from) && ownerOnly == o.ownerOnly
                    && cooldown == o.cooldown && reply.equals(o.reply);
        }
    }

    /**
     * A chat word held with full fidelity — the build step turns this back into the
     * `{secret, sealed}` wire shape, sealing it where needed.
     */
    public static final class Words {
        /**
         * PLAIN is sent as clear text unless it looks sensitive, SECRET is sealed on build, and
         * SEALED has no plaintext here and is sent with `keep`.
         */
        public enum Kind { PLAIN, SECRET, SEALED }

        public final Kind kind;
        public final String text;     // plaintext: editable for PLAIN/SECRET, "" for SEALED
        public final String preview;  // masked preview for SEALED and revealed words, else null
        public final boolean revealed; // a sealed word whose plaintext was fetched

        /**
         * Construction goes only through the factories, which keep each kind consistent with its
         * `text` and `preview` values.
         */
        private Words(Kind kind, String text, String preview, boolean revealed) {
            this.kind = kind;
            this.text = text;
            this.preview = preview;
            this.revealed = revealed;
        }

        public static Words plain(String text) {
            return new Words(Kind.PLAIN, text, null, false);
        }

        public static Words secret(String text) {
            return new Words(Kind.SECRET, text, null, false);
        }

        public static Words sealed(String preview) {
            // A SEALED word carries no plaintext, and a null preview falls back to a fixed mask so
            // the editor always has something to show.
            return new Words(Kind.SEALED, "", preview == null ? "******" : preview, false);
        }

        /** A sealed word whose plaintext was fetched through the reveal action —
         *  held in memory as a SECRET. */
        public static Words revealed(String text, String preview) {
            // Built as SECRET with `revealed` set, which lets `payload` keep the stored envelope
            // instead of sealing the same text again when the row came from the load map.
            return new Words(Kind.SECRET, text, preview, true);
        }

        /**
         * True for both SECRET and SEALED, that is, anything the owner marked secret.
         */
        public boolean secretKind() {
            return kind != Kind.PLAIN;
        }

        /** A word after the owner typed `text` into it. */
        public Words typed(String text) {
            // Any non-plain word becomes a fresh `secret` with no preview and `revealed` false.
            // After an edit, a revealed or sealed word is therefore sealed anew on build.
            return kind == Kind.PLAIN ? plain(text) : secret(text);
        }

        @Override
        public boolean equals(Object o) {
            // Two words are equal only when kind, text, revealed flag and preview all match, so a
            // revealed word never equals a freshly typed secret with the same text.
            if (!(o instanceof Words)) return false;
            Words other = (Words) o;
            return kind == other.kind && text.equals(other.text)
                    && revealed == other.revealed
                    && (preview == null ? other.preview == null : preview.equals(other.preview));
        }

        @Override
        public int hashCode() {
            // Uses only kind and text. Equal words always share both, so this agrees with
            // `equals`.
            return kind.hashCode() * 31 + text.hashCode();
        }
    }

    /** A validation finding, addressed precisely enough to mark the row. */
    public static final class Issue {
        /** "commands" | "rules" | "general". */
        public final String place;
        /**
         * Row position in `commands` or `rules`; -1 for general findings and for list-level
         * "count" findings.
         */
        public final int index; // -1 when not row-scoped
        public final String field;
        public final String problem;

        public Issue(String place, int index, String field, String problem) {
            this.place = place;
            this.index = index;
            this.field = field;
            this.problem = problem;
        }

        /**
         * General findings have no row, so the index is fixed at -1.
         */
        static Issue general(String field, String problem) {
            return new Issue("general", -1, field, problem);
        }

        /**
         * Row findings take the list name ("commands" or "rules") and the index of the row within
         * that list.
         */
        static Issue row(String place, int index, String field, String problem) {
            return new Issue(place, index, field, problem);
        }

        /**
         * Bridge a server path ("commands[2].on", "rules[0].regex", "inventory",
         * "movement", "fishing.full", "mining.rod") into a marked field —
         * fishing/mining sub-fields map onto the specific editor field.
         */
        public static Issue fromPath(String path, String problem) {
            // Splits at the first dot: "commands[2].on" gives head "commands[2]" and rest "on", so
            // the row pattern matches with index 2 and field "on". A null or empty path marks the
            // whole config.
            if (path == null || path.isEmpty()) return general("config", problem);
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            String rest = dot < 0 ? "" : path.substring(dot + 1);
            // The group number is one or more digits; a value too large for `int` would make
            // `parseInt` throw.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("^(commands|rules)\\[(\\d+)]$").matcher(head);
            if (m.matches()) {
                String place = m.group(1);
                int index = Integer.parseInt(m.group(2));
                // Only the first segment of the rest is kept, so "rules[0].reply.text" marks field
                // "reply". For a command, an empty field or any payload key marks the single text
                // field; for a rule, an empty rest becomes "reply".
                String field = rest.split("[.\\[]", 2)[0];
                if (place.equals("commands")) {
                    // payload fields of a command mark its text field
                    if (field.isEmpty() || field.equals("secret") || field.equals("sealed")
                            || field.equals("preview") || field.equals("keep")) field = "text";
                } else if (field.isEmpty()) {
                    field = "reply";
                }
                return row(place, index, field, problem);
            }
            // A bare list name with no index points at the list itself, as in the row-count
            // findings `validate` produces.
            if (head.equals("commands") || head.equals("rules")) {
                return new Issue(head, -1, "count", problem);
            }
            // For example, "fishing.full" goes through `autoField` and becomes general field
            // "fishing.command".
            if (head.equals("fishing") || head.equals("mining")) {
                return general(autoField(head, rest), problem);
            }
            // Other paths keep only their first segment, so "antiAfk.delayMin" marks general field
            // "antiAfk".
            return general(head.split("[.\\[]", 2)[0], problem);
        }

        /** Maps a sub-path onto the prefix the editor marks:
         *  fishing.blocks -> fishing.blocks, mining.tool -> mining.keep,
         *  fishing.idle -> fishing.every, mining.full -> mining.command. */
        static String autoField(String prefix, String rest) {
            // Any other sub-field, or an empty rest, marks just the feature prefix.
            String sub = rest.split("[.\\[]", 2)[0];
            switch (sub) {
                case "blocks": return prefix + ".blocks";
                case "rod": case "tool": return prefix + ".keep";
                case "idle": return prefix + ".every";
                case "full": return prefix + ".command";
                default: return prefix;
            }
        }

        @Override
        public String toString() {
            // For example, a row finding prints as "commands[2].on:range" and a general one as
            // "general.-1"-free "general.owner:format".
            return place + (index >= 0 ? "[" + index + "]" : "") + "." + field + ":" + problem;
        }
    }

    /** From the latest loaded view to the editor's working copy. */
    public static Config from(CloudModel.ConfigView view) {
        // Auto settings are copied so that edits never reach the loaded view; the row lists start
        // fresh and are filled in view order.
        Config c = new Config(view.owner, view.antiAfk, view.delayMin, view.delayMax);
        c.inventory = view.inventory;
        c.movement = view.movement;
        c.fishing = view.fishing == null ? null : view.fishing.copy();
        c.mining = view.mining == null ? null : view.mining.copy();
        // Runtime `paused` state is carried into the editor rows so it survives into later copies.
        for (CloudModel.CommandView cv : view.commands) {
            Command cmd = new Command(cv.id, cv.enabled, cv.on, cv.delay, cv.everyMin,
                    cv.everyMax, cv.at, words(cv.payload));
            cmd.paused = cv.paused;
            c.commands.add(cmd);
        }
        for (CloudModel.RuleView rv : view.rules) {
            Rule r = new Rule(rv.id, rv.enabled, rv.match, rv.regex, rv.from,
                    rv.ownerOnly, rv.cooldown, words(rv.reply));
            r.paused = rv.paused;
            c.rules.add(r);
        }
        return c;
    }

    /**
     * A secret payload always becomes SEALED, because the view carries only its preview. A null
     * plain text is stored as "" so later `equals` and `text` calls never meet null.
     */
    private static Words words(CloudModel.PayloadView p) {
        if (p.secret) return Words.sealed(p.preview);
        return Words.plain(p.text == null ? "" : p.text);
    }

    /**
     * Runs validation with `Checks.NONE`, so placeholder checks are skipped.
     */
    public static List<Issue> validate(Config config, CloudModel.Limits limits) {
        return validate(config, limits, Checks.NONE);
    }

    /** The result of {@link #build}: the config JSON, or null with the issues that block it. */
    public static final class Built {
        /**
         * `config` is null exactly when `issues` is non-empty; on success `issues` is the empty
         * list from validation.
         */
        public final JsonObject config;
        public final List<Issue> issues;

        Built(JsonObject config, List<Issue> issues) {
            this.config = config;
            this.issues = issues;
        }
    }

    /**
     * Every problem found in the config. An empty list is a clean build.
     */
    public static List<Issue> validate(Config config, CloudModel.Limits limits, Checks checks) {
        // Findings pile up in check order and nothing returns early, so the editor can mark every
        // row at once.
        List<Issue> issues = new ArrayList<>();
        if (!config.owner.isEmpty() && !isGameName(config.owner)) {
            issues.add(Issue.general("owner", "format"));
        }
        if (config.delayMin < ANTI_AFK_MIN || config.delayMin > ANTI_AFK_MAX
                || config.delayMax < ANTI_AFK_MIN || config.delayMax > ANTI_AFK_MAX
                || config.delayMin > config.delayMax) {
            issues.add(Issue.general("antiAfk", "range"));
        }
        // The server limit can only lower the hard cap: with `maxCommandRows` at 80, the cap stays
        // 50, while at 20 a 21st row is flagged.
        if (config.commands.size() > Math.min(limits.maxCommandRows, HARD_MAX_ROWS)) {
            issues.add(new Issue("commands", -1, "count", "limit"));
        }
        if (config.rules.size() > Math.min(limits.maxRules, HARD_MAX_ROWS)) {
            issues.add(new Issue("rules", -1, "count", "limit"));
        }
        // One set spans both loops, so a rule reusing a command's id is reported as a duplicate on
        // the rule.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < config.commands.size(); i++) {
            Command c = config.commands.get(i);
            checkId(c.id, "commands", i, seen, issues);
            // A null `on` would throw here, because a string switch dereferences its value.
            switch (c.on) {
                case "start":
                case "join":
                case "reconnect":
                    if (c.delay < 0 || c.delay > MAX_DELAY_SECS) {
                        issues.add(Issue.row("commands", i, "delay", "range"));
                    }
                    break;
                case "daily": {
                    // The set drops repeated times, so a smaller set than list means a duplicate.
                    // For example, ["08:00","08:00"] gives a set of size 1 against a list of 2.
                    Set<String> times = new HashSet<>(c.at);
                    if (c.at.isEmpty()) {
                        issues.add(Issue.row("commands", i, "at", "empty"));
                    } else if (c.at.size() > MAX_DAILY_TIMES) {
                        issues.add(Issue.row("commands", i, "at", "many"));
                    } else {
                        boolean ok = true;
                        for (String t : c.at) ok &= isClock(t);
                        if (!ok) issues.add(Issue.row("commands", i, "at", "format"));
                        else if (times.size() != c.at.size()) {
                            issues.add(Issue.row("commands", i, "at", "duplicate"));
                        }
                    }
                    break;
                }
                case "interval":
                    // Order is checked before range, so min 600 with max 300 reports "order" even
                    // when both values are also out of range.
                    if (c.everyMin > c.everyMax) {
                        issues.add(Issue.row("commands", i, "every", "order"));
                    } else if (c.everyMin < limits.minIntervalSec
                            || c.everyMax > MAX_SECS) {
                        issues.add(Issue.row("commands", i, "every", "range"));
                    }
                    break;
                default:
                    issues.add(Issue.row("commands", i, "on", "format"));
            }
            // Placeholder checks run only when the text checks passed, placeholders are enabled,
            // and the word is PLAIN. Secret text is not parsed for placeholders.
            if (checkWords(c.words, "commands", i, "text", issues) && checks.placeholders
                    && c.words.kind == Words.Kind.PLAIN) {
                CloudPlaceholders.Problem problem = CloudPlaceholders.checkCommand(c.words.text);
                if (problem != null) issues.add(Issue.row("commands", i, "text", problem.reason));
            }
        }
        for (int i = 0; i < config.rules.size(); i++) {
            Rule r = config.rules.get(i);
            checkId(r.id, "rules", i, seen, issues);
            String patternProblem = checkPattern(r.pattern, r.regex);
            if (patternProblem != null) issues.add(Issue.row("rules", i, "match", patternProblem));
            // Any value outside the four accepted sources is a format finding.
            if (!r.from.equals("any") && !r.from.equals("player")
                    && !r.from.equals("private") && !r.from.equals("server")) {
                issues.add(Issue.row("rules", i, "from", "format"));
            }
            // An owner-only rule needs an owner to compare against and may not listen to server
            // messages; an empty owner is reported first.
            if (r.ownerOnly) {
                if (config.owner.isEmpty()) {
                    issues.add(Issue.row("rules", i, "ownerOnly", "owner"));
                } else if (r.from.equals("server")) {
                    issues.add(Issue.row("rules", i, "ownerOnly", "server"));
                }
            }
            if (r.cooldown < limits.minRuleCooldownSec || r.cooldown > MAX_SECS) {
                issues.add(Issue.row("rules", i, "cooldown", "range"));
            }
            // Same gate as for commands, with the rule-specific check in `placeholderIssue`.
            if (checkWords(r.reply, "rules", i, "reply", issues) && checks.placeholders
                    && r.reply.kind == Words.Kind.PLAIN) {
                Issue issue = placeholderIssue(r, i, checks);
                if (issue != null) issues.add(issue);
            }
        }
        // Auto-feature settings report their own problems.
        if (config.fishing != null) {
            // Feature problems are reported as general findings, using the field names the
            // settings provide.
            for (AutoSettings.Problem p : config.fishing.problems()) {
                issues.add(Issue.general(p.field, p.problem));
            }
        }
        if (config.mining != null) {
            for (AutoSettings.Problem p : config.mining.problems()) {
                issues.add(Issue.general(p.field, p.problem));
            }
        }
        return issues;
    }

    /**
     * Public so a single rule can be checked on its own; it repeats the placeholders-enabled and
     * PLAIN gate because callers may skip `validate`.
     */
    public static Issue placeholderIssue(Rule rule, int index, Checks checks) {
        if (!checks.placeholders || rule.reply.kind != Words.Kind.PLAIN) return null;
        // The reply is checked against the number of capture groups in the trimmed pattern, the
        // rule's source and the allowed commands.
        CloudPlaceholders.Problem problem = CloudPlaceholders.checkReply(
                rule.reply.text, CloudPlaceholders.captureCount(rule.pattern.trim(), rule.regex),
                rule.from, checks.commands);
        if (problem == null) return null;
        // A positive part number is appended, so part 2 of a "placeholder_part" problem becomes
        // "placeholder_part/2".
        return Issue.row("rules", index, "reply",
                problem.part > 0 ? problem.reason + "/" + problem.part : problem.reason);
    }

    /** Runs the text checks on a word; true when it passed. SEALED words have no
     *  plaintext to check and return false. */
    private static boolean checkWords(Words words, String place, int index, String field,
                                      List<Issue> issues) {
        // A SEALED word has no plaintext, so it yields no issue and no placeholder check.
        if (words.kind == Words.Kind.SEALED) return false;
        CloudText.Problem problem = CloudText.check(words.text);
        if (problem != null) issues.add(Issue.row(place, index, field, problem.code));
        return problem == null;
    }

    /** Optional checks for validation and build: placeholder checks with the allowed
     *  commands, and whether fishing/mining settings go into the built JSON. */
    public static final class Checks {
        /**
         * Shared default: no placeholder checks, the default command list, and no fishing or
         * mining in the built JSON.
         */
        public static final Checks NONE = new Checks(false, CloudModel.DEFAULT_PLACEHOLDER_COMMANDS);
        public final boolean placeholders;
        public final List<String> commands;
        public final boolean fishing;
        public final boolean mining;

        public Checks(boolean placeholders, List<String> commands) {
            this(placeholders, commands, false, false);
        }

        public Checks(boolean placeholders, List<String> commands,
                      boolean fishing, boolean mining) {
            this.placeholders = placeholders;
            this.commands = commands;
            this.fishing = fishing;
            this.mining = mining;
        }
    }

    /**
     * A bad format is reported instead of a duplicate, and a malformed id is never added to
     * `seen`.
     */
    private static void checkId(String id, String place, int index,
                                Set<String> seen, List<Issue> issues) {
        // `Set.add` returns false when the id is already present, which marks the second and later
        // uses of an id.
        if (!isRowId(id)) issues.add(Issue.row(place, index, "id", "format"));
        else if (!seen.add(id)) issues.add(Issue.row(place, index, "id", "duplicate"));
    }

    /**
     * Checks a match pattern: non-empty, at most 256 code points, no control characters.
     * For regex patterns also rejects unsupported syntax, sources that don't compile,
     * bounded repetitions above 1000 and nested repetition.
     * Returns the problem code, or null when the pattern is accepted.
     */
    public static String checkPattern(String pattern, boolean regex) {
        // All checks work on the trimmed text, and length counts code points, so a character
        // outside the BMP counts once, not twice.
        String p = pattern.trim();
        if (p.isEmpty()) return "empty";
        if (p.codePointCount(0, p.length()) > MAX_PATTERN_CHARS) return "tooLong";
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // Rejects C0 controls (tabs and newlines included), DEL, and C1 controls anywhere in
            // the pattern.
            if (c <= 0x1F || (c >= 0x7F && c <= 0x9F)) return "invalid";
        }
        if (!regex) return null;
        // Checked before compiling, so syntax the editor refuses is "invalid" even when Java's
        // engine would accept it.
        if (usesUnsupportedSyntax(p)) return "invalid";
        // Removes inline i/m/s flag groups and turns scoped flag groups into plain non-capturing
        // groups. For example, "(?i)abc" compiles as "abc" and "(?i-s:x)" as "(?:x)". The later
        // checks still look at the unmodified pattern.
        String validationSource = p
                .replaceAll("\\(\\?[ims]+\\)", "")
                .replaceAll("\\(\\?[ims-]+:", "(?:"); // strip inline flags before compiling
        try {
            Pattern.compile(validationSource);
        } catch (PatternSyntaxException unsupported) {
            return "invalid";
        }
        // Finds each {n}, {n,} and {n,m} bound. Either number over 1000 makes the pattern
        // "tooComplex": "{5,2000}" fails, while "{5,}" passes because its empty upper bound is
        // skipped.
        Matcher repetition = Pattern.compile("\\{(\\d+)(?:,(\\d*))?\\}").matcher(p);
        while (repetition.find()) {
            if (exceeds(repetition.group(1))
                    || repetition.group(2) != null && !repetition.group(2).isEmpty()
                    && exceeds(repetition.group(2))) return "tooComplex";
        }
        // Runs last, only on patterns that already compiled, so the hand-written scan does not
        // have to deal with broken syntax.
        if (hasNestedRepetition(p)) return "tooComplex";
        return null;
    }

    private static boolean exceeds(String digits) {
        // The length test comes first, so a digit run too long for `int` never reaches `parseInt`.
        // For example, "12345" is rejected on length alone.
        return digits.length() > 4 || Integer.parseInt(digits) > 1000;
    }

    /** Escapes, lookarounds and inline flags the editor does not accept. */
    private static boolean usesUnsupportedSyntax(String pattern) {
        // Each escape is looked at together with the one or two characters after it. A "(?" opener
        // is looked at through the remainder of the pattern.
        if (pattern.contains("[[:")) return true; // POSIX character classes
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            char next = i + 1 < pattern.length() ? pattern.charAt(i + 1) : 0;
            if (c == '\\') {
                char third = i + 2 < pattern.length() ? pattern.charAt(i + 2) : 0;
                // Rejects numbered backreferences (\1 to \9) and the \U, \<, \> and \_ escapes.
                if (next >= '1' && next <= '9' || next == 'U' || next == '<'
                        || next == '>' || next == '_') return true;
                if (next == 'k' && third == '<') return true;
                // \p or \P is accepted only in the braced form such as \p{L}; \x is accepted only
                // without braces.
                if ((next == 'p' || next == 'P') && third != '{') return true;
                if (next == 'x' && third == '{') return true;
                // Skips the escaped character, so "\\(" is never read as a group opener.
                i++;
            } else if (c == '(' && next == '?') {
                String rest = pattern.substring(i + 2);
                // Lookahead (?=, (?!, lookbehind (?<=, (?<! and (?P< named groups are refused.
                if (rest.matches("^(<?[=!]|P<)[\\s\\S]*")) return true;
                // A flag group is letters or dashes closed by ':' or ')'. Any letter other than i,
                // m or s rejects it, so "(?x)" fails and "(?i-m)" passes.
                Matcher flags = Pattern.compile("^([A-Za-z-]+)[:)]").matcher(rest);
                if (flags.find() && flags.group(1).matches(".*[^ims-].*")) {
                    return true; // only i, m and s inline flags are allowed
                }
            }
        }
        return false;
    }

    /** True when a repeated group contains repetition and is itself repeated again. */
    private static boolean hasNestedRepetition(String pattern) {
        // Stack with one entry per open group; an entry becomes true once that group holds a
        // repetition that can exceed one.
        List<Boolean> groups = new ArrayList<>();
        boolean inClass = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Escaped characters are skipped, and a braced \p{…} is skipped up to its closing
            // brace, so neither is read as a bracket or a quantifier.
            if (c == '\\') {
                char next = i + 1 < pattern.length() ? pattern.charAt(i + 1) : 0;
                if (next == 'p' || next == 'P') {
                    if (i + 2 < pattern.length() && pattern.charAt(i + 2) == '{') {
                        int close = pattern.indexOf('}', i + 3);
                        i = close < 0 ? pattern.length() : close;
                        continue;
                    }
                }
                i++;
                continue;
            }
            // Inside a character class only the closing bracket matters, so "[(+]" opens no group
            // and repeats nothing.
            if (inClass) {
                if (c == ']') inClass = false;
            } else if (c == '[') {
                inClass = true;
            } else if (c == '(') {
                groups.add(Boolean.FALSE);
            } else if (c == ')') {
                // An unmatched ')' with an empty stack counts as not repeated.
                boolean repeated = !groups.isEmpty() && groups.remove(groups.size() - 1);
                // For example, in "(a+)+" the group holds "a+" and is then followed by '+', so
                // this returns true. With "(a+)?" the '?' is no quantifier here, so it passes.
                if (repeated && quantifier(pattern, i + 1) > 0) return true;
                // A repeated group makes its parent repeated too, so "((a+))*" is still caught at
                // the outer ')'.
                if (repeated && !groups.isEmpty()) groups.set(groups.size() - 1, true);
            } else {
                // Checks whether a quantifier starts at this character. A repeating one marks the
                // enclosing group, and both kinds are skipped in full so that the digits inside
                // braces are not read again.
                int q = quantifier(pattern, i);
                if (q != 0) {
                    if (q > 0 && !groups.isEmpty()) groups.set(groups.size() - 1, true);
                    // `q` counts the quantifier's characters, so adding |q| - 1 here plus the loop
                    // step lands just after it. For example, "{2,3}" moves five characters.
                    i += Math.abs(q) - 1;
                }
            }
        }
        return false;
    }

    /** > 0 repetition that can exceed one (its length), < 0 repetition of at most one
     *  (minus its length), 0 no quantifier. */
    private static int quantifier(String p, int i) {
        // Returns only positive values for '*' and '+'; '?' and other characters return 0.
        if (i >= p.length()) return 0;
        char c = p.charAt(i);
        if (c == '*' || c == '+') return 1;
        if (c != '{') return 0;
        Matcher m = Pattern.compile("^\\{(\\d+)(?:(,)(\\d*))?\\}").matcher(p.substring(i));
        if (!m.find()) return 0;
        // {n} is small when n <= 1. {n,} is never small. {n,m} is small when m <= 1. For example,
        // "{0,1}" gives -5, "{2}" gives 3, and "{1,}" gives 4.
        boolean small = m.group(2) == null
                ? parse(m.group(1)) <= 1L
                : !m.group(3).isEmpty() && parse(m.group(3)) <= 1L;
        return small ? -m.group(0).length() : m.group(0).length();
    }

    private static long parse(String digits) {
        // Runs longer than nine digits are taken as `Long.MAX_VALUE`, so a very long bound counts
        // as large and `parseLong` is never asked to read them.
        return digits.length() > 9 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    /**
     * Seals editor words into chat words.
     */
    public interface Sealer {
        /**
         * `context` is the row id, which ties each sealed text to its row; a failure is raised as
         * `SealException` and aborts the build.
         */
        String seal(String plaintext, String context) throws CloudSeal.SealException;
    }

    /**
     * Assemble the config body {@code {v, owner, antiAfk, commands, rules}} or the reasons to
     * refuse. New plaintext seals fresh; an untouched SEALED word emits {@code keep:true}
     * with no sealed text.
     */
    public static Built build(Config config, CloudModel.Limits limits, boolean resealNeeded,
                              Sealer sealer, Map<String, String> loadMap)
            throws CloudSeal.SealException {
        // Builds with `Checks.NONE`, so placeholders go unchecked and fishing and mining are left
        // out.
        return build(config, limits, Checks.NONE, resealNeeded, sealer, loadMap);
    }

    public static Built build(Config config, CloudModel.Limits limits, Checks checks,
                              boolean resealNeeded, Sealer sealer, Map<String, String> loadMap)
            throws CloudSeal.SealException {
        // Validation runs before anything is sealed, so an invalid config never calls the sealer.
        List<Issue> issues = validate(config, limits, checks);
        if (resealNeeded) {
            // words still sealed have no plaintext to reseal
            for (int i = 0; i < config.commands.size(); i++) {
                // When a reseal is needed, each SEALED word blocks the build, because there is no
                // plaintext to seal again; the owner has to reveal or retype it first.
                if (config.commands.get(i).words.kind != Words.Kind.SEALED) continue;
                issues.add(Issue.row("commands", i, "text", "reseal"));
            }
            for (int i = 0; i < config.rules.size(); i++) {
                if (config.rules.get(i).reply.kind != Words.Kind.SEALED) continue;
                issues.add(Issue.row("rules", i, "reply", "reseal"));
            }
        }
        // Any finding stops the build here with a null config.
        if (!issues.isEmpty()) return new Built(null, issues);

        JsonObject root = new JsonObject();
        // The body version is fixed at 1.
        root.addProperty("v", 1);
        root.addProperty("owner", config.owner);
        JsonObject afk = new JsonObject();
        afk.addProperty("enabled", config.antiAfk);
        afk.addProperty("delayMin", config.delayMin);
        afk.addProperty("delayMax", config.delayMax);
        root.add("antiAfk", afk);

        JsonArray commands = new JsonArray();
        for (Command c : config.commands) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("enabled", c.enabled);
            o.addProperty("on", c.on);
            switch (c.on) {
                case "daily": {
                    // The times are sorted as text; "HH:MM" is zero-padded, so this is also time
                    // order, with "07:30" before "18:00".
                    List<String> sorted = new ArrayList<>(c.at);
                    Collections.sort(sorted);
                    JsonArray at = new JsonArray();
                    for (String t : sorted) at.add(t);
                    o.add("at", at);
                    break;
                }
                case "interval": {
                    JsonObject every = new JsonObject();
                    every.addProperty("min", c.everyMin);
                    every.addProperty("max", c.everyMax);
                    o.add("every", every);
                    break;
                }
                default:
                    // Only "start", "join" and "reconnect" get here, because `validate` already
                    // refused any other trigger.
                    o.addProperty("delay", c.delay);
            }
            // Commands get their payload keys directly on the row object; rules get theirs in a
            // nested `reply` object.
            payload(o, c.id, c.words, resealNeeded, sealer, loadMap);
            commands.add(o);
        }
        root.add("commands", commands);

        JsonArray rules = new JsonArray();
        for (Rule r : config.rules) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("enabled", r.enabled);
            // The trimmed pattern is sent, which is the same text that `checkPattern` validated.
            o.addProperty("match", r.pattern.trim());
            o.addProperty("regex", r.regex);
            o.addProperty("from", r.from);
            o.addProperty("ownerOnly", r.ownerOnly);
            o.addProperty("cooldown", r.cooldown);
            JsonObject reply = new JsonObject();
            payload(reply, r.id, r.reply, resealNeeded, sealer, loadMap);
            o.add("reply", reply);
            rules.add(o);
        }
        root.add("rules", rules);

        // The two auto-action toggles are emitted only when the view carried them.
        if (config.inventory != null) {
            // The two switches are written only when present, so a view that never carried them
            // does not gain them on save.
            JsonObject inv = new JsonObject();
            inv.addProperty("enabled", config.inventory);
            root.add("inventory", inv);
        }
        if (config.movement != null) {
            JsonObject mv = new JsonObject();
            mv.addProperty("enabled", config.movement);
            root.add("movement", mv);
        }
        // The auto-feature settings are emitted only when the checks ask for them.
        if (config.fishing != null && checks.fishing) {
            // Included only when the settings exist and the checks ask for them; otherwise the key
            // is left out of the body.
            root.add("fishing", config.fishing.json());
        }
        if (config.mining != null && checks.mining) {
            root.add("mining", config.mining.json());
        }
        // `issues` is the empty list here, so `Built` carries a config and no findings.
        return new Built(root, issues);
    }

    private static void payload(JsonObject o, String id, Words w, boolean resealNeeded,
                                Sealer sealer, Map<String, String> loadMap)
            throws CloudSeal.SealException {
        // Plain text is sent in the clear unless `CloudText.looksSensitive` flags it. Flagged
        // plain text falls through to the last branch and is sealed like a secret.
        if (w.kind == Words.Kind.PLAIN && !CloudText.looksSensitive(w.text)) {
            o.addProperty("secret", false);
            o.addProperty("text", w.text);
        } else if (w.kind == Words.Kind.SEALED
                || (w.revealed && !resealNeeded && loadMap.containsKey(id))) {
            // untouched SEALED rows keep their old envelope; so does a revealed word
            // whose row was loaded, unless a reseal is needed
            o.addProperty("secret", true);
            // `keep` carries no sealed text. The word is either SEALED or a revealed word whose
            // row id is in `loadMap` while no reseal is needed.
            o.addProperty("keep", true);
        } else {
            // New or edited secrets, and revealed words that cannot keep their envelope, are
            // sealed here. A `SealException` aborts the whole build.
            o.addProperty("secret", true);
            o.addProperty("sealed", sealer.seal(w.text, id)); // context = the row id
            o.addProperty("preview", CloudText.preview(w.text));
        }
    }

    /**
     * Map a server refusal: config errors stay precise (the server names the path,
     * which the editor marks); other codes become one account-level hint.
     * Null = the code is not one of the known ones.
     */
    public static List<Issue> fromRefusal(CloudProblem problem) {
        // The detail used depends on the code: `field()` gives the path, `reason()` the sub-code,
        // and some codes read named values such as category, part, scope or max.
        String code = problem.code;
        // A refusal without a code is treated like an unknown code.
        if (code == null) return null;
        String path = problem.field();
        String sub = problem.reason();
        List<Issue> issues = new ArrayList<>();
        switch (code) {
            case "invalid_version":
                issues.add(Issue.general("version", "version")); break;
            case "invalid_config":
                // A missing reason defaults to "range", and the path decides which row and field
                // are marked.
                issues.add(Issue.fromPath(path, sub == null ? "range" : sub)); break;
            case "limit_rows":
                issues.add(Issue.fromPath(path, "limit")); break;
            case "name_protected":
                // Only the path "server" marks the server field; any other path marks the account
                // name.
                issues.add(Issue.general("server".equals(path) ? "server" : "name", "protected")); break;
            case "invalid_server":
                // "port": the port is refused, not the host
                if ("port".equals(sub)) {
                    // A "port" reason marks the port. "private" or "self" marks the host as
                    // private, and anything else marks the host format.
                    issues.add(Issue.general("port", "port"));
                } else {
                    issues.add(Issue.general("server",
                        "private".equals(sub) || "self".equals(sub) ? "private" : "format"));
                }
                break;
            case "invalid_pattern": {
                String reason = problem.problem();
                issues.add(Issue.fromPath(path, reason == null ? "invalid" : reason)); break;
            }
            case "invalid_command":
                if ("content".equals(sub)) {
                    // A content refusal carries its category, so the problem reads
                    // "content/<category>", with "other" when the category is missing.
                    String category = problem.string("category");
                    issues.add(Issue.fromPath(path, "content/" + (category == null ? "other" : category)));
                } else if ("placeholder_part".equals(sub)) {
                    // The part number defaults to 0 when absent, giving "placeholder_part/0".
                    issues.add(Issue.fromPath(path, "placeholder_part/" + problem.number("part", 0L)));
                } else {
                    issues.add(Issue.fromPath(path, sub == null ? "range" : sub));
                }
                break;
            case "invalid_name":
                issues.add(Issue.general("name", "format")); break;
            case "duplicate_account":
                issues.add(Issue.general("name", "duplicate")); break;
            case "server_blocked":
                issues.add(Issue.general("server", "blocked")); break;
            case "server_change_limit":
                issues.add(Issue.general("server", "changeLimit")); break;
            case "server_full":
                issues.add(Issue.general("server", "full")); break;
            // per-feature limits: "fishing" or "mining" after the "limit_" prefix
            case "limit_fishing":
            case "limit_mining":
                String scope1 = problem.string("scope");
                // Dropping the six-character "limit_" prefix leaves "fishing" or "mining" as the
                // field. A player-scoped limit reads "player/<max>" with max defaulting to 1; any
                // other scope reads "host".
                issues.add(Issue.general(code.substring(6),
                    "player".equals(scope1) ? "player/" + problem.number("max", 1L) : "host"));
                break;
            case "limit_movement":
                String scope2 = problem.string("scope");
                issues.add(Issue.general("movement",
                    "player".equals(scope2) ? "player/" + problem.number("max", 1L) : "host"));
                break;
            default:
                // Unknown codes return null rather than an empty list, so callers can tell them
                // apart from a known code.
                return null;
        }
        return issues;
    }

    /**
     * The account edit body — only fields that differ from the current account.
     */
    public static JsonObject patch(CloudModel.Account current, String name, CloudServer server,
                                   String version, String lang, JsonObject config) {
        // Each argument is compared with the current account, and a null argument means that field
        // is left out.
        JsonObject body = new JsonObject();
        // A name equal to the current one is not sent, so an unchanged field never shows up in the
        // body.
        if (name != null && !name.equals(current.name)) body.addProperty("name", name);
        if (server != null && !server.equals(current.server)) {
            JsonObject s = new JsonObject();
            s.addProperty("host", server.host);
            s.addProperty("port", server.port);
            body.add("server", s);
        }
        if (version != null && !version.equals(current.version)) {
            body.addProperty("version", version);
        }
        if (lang != null && !lang.equals(current.lang)) body.addProperty("lang", lang);
        // A non-null config is always sent in full; it is not compared with the current account.
        if (config != null) body.add("config", config);
        return body;
    }
}
