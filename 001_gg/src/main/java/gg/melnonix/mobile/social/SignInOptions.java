package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

/**
 * Which sign-in providers are offered, as the server's {@code providers} list advertises them.
 */
public final class SignInOptions {

    /** Discord alone - the answer when nothing readable is known. */
    public static final SignInOptions DISCORD_ONLY = new SignInOptions(false, false);

    public final boolean microsoftSignIn;
    public final boolean microsoftSignUp;

    public SignInOptions(boolean microsoftSignIn, boolean microsoftSignUp) {
        this.microsoftSignIn = microsoftSignIn;
        // Sign-up implies sign-in, so sign-up without sign-in collapses to Discord-only. For
        // example, decode("01") equals DISCORD_ONLY.
        this.microsoftSignUp = microsoftSignIn && microsoftSignUp;
    }

    /** Read the options from the {@code providers} list's Microsoft entry. */
    public static SignInOptions read(JsonObject root) {
        boolean microsoftSignIn = false;
        boolean microsoftSignUp = false;
        // If Microsoft is listed more than once, the last entry wins. An absent flag reads as
        // false.
        for (JsonObject provider : Json.objects(root, "providers")) {
            if ("microsoft".equals(Json.str(provider, "id"))) {
                microsoftSignIn = Json.bool(provider, "signIn", false);
                microsoftSignUp = Json.bool(provider, "signUp", false);
            }
        }
        return new SignInOptions(microsoftSignIn, microsoftSignUp);
    }

    /** Whether {@code provider} is offered - Discord always, Microsoft only when sign-in is allowed. */
    public boolean offers(String provider) {
        if ("discord".equals(provider)) return true;
        if ("microsoft".equals(provider)) return microsoftSignIn;
        return false;
    }

    /** Whether Microsoft may be used to sign up as well as to sign in. */
    public boolean equalWays() {
        return microsoftSignUp;
    }

    /**
     * The stored form, two digits: whether Microsoft may be signed in, whether it may be signed up.
     */
    public String encode() {
        // For example, sign-in without sign-up gives "10". The string "01" is never produced.
        return (microsoftSignIn ? "1" : "0") + (microsoftSignUp ? "1" : "0");
    }

    /**
     * Read {@link #encode}'s digits back; Discord-only for anything else.
     */
    public static SignInOptions decode(String encoded) {
        if (encoded == null || encoded.length() != 2) return DISCORD_ONLY;
        // Any character other than '1' reads as false, so "1x" means sign-in only.
        return new SignInOptions(encoded.charAt(0) == '1', encoded.charAt(1) == '1');
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SignInOptions)) return false;
        SignInOptions options = (SignInOptions) other;
        return options.microsoftSignIn == microsoftSignIn && options.microsoftSignUp == microsoftSignUp;
    }

    @Override
    public int hashCode() {
        // The three reachable states hash to 0, 2 and 3, consistent with equals.
        return (microsoftSignIn ? 2 : 0) + (microsoftSignUp ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SignInOptions(" + encode() + ")";
    }
}
