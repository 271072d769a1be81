package gg.melnonix.mobile.afk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.link.AfkIpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message pump of the AFK service.
 *
 * <p>One Messenger, shared by every client. A client can disappear without warning,
 * so a dead client is dropped on the first failed reply rather than treated as an error.
 *
 * <p>It decodes a request, calls the engine behind the {@link Engine} port, and turns
 * the engine's callback into a reply.
 */
final class AfkHub extends Handler {
	/** The engine as this class needs it. */
	interface Engine {
		List<AfkStatus> statuses();
		List<String> runningIds();
		List<AfkLine> backlog(String id);

		void send(String id, String line, Done<AfkSendResult> done);

		void stop(String id);
		void stopAll(boolean intoBackground);
		void reconnect(String id);
	}

	/** A completion for a call that does not return at once. */
	interface Done<T> {
		void done(T result);
	}

	/** Client to whether it asked to receive live messages. */
	private final Map<Messenger, Boolean> clients = new LinkedHashMap<>();
	private final Engine engine;
	/**
	 * Every client sends to this one Messenger. Requests run on the main looper chosen in the
	 * constructor.
	 */
	final Messenger messenger = new Messenger(this);

	AfkHub(Engine engine) {
		super(Looper.getMainLooper());
		this.engine = engine;
	}

	@Override
	public void handleMessage(Message m) {
		// A null replyTo is allowed. Hello then does nothing, and a send still runs, but its
		// answer is dropped.
		Messenger from = m.replyTo;
		Bundle b = m.getData();

		switch (m.what) {
			case AfkIpc.HELLO:
				if (from == null) break;
				boolean watch = m.arg1 == 1;
				// A repeated hello only updates the watch flag. The client keeps its place in the
				// LinkedHashMap.
				clients.put(from, watch);
				// The whole state at once: rows, and for a watcher the backlog of each running account.
				reply(from, AfkIpc.STATUSES, 0, json(AfkIpc.statuses(engine.statuses())));
				// One BACKLOG message per running account, carrying that account id under "a" beside
				// the JSON.
				if (watch) for (String id : engine.runningIds()) {
					Bundle since = json(AfkIpc.lines(engine.backlog(id)));
					since.putString("a", id);
					reply(from, AfkIpc.BACKLOG, 0, since);
				}
				break;

			case AfkIpc.BYE:
				if (from != null) clients.remove(from);
				break;

			case AfkIpc.STOP_ALL:
				engine.stopAll(m.arg1 == 1);
				break;

			case AfkIpc.STOP:
				if (b == null || b.getString("a") == null) break;
				engine.stop(b.getString("a"));
				break;

			case AfkIpc.RECONNECT:
				if (b == null || b.getString("a") == null) break;
				engine.reconnect(b.getString("a"));
				break;

			case AfkIpc.SEND: {
				// The client's sequence number. It is echoed in arg1 of the SEND_RESULT answer so the
				// client can match it to its request.
				int seq = m.arg1;
				String account = b == null ? null : b.getString("a");
				String line = b == null ? null : b.getString("x");
				if (account == null || line == null) {
					// A missing account or text is answered at once, and the engine is never
					// called.
					answer(from, seq, AfkSendResult.EMPTY);
					break;
				}
				// The engine may answer later. If the client has died by then, reply() drops it.
				engine.send(account, line, result -> answer(from, seq, result));
				break;
			}

			default:
				super.handleMessage(m);
		}
	}

	private void answer(Messenger to, int seq, AfkSendResult result) {
		if (to == null) return;
		Bundle b = new Bundle();
		b.putString("x", result.key());
		reply(to, AfkIpc.SEND_RESULT, seq, b);
	}

	/** Push the whole roster to every client. */
	void statuses(List<AfkStatus> list) {
		broadcast(AfkIpc.STATUSES, json(AfkIpc.statuses(list)), false);
	}

	/** Push one status change to every client. */
	void status(AfkStatus status) {
		broadcast(AfkIpc.STATUS, json(AfkIpc.status(status).toString()), false);
	}

	void line(AfkLine line) {
		broadcast(AfkIpc.LINE, json(AfkIpc.line(line).toString()), true);
	}

	void alert(AfkAlert alert) {
		broadcast(AfkIpc.ALERT, json(AfkIpc.alert(alert).toString()), true);
	}

	/** True while some client asked for live messages. */
	boolean watched() {
		return clients.containsValue(Boolean.TRUE);
	}

	private void broadcast(int what, Bundle bundle, boolean watchers) {
		if (clients.isEmpty()) return;
		// Iterate over a copy, because reply() removes dead clients during the loop.
		for (Map.Entry<Messenger, Boolean> c : new ArrayList<>(clients.entrySet())) {
			// Lines and alerts go only to watchers. Status pushes go to every client.
			if (watchers && !c.getValue()) continue;
			reply(c.getKey(), what, 0, bundle);
		}
	}

	private void reply(Messenger to, int what, int arg1, Bundle bundle) {
		// arg1 carries the sequence number for SEND_RESULT and 0 otherwise.
		Message m = Message.obtain(null, what, arg1, 0);
		m.setData(bundle);
		try {
			to.send(m);
		} catch (RemoteException dead) {
			// A client that died without saying goodbye.
			clients.remove(to);
		}
	}

	/**
	 * Every JSON payload travels as text under key "j".
	 */
	private static Bundle json(String text) {
		Bundle b = new Bundle();
		b.putString("j", text);
		return b;
	}
}
