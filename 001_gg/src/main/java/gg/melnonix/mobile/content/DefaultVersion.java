package gg.melnonix.mobile.content;

/**
 * The rule for which Minecraft version should be selected.
 *
 * <p>An untouched upstream default ("(Default)" or "Default" at
 * {@link #UPSTREAM_VERSION}) follows the manifest's {@code recommendedMinecraft};
 * any other selection is left alone.
 */
public final class DefaultVersion {

	/** The version upstream ships selected. */
	public static final String UPSTREAM_VERSION = "1.7.10";

	/** The upstream names that land on {@link #UPSTREAM_VERSION}. */
	private static final String[] UPSTREAM_NAMES = {"(Default)", "Default"};

	private DefaultVersion() {
	}

	/** The manifest's recommendation, or the bundled fallback when there is no config. */
	public static String recommended(LauncherConfig config) {
		return config == null ? "26.1.2" : config.recommendedMinecraft();
	}

	/**
	 * Whether {@code version} is exactly the recommendation. A null or empty
	 * recommendation never matches.
	 */
	public static boolean isRecommended(String version, String recommendation) {
		return recommendation != null && !recommendation.isEmpty() && recommendation.equals(version);
	}

	/**
	 * Whether {@code selected} is {@link #UPSTREAM_VERSION} under one of the upstream
	 * names.
	 */
	public static boolean isUpstreamDefault(String displayName, String selected) {
		// The version is checked first, so a matching display name alone never qualifies.
		if (!UPSTREAM_VERSION.equals(selected)) {
			return false;
		}

		for (String name : UPSTREAM_NAMES) {
			// Names match exactly and case-sensitively.
			if (name.equals(displayName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The version to adopt, or null to leave the selection alone.
	 *
	 * <p>The selection counts as untouched when it equals {@code lastApplied}, or,
	 * without a {@code lastApplied}, when it is the upstream default. An untouched
	 * selection moves to {@code lastRecommendation} when that differs from it.
	 */
	public static String next(String displayName, String selected, String lastApplied, String lastRecommendation) {
		// Once lastApplied is recorded, the upstream names no longer matter. Any manual change
		// away from it leaves the selection alone.
		boolean fresh = lastApplied != null
				? lastApplied.equals(selected)
				: isUpstreamDefault(displayName, selected);
		// Returns null when the selection already equals the recommendation. For example,
		// "Default"/"1.7.10" with no lastApplied and recommendation "26.1.2" yields "26.1.2"; the
		// next call with lastApplied "26.1.2" yields null.
		if (fresh && lastRecommendation != null && !lastRecommendation.equals(selected)) {
			return lastRecommendation;
		}

		return null;
	}
}
