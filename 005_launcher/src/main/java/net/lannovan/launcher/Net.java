package net.lannovan.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP + download + SHA-1 — thin wrapper around {@link OkHttpClient}, including a <b>prefer-IPv4</b> client.
 */
public final class Net {

	private Net() {}

	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * The interceptor reads this on every request, so setUserAgent also affects clients that were
	 * already built.
	 */
	private static volatile String sUserAgent = "LannoVanLauncher-Android";
	private static OkHttpClient sClient;
	private static OkHttpClient sIpv4Client;

	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	public static synchronized OkHttpClient client() {
		if (sClient == null) {
			// The interceptor replaces any User-Agent header with the current sUserAgent.
			sClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
					.followRedirects(true).followSslRedirects(true).addInterceptor(chain ->
							chain.proceed(chain.request().newBuilder().header("User-Agent", sUserAgent).build())).build();
		}
		return sClient;
	}

	/**
	 * DNS resolver that returns only the IPv4 addresses of a host, or all addresses if it has none.
	 */
	private static final Dns IPV4_DNS = h -> {
		List<InetAddress> all = Dns.SYSTEM.lookup(h);
		List<InetAddress> v4 = new ArrayList<>();
		for (InetAddress address : all) if (address instanceof Inet4Address) v4.add(address);
		// Throws only when the lookup returned no addresses at all.
		if (v4.isEmpty() && all.isEmpty()) throw new UnknownHostException(h);
		return v4.isEmpty() ? all : v4;
	};

	public static synchronized OkHttpClient ipv4Client() {
		if (sIpv4Client == null) {
			// Built from client(), so it keeps the User-Agent interceptor and connect timeout, but
			// the read timeout is cut to 20 s.
			sIpv4Client = client().newBuilder().dns(IPV4_DNS).readTimeout(20, TimeUnit.SECONDS).build();
		}
		return sIpv4Client;
	}

	/**
	 * Low-level POST: returns {@code String[]{statusCode, bodyText}} without throwing on error status codes.
	 */
	public static String[] postJsonIpv4(String url, String jsonBody) throws IOException {
		Request request = new Request.Builder().url(url).post(RequestBody.create(jsonBody, JSON)).build();
		try (Response response = ipv4Client().newCall(request).execute()) {
			ResponseBody body = response.body();
			// The status code is returned as a string for the caller to parse; the response is
			// closed once the body has been read.
			return new String[]{String.valueOf(response.code()), body != null ? body.string() : ""};
		}
	}

	/**
	 * GET text; throws on an unsuccessful response.
	 */
	public static String getString(String url) throws IOException {
		return getString(url, false);
	}

	public static String getString(String url, boolean ipv4) throws IOException {
		Request request = new Request.Builder().url(url).get().build();
		try (Response response = (ipv4 ? ipv4Client() : client()).newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " จาก " + request.url().host());
			}
			ResponseBody body = response.body();
			return body != null ? body.string() : "";
		}
	}

	public interface ByteCounter {
		void add(long bytes);
	}

	/**
	 * Download to {@code dest} with SHA-1 check. It writes to {@code dest.part} first and renames once the checks pass, so a broken file never sits under the
	 * final filename.
	 *
	 * @param sha1      empty/null  → skip the check.
	 * @param sizeHint  expected size; <= 0 if unknown
	 * @param bytes     every read is added to the counter; may be null
	 * @param cancelled null  → never cancelled.
	 */
	public static void download(String url, File dest, String sha1, long sizeHint, ByteCounter bytes, AtomicBoolean cancelled) throws IOException {
		File dir = dest.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {  // re-check: the folder may have been created meanwhile
			throw new IOException("สร้างโฟลเดอร์ไม่ได้: " + dir);
		}

		File part = new File(dest.getPath() + ".part");
		Request request = new Request.Builder().url(url).get().build();
		MessageDigest digest = sha1Digest();
		long total = 0;
		try (Response response = client().newCall(request).execute()) {
			ResponseBody body = response.body();
			// Only exactly 200 is accepted; other 2xx codes such as 206 also fail.
			if (response.code() != 200 || body == null) {
				throw new IOException("ดาวน์โหลดไม่สำเร็จ (HTTP " + response.code() + "): " + dest.getName());
			}
			try (InputStream stream = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					// Cancellation is checked only after a read returns, so it takes effect with
					// the next chunk; the catch below deletes the .part file.
					if (cancelled != null && cancelled.get()) throw new CancelledException();
					out.write(buffer, 0, read);
					digest.update(buffer, 0, read);
					total += read;
					if (bytes != null) bytes.add(read);
				}
			}
		} catch (IOException | RuntimeException e) {
			// cleanup on Cancel/Failed state
			part.delete();
			// Rethrown unchanged, so callers can still tell a CancelledException from other
			// failures.
			throw e;
		}

		// The size is checked before the hash, so a truncated file fails with a size message.
		if (sizeHint > 0 && total != sizeHint) {
			// size mismatch — discard the partial file
			part.delete();
			throw new IOException("ขนาดไฟล์ไม่ตรง: " + dest.getName() + " (" + total + "/" + sizeHint + ")");
		}
		if (sha1 != null && !sha1.isEmpty()) {
			String actual = hex(digest.digest());
			// The comparison ignores case because hex() always produces lowercase.
			if (!actual.equalsIgnoreCase(sha1)) {
				part.delete();
				throw new IOException("ไฟล์เสียหาย (SHA-1 ไม่ตรง): " + dest.getName());
			}
		}

		// the file has already been downloaded successfully, we can safely delete an older dest file first, then rename part → the official filename
		dest.delete();
		if (!part.renameTo(dest)) throw new IOException("บันทึกไฟล์ไม่ได้: " + dest.getName());
	}

	/**
	 * SHA-1 digest for file integrity checks.
	 */
	public static MessageDigest sha1Digest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static String sha1File(File file) throws IOException {
		MessageDigest d = sha1Digest();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) d.update(buffer, 0, n);
		}
		return hex(d.digest());
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		// The mask keeps negative bytes from sign-extending, e.g. byte -1 becomes "ff".
		// Locale.ROOT keeps the digits ASCII.
		for (byte b : data) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * Thrown from {@link #download} when the download was cancelled via the {@code cancelled} flag.
	 */
	public static final class CancelledException extends IOException {
		public CancelledException() {
			super("ยกเลิกแล้ว");
		}
	}
}
