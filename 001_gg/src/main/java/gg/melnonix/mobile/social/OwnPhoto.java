/*
 * Decides which profile photos a user may pick, the exact string each one sends, and how each one
 * looks in a preview. choices checks the Discord avatar URL and the Minecraft hash, so a source is
 * offered only when it is recognisable, and then appends every preset in fixed order. chosen maps
 * the account's stored value back onto that list. preview builds a temporary profile for the
 * picker thumbnail from a single Choice.
 */
package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which photos a user can choose for their own profile, and the exact value each one sends.
 *
 * <ul>
 *   <li>{@code discord} follows the linked Discord photo.
 *   <li>{@code minecraft:<hash>} means that Minecraft skin face.
 *   <li>{@code preset:<slug>} means an illustrated preset.
 * </ul>
 */
public final class OwnPhoto {

    private OwnPhoto() {}

    /** Every bundled preset slug. */
    public static final List<String> PRESETS = Collections.unmodifiableList(Arrays.asList(
            "golden-dragon", "ninja", "van-cat", "baby-dragon", "fox", "knight", "panda",
            "frost-dragon", "inventor", "owl", "wizard", "potion", "robot", "axolotl",
            "ember-dragon", "pirate", "lantern", "wolf", "crystal", "dwarf-miner", "compass",
            "bunny", "spellbook", "elf-ranger"));

    /**
     * Where a Discord photo lives on the CDN. The whole URL must match, so another host or a
     * substring never passes.
     */
    private static final Pattern DISCORD_PHOTO = Pattern.compile(
            "^https://cdn\\.discordapp\\.com/avatars/(\\d{1,20})/((?:a_)?[0-9a-f]{32})"
                    + "\\.(?:png|webp|gif|jpg)(?:\\?.*)?$");

    /** What kind of photo a choice is. */
    public enum Kind { DISCORD, MINECRAFT, PRESET }

    /** One choosable photo. {@link #value} is the wire form. */
    public static final class Choice {
        public final Kind kind;
        /** The wire form: {@code discord}, {@code minecraft:<hash>} or {@code preset:<slug>}. */
        public final String value;
        /** The preset slug, non-null for {@link Kind#PRESET} only. */
        public final String slug;

        /** The Discord user id from the avatar URL, non-null for {@link Kind#DISCORD} only. */
        final String discordId;
        /** The hex hash, non-null for {@link Kind#DISCORD} and {@link Kind#MINECRAFT}. */
        final String hash;

        /**
         * Package-private. In this code only choices creates instances, and it sets slug,
         * discordId and hash for each kind as the field comments state.
         */
        Choice(Kind kind, String value, String slug, String discordId, String hash) {
            this.kind = kind;
            this.value = value;
            this.slug = slug;
            this.discordId = discordId;
            this.hash = hash;
        }
    }

    /**
     * The choosable photos in picker order: Discord photo (only when {@code discordUrl} is a direct
     * Discord CDN avatar URL), Minecraft face (only when the hash is valid hex), then every preset.
     */
    public static List<Choice> choices(String discordUrl, String minecraftHash) {
        List<Choice> out = new ArrayList<>();
        // A null URL skips matching entirely, so no Discord choice is offered.
        Matcher discord = discordUrl == null
                ? null : DISCORD_PHOTO.matcher(discordUrl);
        if (discord != null && discord.matches()) {
            out.add(new Choice(Kind.DISCORD, "discord", null,
                    discord.group(1), discord.group(2)));
        }
        // Requires 40 to 64 lowercase hex characters; an uppercase hash is refused. The hash
        // becomes both the stored hash and part of the "minecraft:" wire value.
        if (minecraftHash != null && minecraftHash.matches("[0-9a-f]{40,64}")) {
            out.add(new Choice(Kind.MINECRAFT, "minecraft:" + minecraftHash,
                    null, null, minecraftHash));
        }
        // Presets are always appended, so the list is never empty, and their order matches
        // PRESETS.
        for (String slug : PRESETS) {
            out.add(new Choice(Kind.PRESET, "preset:" + slug, slug, null, null));
        }
        // The list is unmodifiable, so callers cannot reorder or extend the picker.
        return Collections.unmodifiableList(out);
    }

    /**
     * The {@link Choice#value} equal to the account's current value, or null when nothing offered
     * matches.
     */
    public static String chosen(String current, List<Choice> offered) {
        // A null current value has no match.
        if (current == null) return null;
        for (Choice choice : offered) {
            // Equality is on the whole wire string. "preset:owl" matches when offered, while
            // "preset:unknown", or "discord" when no Discord choice was built, returns null.
            if (choice.value.equals(current)) return choice.value;
        }
        return null;
    }

    /** A copy of {@code profile} showing {@code choice} as its photo, for the picker thumbnail. */
    public static SocialModel.Profile preview(SocialModel.Profile profile, Choice choice) {
        // Only the profile's id, username and display name are carried over; the remaining
        // constructor arguments are set from the choice.
        switch (choice.kind) {
            case DISCORD:
                // The Discord case passes the literal "discord" plus the hash and user id taken
                // from the avatar URL.
                return new SocialModel.Profile(profile.id, profile.username, profile.displayName,
                        "discord", choice.hash, null, choice.discordId);
            case MINECRAFT:
                return new SocialModel.Profile(profile.id, profile.username, profile.displayName,
                        choice.value, null, null, null);
            // Minecraft and preset choices build the same profile: their wire value with null for
            // the remaining arguments.
            case PRESET: default:
                return new SocialModel.Profile(profile.id, profile.username, profile.displayName,
                        choice.value, null, null, null);
        }
    }
}
