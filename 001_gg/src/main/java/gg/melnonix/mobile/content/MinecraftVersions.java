/*
 * Orders Minecraft version strings by splitting each one into a leading run of dotted numbers and
 * a trailing suffix. It compares the numbers part by part, then the suffixes, and returns -1, 0 or
 * 1.
 */
package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.List;

/** Natural ordering for Minecraft version strings. */
public final class MinecraftVersions {
    private MinecraftVersions() {}

    public static int compare(String left, String right) {
        String leftValue = left == null ? "" : left.trim();
        String rightValue = right == null ? "" : right.trim();
        Split leftParts = split(leftValue);
        Split rightParts = split(rightValue);
        // A version is stable when at least one number was parsed. Strings with none, such as ""
        // or "snapshot", sort before any numbered version and among themselves by plain string
        // order.
        boolean leftStable = !leftParts.numbers.isEmpty();
        boolean rightStable = !rightParts.numbers.isEmpty();
        if (!leftStable && !rightStable) {
            return Integer.signum(leftValue.compareTo(rightValue));
        }
        if (!leftStable) return -1;
        if (!rightStable) return 1;
        int length = Math.max(leftParts.numbers.size(), rightParts.numbers.size());
        for (int index = 0; index < length; index++) {
            // Missing parts count as 0, so "1.21" equals "1.21.0".
            long leftPart = index < leftParts.numbers.size()
                    ? leftParts.numbers.get(index) : 0L;
            long rightPart = index < rightParts.numbers.size()
                    ? rightParts.numbers.get(index) : 0L;
            if (leftPart != rightPart) return leftPart < rightPart ? -1 : 1;
        }
        // A release with no suffix ranks above the same numbers with a suffix, so "1.21" is
        // greater than "1.21-pre1". Two suffixes compare as strings.
        boolean leftReleased = leftParts.suffix.isEmpty();
        boolean rightReleased = rightParts.suffix.isEmpty();
        if (leftReleased && rightReleased) return 0;
        if (leftReleased) return 1;
        if (rightReleased) return -1;
        return Integer.signum(leftParts.suffix.compareTo(rightParts.suffix));
    }

    private static Split split(String value) {
        Split split = new Split();
        int index = 0;
        while (index < value.length()) {
            char character = value.charAt(index);
            if (!(character >= '0' && character <= '9' || character == '.')) break;
            index++;
        }
        // Empty segments, as in "1..2" or after a trailing dot, are skipped, and a segment too
        // long for a long becomes Long.MAX_VALUE.
        for (String part : value.substring(0, index).split("\\.")) {
            if (part.isEmpty()) continue;
            long number;
            try { number = Long.parseLong(part); }
            catch (NumberFormatException ignored) { number = Long.MAX_VALUE; }
            split.numbers.add(number);
        }
        // The suffix starts at the first character that is neither a digit nor a dot, so
        // "1.21-rc1" gives "-rc1".
        split.suffix = value.substring(index);
        return split;
    }

    private static final class Split {
        final List<Long> numbers = new ArrayList<>();
        String suffix = "";
    }
}
