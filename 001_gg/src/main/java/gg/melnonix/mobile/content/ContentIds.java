package gg.melnonix.mobile.content;

/** Ids that content documents use for posts, events, packs, lines and items. */
public final class ContentIds {

    private ContentIds() {
    }

    /** 1 to 64 characters: ASCII letters, digits, {@code . _ -}, starting with a letter or digit. */
    public static boolean isValid(String id) {
        if (id == null || id.isEmpty() || id.length() > 64) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean alnum = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
            if (!alnum && (i == 0 || c != '.' && c != '_' && c != '-')) {
                return false;
            }
        }
        return true;
    }
}
