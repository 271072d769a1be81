package gg.melnonix.mobile.afk.ui;

import gg.melnonix.mobile.afk.api.AfkDraft;
import gg.melnonix.mobile.afk.core.AfkLineFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What the form's fields may contain.
 */
public final class AfkFormRules
{
    /**
     * Used when the stored address is null or blank.
     */
    public static final String DEFAULT_ADDRESS = "mc.host.example";

    /** What the field shows in place of a secret character. */
    public static final char MASK = '•';

    // Player names: 3 to 16 letters, digits or underscores.
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private AfkFormRules() {}

    /** The trimmed address, or the default when it is blank. */
    public static String address(String stored) {
        // Null is treated like an empty address.
        String address = stored == null ? "" : stored.trim();
        return address.isEmpty() ? DEFAULT_ADDRESS : address;
    }

    /** The trimmed, non-empty commands. */
    public static List<String> commands(List<String> raw) {
        List<String> cleaned = new ArrayList<>();
        if (raw != null) for (String command : raw) {
            if (command == null) continue;
            String trimmed = command.trim();
            if (!trimmed.isEmpty()) cleaned.add(trimmed);
        }
        return cleaned;
    }

    public static boolean changed(AfkDraft a, AfkDraft b) {
        // Two nulls are equal; one null counts as changed. The unreadable-commands flag is not
        // compared.
        if (a == null || b == null) return a != b;
        return !a.name.trim().equals(b.name.trim())
            || !address(a.address).equalsIgnoreCase(address(b.address))
            || !commands(a.loginCommands).equals(commands(b.loginCommands))
            || a.loginMode != b.loginMode
            || a.sneak != b.sneak
            || a.mobileData != b.mobileData;
    }

    /**
     * An independent copy of the draft, with its own command list and
     * the same unreadable-commands flag.
     */
    public static AfkDraft copy(AfkDraft draft) {
        AfkDraft copy = new AfkDraft();
        copy.name = draft.name;
        copy.address = draft.address;
        // Only the list is new. The name and address strings are shared.
        copy.loginCommands = new ArrayList<>(draft.loginCommands);
        copy.loginMode = draft.loginMode;
        copy.sneak = draft.sneak;
        copy.mobileData = draft.mobileData;
        copy.loginCommandsUnreadable = draft.loginCommandsUnreadable;
        return copy;
    }

    /** Whether the command is one whose arguments are sensitive. */
    public static boolean secret(String command) {
        return command != null && AfkLineFilter.isSensitiveCommand(command.trim());
    }

    /** What the command row shows: same length, the secret part masked. */
    public static String masked(String command) {
        // Non-secret commands, null included, come back unchanged.
        if (!secret(command)) return command;
        StringBuilder out = new StringBuilder(command.length());
        // The length is kept so offsets in the row match the stored text.
        for (int i = 0; i < command.length(); i++) out.append(shown(command, i));
        return out.toString();
    }

    /** What shows at one offset: the mask for non-blank characters after a sensitive first word. */
    public static char shown(CharSequence command, int i) {
        // Only space and tab count as blanks. Each call rescans the first word, so masked costs
        // O(n²) in the command length.
        char c = command.charAt(i);
        if (c == ' ' || c == '\t') return c;
        int n = command.length();
        int s = 0;
        while (s < n && (command.charAt(s) == ' ' || command.charAt(s) == '\t')) s++;
        int e = s;
        while (e < n && command.charAt(e) != ' ' && command.charAt(e) != '\t') e++;
        // Example: in "  cmd x y", s=2 and e=5, and if "cmd" is sensitive then 'x' and 'y' are
        // masked. The first word is never masked, and a command that is only one word masks
        // nothing.
        boolean sensitive = i >= e && e < n
                && AfkLineFilter.isSensitiveCommand(command.subSequence(s, e).toString());
        return sensitive ? MASK : c;
    }

    /** The valid names from {@code phone} not already in {@code taken}, ignoring case and duplicates. */
    public static List<String> phoneNames(List<String> phone, List<String> taken) {
        Set<String> all = new HashSet<>();
        // Entries in taken must be non-null. They are compared by their Locale.ROOT lowercase
        // form.
        if (taken != null) for (String s : taken) all.add(s.toLowerCase(Locale.ROOT));
        List<String> names = new ArrayList<>();
        if (phone != null) for (String name : phone) {
            if (name != null && NAME.matcher(name).matches()
                    && all.add(name.toLowerCase(Locale.ROOT))) names.add(name);
        }
        return names;
    }
}
