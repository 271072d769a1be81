/*
 * Publishes a game's Discord rich presence over the local IPC channel of a running Discord desktop
 * client. Callers (playing, menu, stop) change a volatile Activity under this object's monitor and
 * call notifyAll. A daemon worker thread running run() is started on the first show; it reads that
 * field, opens a Transport through the Connector, sends the handshake and starts a reader thread
 * via Wire.listen. The reader sets ready on a READY event, or failed on an error or disconnect.
 * Once ready, the worker sends SET_ACTIVITY frames and pings every 15 seconds; on failure it drops
 * the connection and retries after retryMillis, and stop ends the worker for good.
 */
package veil.discord;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Асинхронный IPC-клиент Discord для показа статуса игры. */
public final class DiscordPresence implements Runnable {
	/** Открываемая Discord-кнопкой ссылка сервера. */
	public static final String WEBSITE = "https://mist-server.example/";
	/**
	 * The event is found anywhere in the payload text, with any whitespace around the colon,
	 * because the reader calls find rather than matches.
	 */
	private static final Pattern READY = Pattern.compile("\"evt\"\\s*:\\s*\"READY\"");
	private static final Pattern ERROR = Pattern.compile("\"evt\"\\s*:\\s*\"ERROR\"");

	private final String applicationId, image;
	private final Connector connector;
	private final long retryMillis, handshakeMillis;
	/**
	 * Null means no presence should be shown. The worker decides whether to resend by comparing
	 * object identity, so each change must be a new Activity instance.
	 */
	private volatile Activity activity;
	private volatile boolean stopped;
	private Thread worker;

	/** Создаёт клиент с обычными таймаутами десктопного Discord. */
	public DiscordPresence(String applicationId, String image, Connector connector) {
		this(applicationId, image, connector, 15_000L, 5_000L);
	}

	/** Создаёт клиент с явными таймаутами повторного подключения и handshake. */
	public DiscordPresence(String applicationId, String image, Connector connector, long retryMillis, long handshakeMillis) {
		// Requires 17 to 20 digits with no leading zero; a null ID fails here with
		// NullPointerException.
		if (!applicationId.matches("[1-9][0-9]{16,19}"))
			throw new IllegalArgumentException("Invalid Discord application ID");
		if (retryMillis <= 0 || handshakeMillis <= 0)
			throw new IllegalArgumentException("Invalid IPC timeout");
		this.applicationId = applicationId;
		// An empty image makes command leave out the assets block.
		this.image = image == null ? "" : image;
		this.connector = connector;
		this.retryMillis = retryMillis;
		this.handshakeMillis = handshakeMillis;
	}

	/** Показывает активность на сервере или сбрасывает текущую активность. */
	public synchronized void playing(boolean server) {
		// Clearing only signals the worker when something was shown; the worker then sends a null
		// activity and disconnects.
		if (server) show(true);
		else if (!stopped && activity != null) {
			activity = null;
			notifyAll();
		}
	}

	/** Показывает активность главного меню. */
	public synchronized void menu() { show(false); }

	private void show(boolean server) {
		// Repeating the same kind keeps the existing Activity, so the start time survives and
		// nothing is resent; switching from menu to server creates a new start time.
		if (stopped || activity != null && activity.server == server) return;
		activity = new Activity(System.currentTimeMillis() / 1000L, server);
		if (worker == null) {
			worker = new Thread(this, "The Veil Discord IPC");
			worker.setDaemon(true);
			worker.start();
		}
		// Wakes the worker from pause so the change is applied without waiting out the rest of its
		// 250 ms or 1 s sleep.
		notifyAll();
	}

	/** Сбрасывает активность и останавливает фоновый цикл без повторных попыток. */
	public synchronized void stop() {
		stopped = true;
		activity = null;
		notifyAll();
	}

	/**
	 * wait releases the monitor, so callers can still change state, and their notifyAll cuts the
	 * wait short; once stopped it does not wait at all.
	 */
	private synchronized void pause(long millis) throws InterruptedException {
		if (!stopped) wait(millis);
	}

