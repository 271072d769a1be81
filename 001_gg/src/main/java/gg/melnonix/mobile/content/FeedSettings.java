package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where the feed comes from, what signs it, and how old its items may be. */
public final class FeedSettings {

	public final List<String> mirrors;

	public final List<String> keys;

	public final int maxAgeDays;

	FeedSettings(List<String> mirrors, List<String> keys, int maxAgeDays) {
		// Both lists are copied and made unmodifiable, so later changes to the inputs do not leak
		// in.
		this.mirrors = Collections.unmodifiableList(new ArrayList<>(mirrors));
		this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
		this.maxAgeDays = maxAgeDays;
	}

	/**
	 * Builds the settings from the config's news feed section. Mirrors from
	 * {@code contentSources} replace the configured ones, and its test key is added
	 * to the trusted keys.
	 *
	 * @return the effective settings, or null when {@code config} is null, the feed is
	 *         disabled, or no mirrors or trusted keys remain
	 */
	public static FeedSettings of(LauncherConfig config, ContentSources contentSources) {
		NewsFeedConfig section = config == null ? null : config.newsFeed;
		if (section == null || !section.enabled) {
			return null;
		}

		List<String> mirrors = section.mirrorBases();
		List<String> keys = section.trustedKeys();
		// A non-empty override replaces all configured mirrors. An empty one keeps them.
		if (contentSources != null && !contentSources.feedMirrors.isEmpty()) {
			mirrors = new ArrayList<>(contentSources.feedMirrors);
		}

		if (contentSources != null && contentSources.feedTestKey != null
				&& !keys.contains(contentSources.feedTestKey)) {
			// The list is copied before adding, so the one returned by trustedKeys() is left
			// unchanged. The test key is appended after the configured keys, once.
			keys = new ArrayList<>(keys);
			keys.add(contentSources.feedTestKey);
		}

		if (mirrors.isEmpty() || keys.isEmpty()) {
			return null;
		}

		return new FeedSettings(mirrors, keys, section.effectiveMaxAgeDays());
	}

	/** Oldest publish time still shown. */
	public long ageFloor(long nowMillis) {
		// The arithmetic is done in long. 30 days is 2,592,000,000 ms, above the int maximum of
		// 2,147,483,647.
		return nowMillis - (long) maxAgeDays * 86_400_000L;
	}
}
