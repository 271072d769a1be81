/*
 * Holds the state of the AFK runs and moves it to and from runtime.json in a given directory. read
 * builds a fresh object from the file; callers change the public lists, stop map and stamps; write
 * serialises every field back in one atomic whole-file rewrite. read never throws: a missing file
 * gives an empty runtime, and a failed read or parse keeps whatever fields were set before the
 * failure.
 */
package gg.melnonix.mobile.afk.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime state of the AFK runs, kept in its own file next to the accounts file.
 */
public final class AfkRuntime {

	public static final String FILE = "runtime.json";
	/**
	 * 64 << 10 is 65536 bytes, the size limit handed to AtomicFiles.read.
	 */
	private static final long MAX_BYTES = 64L << 10;

	/** Start time of the current run; 0 when unset. */
	public long startedAt;
	/** Time of the last update; 0 when unset. */
	public long updatedAt;
	public int pid;

	/** Ids of the accounts currently running. */
	public final List<String> running = new ArrayList<>();
	/** Names of the accounts currently running. */
	public final List<String> runningNames = new ArrayList<>();

	/** Why an account stopped, keyed by account id. */
	public final Map<String, Stop> stops = new LinkedHashMap<>();

	/**
	 * One stop record, keyed in the stops map by account id; at is a time in the same units as the
	 * other stamps.
	 */
	public static final class Stop {
		public final AfkReason reason;
		/** Extra detail, may be null. */
		public final String message;
		public final long at;

		public Stop(AfkReason reason, String message, long at) {
			this.reason = reason;
			this.message = message;
			this.at = at;
		}
	}

	public static AfkRuntime read(File dir) {
		AfkRuntime runtime = new AfkRuntime();
		File file = new File(dir, FILE);
		// With no file, every number stays 0 and every collection stays empty.
		if (!file.isFile()) return runtime;
		try {
			JsonElement parsed = JsonParser.parseString(
					new String(AtomicFiles.read(file, MAX_BYTES), StandardCharsets.UTF_8));
			if (!parsed.isJsonObject()) return runtime;
			JsonObject root = parsed.getAsJsonObject();
			// number yields a long, so the cast to int truncates an out-of-range stored pid.
			runtime.pid = (int) AfkStore.number(root, "pid", 0);
			runtime.startedAt = AfkStore.number(root, "startedAt", 0);
			runtime.updatedAt = AfkStore.number(root, "updatedAt", 0);

			strings(root.get("running"), runtime.running);
			strings(root.get("runningNames"), runtime.runningNames);

			JsonElement stops = root.get("stops");
			if (stops != null && stops.isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : stops.getAsJsonObject().entrySet()) {
					// Stops whose value is not an object, or whose reason key AfkReason.ofKey does
					// not recognise, are skipped.
					if (!entry.getValue().isJsonObject()) continue;
					JsonObject stop = entry.getValue().getAsJsonObject();
					AfkReason reason = AfkReason.ofKey(AfkStore.string(stop, "reason"));
					if (reason == null) continue;
					String message = AfkStore.string(stop, "message");
					// string returns "" for an absent message, so it is turned back into null;
					// write then omits it again, and the null survives a round trip.
					runtime.stops.put(entry.getKey(), new Stop(reason, message.isEmpty() ? null : message,
							AfkStore.number(stop, "at", 0)));
				}
			}
		} catch (IOException | RuntimeException ignored) {
		}
		// Fields filled before an IOException or RuntimeException keep their values.
		return runtime;
	}

	public void write(File dir) throws IOException {
		JsonObject root = new JsonObject();
		// The version number is written, but read does not check it.
		root.addProperty("v", 1);
		root.addProperty("pid", pid);
		root.addProperty("startedAt", startedAt);
		root.addProperty("updatedAt", updatedAt);

		JsonArray runningIds = new JsonArray();
		for (String id : running) runningIds.add(id);
		root.add("running", runningIds);
		JsonArray runningNames = new JsonArray();
		for (String name : this.runningNames) runningNames.add(name);
		root.add("runningNames", runningNames);

		JsonObject stops = new JsonObject();
		for (Map.Entry<String, Stop> entry : this.stops.entrySet()) {
			JsonObject stop = new JsonObject();
			stop.addProperty("reason", entry.getValue().reason.key());
			if (entry.getValue().message != null) stop.addProperty("message", entry.getValue().message);
			stop.addProperty("at", entry.getValue().at);
			stops.add(entry.getKey(), stop);
		}
		root.add("stops", stops);
		AtomicFiles.write(new File(dir, FILE), root.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Callers cannot modify this view, but it still reflects later changes to running.
	 */
	public List<String> runningIds() {
		return Collections.unmodifiableList(running);
	}

	private static void strings(JsonElement element, List<String> out) {
		if (element == null || !element.isJsonArray()) return;
		for (JsonElement child : element.getAsJsonArray()) {
			// Non-string elements are dropped, so ["a", 1, null] yields only "a".
			if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString()) out.add(child.getAsString());
		}
	}

}