	@Override public void run() {
		Wire wire = null;
		Activity sent = null;
		// All times are milliseconds from System.nanoTime, which is unaffected by wall-clock
		// changes.
		long retryAt = 0L, connectedAt = 0L, pingAt = 0L;
		try {
			while (!stopped) {
				Activity current = activity;
				if (current == null) {
					if (wire != null) {
						// A clear is sent only after the handshake and after something was shown;
						// a send failure is ignored because the connection is closed anyway.
						try { if (wire.ready && sent != null) wire.send(1, command(null)); }
						catch (IOException ignored) {}
						wire.close();
						wire = null;
						sent = null;
					}
					// Resetting the retry time lets the next activity connect at once.
					retryAt = 0L;
					pause(1_000L);
					continue;
				}
				long now = System.nanoTime() / 1_000_000L;
				try {
					if (wire == null && now >= retryAt) {
						wire = new Wire(connector.open());
						wire.send(0, "{\"v\":1,\"client_id\":" + quote(applicationId) + "}");
						// The handshake (opcode 0) is sent before the reader starts, and
						// connectedAt starts the handshake timeout.
						wire.listen();
						connectedAt = now;
						pingAt = now;
					}
					if (wire != null) {
						// Example: handshakeMillis 5000 and connectedAt 1000; if READY has not
						// arrived by 6000 this throws, and the next attempt waits until 6000 plus
						// retryMillis.
						if (wire.failed || !wire.ready && now - connectedAt >= handshakeMillis) throw new IOException("Discord IPC unavailable");
						// Re-read because a caller may have changed the activity while the
						// connection was opening.
						current = activity;
						if (wire.ready && current != null && sent != current) {
							wire.send(1, command(current));
							sent = current;
							pingAt = now;
						}
						// Opcode 3 is a ping; sending an activity also resets the ping timer.
						if (wire.ready && now - pingAt >= 15_000L) {
							wire.send(3, "{}");
							pingAt = now;
						}
					}
				} catch (IOException | RuntimeException | LinkageError e) {
					// Runtime and linkage errors are caught as well, so a failed reflective Unix
					// connect or pid parse leads to a retry instead of killing the worker.
					if (wire != null) wire.close();
					wire = null;
					sent = null;
					retryAt = now + retryMillis;
				}
				pause(250L);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that was cleared when wait threw.
			Thread.currentThread().interrupt();
		} finally {
			if (wire != null) wire.close();
		}
	}

	/** Соединение Discord IPC с байтовыми потоками. */
	public interface Transport extends Closeable { /** @return входной байтовый поток. */ InputStream input() throws IOException; /** @return выходной байтовый поток. */ OutputStream output() throws IOException; }
	/** Фабрика transport-ов. */
	public interface Connector { /** Открывает новое соединение. @return готовый transport. */ Transport open() throws IOException; }
	/**
	 * Start is in epoch seconds, as the timestamps field of the payload carries it.
	 */
	private static final class Activity {
		final long start;
		final boolean server;
		Activity(long start, boolean server) { this.start = start; this.server = server; }
	}

	/**
	 * A null value yields "activity":null, which clears the presence.
	 */
	private String command(Activity value) {
		String presence = "null";
		if (value != null) {
			presence = "{\"type\":0,\"details\":" + quote(value.server ? "На сервере вечного тумана" : "В главном меню")
				+ ",\"details_url\":" + quote(WEBSITE)
				+ ",\"buttons\":[{\"label\":" + quote("Сайт сервера") + ",\"url\":" + quote(WEBSITE) + "}]"
				+ ",\"timestamps\":{\"start\":" + value.start + "}";
			if (!image.isEmpty()) presence += ",\"assets\":{\"large_image\":" + quote(image) + ",\"large_text\":"
				+ quote(value.server ? "Сервер вечного тумана" : "The Veil") + ",\"large_url\":" + quote(WEBSITE) + "}";
			presence += "}";
		}
		// Each command gets a fresh random nonce.
		return "{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + pid() + ",\"activity\":" + presence + "},\"nonce\":" + quote(UUID.randomUUID().toString()) + "}";
	}

	/**
	 * Takes the text before '@' in the runtime name; if that is not numeric, the
	 * NumberFormatException is handled by run's retry path.
	 */
	private static int pid() { return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@", 2)[0]); }

	static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
			else out.append(c);
		}
		return out.append('"').toString();
	}

