package gg.melnonix.mobile.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A short operational banner: a current outage or a maintenance notice. Optional
 * and self-clearing — {@link #expiresAt} is mandatory and limited to
 * {@link #MAX_LIFETIME_MS} after {@link #updatedAt}.
 */
public final class FeedStatus {

	/** Upper bound between {@code updatedAt} and {@code expiresAt}; beyond it a status is refused. */
	public static final long MAX_LIFETIME_MS = 15L * 60_000L;

	/** Longest title admitted. */
	public static final int MAX_TITLE_CHARS = 80;

	/** Longest body admitted. */
	public static final int MAX_MESSAGE_CHARS = 200;

	/** Most services admitted; more are refused, not truncated. */
	public static final int MAX_SERVICES = 20;

	/** Longest service name admitted. */
	public static final int MAX_SERVICE_NAME_CHARS = 64;

	public enum Level {
		OUTAGE, DEGRADED, NOTICE
	}

	public enum State {
		DOWN, DEGRADED, UNKNOWN
	}

	public static final class Service {

		public final String name;

		public final State state;

		Service(String name, State state) {
			this.name = name;
			this.state = state;
		}
	}

	public final Level level;

	public final String title;

	public final String message;

	public final List<Service> services;

	/** Link to more information, or null when none was given. */
	public final String url;

	public final long updatedAt;

	public final long expiresAt;

	FeedStatus(Level level, String title, String message, List<Service> services,
			String url, long updatedAt, long expiresAt) {
		this.level = level;
		this.title = title;
		this.message = message;
		// The given list is wrapped, not copied. parse and read pass lists built only for this
		// status.
		this.services = Collections.unmodifiableList(services);
		this.url = url;
		this.updatedAt = updatedAt;
		this.expiresAt = expiresAt;
	}

	public boolean isActive(long nowMillis) {
		// Expiry is exclusive: at exactly expiresAt the status is inactive.
		return nowMillis < expiresAt;
	}

	/**
	 * Absent and null-valued elements both mean "no status".
	 *
	 * <p>An invalid status is dropped (reported through {@code problems}), never
	 * thrown. A link that is not an https link is removed while the status is kept.
	 */
	static FeedStatus read(JsonElement source, List<String> problems) {
		if (source == null || source.isJsonNull()) {
			return null;
		}

		FeedStatus status;
		try {
			status = parse(source);
		} catch (JsonFields.Unreadable unreadable) {
			problems.add("status dropped: unreadable (" + unreadable.getMessage() + ")");
			return null;
		}

		String invalid = issue(status);
		if (invalid != null) {
			problems.add("status dropped: " + invalid);
			return null;
		}

		// A bad link must not sink the status it points at.
		if (status.url != null && !ContentText.isHttpsLink(status.url)) {
			problems.add("status: link removed");
			// Every other field is reused, so only the link changes.
			return new FeedStatus(status.level, status.title, status.message,
					status.services, null, status.updatedAt, status.expiresAt);
		}

		return status;
	}

	private static FeedStatus parse(JsonElement source) throws JsonFields.Unreadable {
		JsonObject status = JsonFields.object(source, "status");

		// Any unrecognised level, including "OUTAGE" in capitals since the switch is
		// case-sensitive, becomes NOTICE.
		Level level = level(JsonFields.defaultString(status, "level", "notice"));
		String title = JsonFields.requiredString(status, "title");
		String message = JsonFields.defaultString(status, "message", "");

		List<Service> services = new ArrayList<>();
		// One malformed service entry makes the whole status unreadable.
		for (JsonElement node : JsonFields.defaultArray(status, "services")) {
			JsonObject service = JsonFields.object(node, "service");
			services.add(new Service(JsonFields.requiredString(service, "name"),
					state(JsonFields.defaultString(service, "state", "unknown"))));
		}

		String url = JsonFields.optionalString(status, "url");
		long updatedAt = JsonFields.requiredTimestamp(status, "updatedAt");
		long expiresAt = JsonFields.requiredTimestamp(status, "expiresAt");
		return new FeedStatus(level, title, message, services, url, updatedAt, expiresAt);
	}

	/** Why the status cannot be used, or null when it is sound. */
	private static String issue(FeedStatus s) {
		// A blank title is rejected before its length is checked.
		if (ContentText.isBlank(s.title)) {
			return "empty title";
		}

		if (ContentText.longerThan(s.title, MAX_TITLE_CHARS)) {
			return "title too long";
		}

		if (ContentText.longerThan(s.message, MAX_MESSAGE_CHARS)) {
			return "message too long";
		}

		// The count is checked only after every service has parsed.
		if (s.services.size() > MAX_SERVICES) {
			return "too many services";
		}

		for (Service service : s.services) {
			if (ContentText.isBlank(service.name)
					|| ContentText.longerThan(service.name, MAX_SERVICE_NAME_CHARS)) {
				return "bad service name";
			}
		}

		// Expiry must come after the update and within the maximum lifetime.
		if (s.expiresAt <= s.updatedAt || s.expiresAt > s.updatedAt + MAX_LIFETIME_MS) {
			return "bad expiry";
		}

		return null;
	}

	private static Level level(String value) {
		switch (value) {
			case "outage" :
				return Level.OUTAGE;
			case "degraded" :
				return Level.DEGRADED;
			default :
				return Level.NOTICE;
		}
	}

	private static State state(String value) {
		switch (value) {
			case "down" :
				return State.DOWN;
			case "degraded" :
				return State.DEGRADED;
			default :
				return State.UNKNOWN;
		}
	}
}