	/**
	 * ready and failed are volatile because the reader thread writes them and the worker reads
	 * them.
	 */
	private final class Wire {
		final Transport transport;
		final InputStream input;
		final OutputStream output;
		volatile boolean ready, failed;

		Wire(Transport transport) throws IOException {
			this.transport = transport;
			// If getting a stream fails, the transport is closed so the connection does not leak.
			try { this.input = transport.input(); this.output = transport.output(); }
			catch (IOException e) { transport.close(); throw e; }
		}

		synchronized void send(int operation, String payload) throws IOException { send(operation, payload.getBytes(StandardCharsets.UTF_8)); }

		/**
		 * Synchronized so that worker sends and reader pong replies never interleave bytes of two
		 * frames.
		 */
		synchronized void send(int operation, byte[] payload) throws IOException {
			// Frame layout: 4-byte opcode, 4-byte payload length, then the payload.
			byte[] frame = new byte[8 + payload.length];
			writeInt(frame, 0, operation);
			writeInt(frame, 4, payload.length);
			System.arraycopy(payload, 0, frame, 8, payload.length);
			output.write(frame);
			output.flush();
		}

		void listen() {
			Thread reader = new Thread(new Runnable() {
				@Override public void run() {
					try {
						while (!failed) {
							byte[] head = readFully(input, 8);
							int operation = readInt(head, 0), length = readInt(head, 4);
							// Discord IPC frames are bounded; reject corrupt headers before allocation.
							if (length < 0 || length > 65_536 || operation < 1 || operation > 4) throw new IOException("Invalid Discord IPC frame");
							byte[] payload = readFully(input, length);
							// Opcode 2 means Discord closed the connection.
							if (operation == 2) throw new EOFException("Discord closed IPC");
							// Answers a ping with a pong (opcode 4) that echoes the same payload.
							if (operation == 3) send(4, payload);
							if (operation == 1) {
								String message = new String(payload, StandardCharsets.UTF_8);
								if (ERROR.matcher(message).find()) throw new IOException("Discord rejected IPC request");
								if (READY.matcher(message).find()) ready = true;
							}
							// Wakes the worker so a new READY state is acted on without waiting.
							synchronized (DiscordPresence.this) { DiscordPresence.this.notifyAll(); }
						}
					} catch (IOException | RuntimeException e) {
						failed = true;
						synchronized (DiscordPresence.this) { DiscordPresence.this.notifyAll(); }
					}
				}
			}, "The Veil Discord reader");
			reader.setDaemon(true);
			reader.start();
		}

		void close() {
			// failed is set before closing so the reader loop ends instead of treating the closed
			// stream as a fresh error.
			failed = true;
			try { transport.close(); } catch (IOException ignored) {}
		}
	}

	private static byte[] readFully(InputStream input, int length) throws IOException {
		byte[] data = new byte[length];
		// Loops because a single read may return fewer bytes than asked for.
		for (int offset = 0; offset < length;) {
			int read = input.read(data, offset, length - offset);
			if (read < 0) throw new EOFException("Discord IPC disconnected");
			offset += read;
		}
		return data;
	}

	/**
	 * Little-endian: 0x01020304 is written as bytes 04 03 02 01.
	 */
	private static void writeInt(byte[] data, int offset, int value) { for (int i = 0; i < 4; i++) data[offset + i] = (byte)(value >>> i * 8); }
	private static int readInt(byte[] data, int offset) {
		int value = 0;
		// The & 0xff masking stops negative bytes from sign-extending into the higher bits.
		for (int i = 0; i < 4; i++) value |= (data[offset + i] & 0xff) << i * 8;
		return value;
	}

	/** Создаёт соединитель к Discord на Windows и Unix-подобных системах. */
	public static Connector desktopConnector() {
		return new Connector() {
			@Override public Transport open() throws IOException {
				boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
				LinkedHashSet<String> roots = new LinkedHashSet<String>();
				if (windows) roots.add("\\\\?\\pipe");
				else {
					// On Unix, runtime and temp directories are searched in this order; the
					// LinkedHashSet drops duplicate values but keeps the order, and /tmp comes
					// last.
					for (String name : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
						String value = System.getenv(name);
						if (value != null && !value.isEmpty()) roots.add(value);
					}
					roots.add("/tmp");
				}
				// Tries discord-ipc-0 through discord-ipc-9 under each root; any IOException moves
				// on to the next candidate.
				for (String root : roots) for (int i = 0; i < 10; i++) try {
					String path = root + (windows ? "\\" : "/") + "discord-ipc-" + i;
					if (windows) return pipe(path);
					// Missing socket files are skipped on Unix, while on Windows the pipe open
					// itself is the test.
					if (!new File(path).exists()) continue;
					return unix(path);
				} catch (IOException ignored) {}
				throw new IOException("Discord desktop is not running");
			}
		};
	}

	/** Подключается к Windows named pipe через java.io. */
	@SuppressWarnings("resource")
	public static Transport pipe(String path) throws IOException {
		final RandomAccessFile pipe = new RandomAccessFile(path, "rw");
		@SuppressWarnings("resource")
		final FileInputStream source = new FileInputStream(pipe.getFD());
		return new Transport() {
			private volatile boolean closed;
			@Override public InputStream input() { return new InputStream() {
				@Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff; }
				@Override public int read(byte[] buffer, int offset, int length) throws IOException {
					if (length == 0) return 0;
					// Polls every 20 ms instead of blocking in read, so close can end the reader:
					// once closed it returns -1, and readFully turns that into EOF.
					while (!closed) {
						int available = source.available();
						if (available > 0) return pipe.read(buffer, offset, Math.min(length, available));
						// Interruption becomes InterruptedIOException, an IOException, so the
						// reader marks the wire as failed.
						try { Thread.sleep(20L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Discord reader stopped"); }
					}
					return -1;
				}
			}; }
			@Override public OutputStream output() { return new OutputStream() {
				@Override public void write(int value) throws IOException { pipe.write(value); }
				@Override public void write(byte[] data, int offset, int length) throws IOException { pipe.write(data, offset, length); }
			}; }
			@Override public void close() throws IOException { closed = true; pipe.close(); }
		};
	}

	/** Подключается к Unix-сокету Discord через junixsocket, если он доступен. */
	public static Transport unix(String path) throws IOException {
		Socket open = null;
		try {
			// junixsocket is loaded by reflection; if it is absent, the error is reported as an
			// IOException.
			Class<?> socketType = Class.forName("org.newsclub.net.unix.AFUNIXSocket");
			Class<?> addressType = Class.forName("org.newsclub.net.unix.AFUNIXSocketAddress");
			open = (Socket)socketType.getMethod("newInstance").invoke(null);
			// The connect attempt times out after 250 ms.
			open.connect((SocketAddress)addressType.getMethod("of", File.class).invoke(null, new File(path)), 250);
			final Socket socket = open;
			return new Transport() {
				@Override public InputStream input() throws IOException { return socket.getInputStream(); }
				@Override public OutputStream output() throws IOException { return socket.getOutputStream(); }
				@Override public void close() throws IOException { socket.close(); }
			};
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// A socket created before the failure is closed before the error is rethrown.
			if (open != null) open.close();
			throw new IOException("Discord Unix IPC unavailable", e);
		} catch (IOException e) {
			if (open != null) open.close();
			throw e;
		}
	}
}
