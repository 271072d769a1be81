/*
 * Checks for and downloads a signed Android APK update. checkWith fetches a small manifest,
 * retrying transient failures, and select parses it through the constructor, which verifies an RSA
 * SHA-256 signature before reading any field. An update is returned only when its release is newer
 * and its code hash differs from the installed one, which installedCode reads. downloadWith then
 * streams the APK into a .part file, resumes with Range requests, checks Content-Range, size and
 * SHA-256, and renames the file into place. Both network paths go through a Transport, which
 * defaults to connect, and both stop when VeilActivity.cancelled is set.
 */
package ru.quaravel.client;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import ru.quaravel.installer.Payload;

/** Небольшой подписанный манифест обновления Android-APK */
public final class ApkUpdate {
  /**
   * Used unless the system property veil.apk.origin is set; see connect.
   */
  private static final String ORIGIN = "https://downloads.example";
  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int MANIFEST_READ_TIMEOUT_MS = 25_000;
  private static final int APK_READ_TIMEOUT_MS = 45_000;
  private static final int MANIFEST_ATTEMPTS = 3;
  private static final int DOWNLOAD_ATTEMPTS = 5;

  public final int release;
  public final String version;
  public final String hash;
  public final String codeHash;
  public final long size;

  /**
   * The trimmed manifest must be exactly three lines: the format tag, the Base64 properties block
   * and the Base64 signature over the decoded bytes of that block. Properties are parsed only
   * after verification succeeds.
   */
  private ApkUpdate(byte[] manifest, byte[] key) throws Exception {
    String[] lines = new String(manifest, "UTF-8").trim().split("\\r?\\n");
    if (lines.length != 3 || !lines[0].equals("THE-VEIL-APK-1"))
      throw new IOException("Некорректное обновление установщика.");
    byte[] signed = Base64.decode(lines[1], Base64.DEFAULT);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(key)));
    verifier.update(signed);
    if (!verifier.verify(Base64.decode(lines[2], Base64.DEFAULT)))
      throw new IOException("Подпись обновления не совпала.");
    Properties info = new Properties();
    info.load(new StringReader(new String(signed, "UTF-8")));
    // A missing or non-numeric release or size throws NumberFormatException rather than
    // IOException, so checkWith does not catch it and it escapes on the first attempt.
    release = Integer.parseInt(info.getProperty("release"));
    version = info.getProperty("version");
    hash = info.getProperty("sha256");
    size = Long.parseLong(info.getProperty("size"));
    codeHash = info.getProperty("code.sha256");
    // code.sha256 is optional, but when present it must be 64 lowercase hex characters.
    if (codeHash != null && !codeHash.matches("[a-f0-9]{64}"))
      throw new IOException("Некорректная версия компонентов приложения.");
    if (release < 1 || version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || hash == null || !hash.matches("[a-f0-9]{64}")
        || size < 10_000 || size > 250_000_000
        || !"/Minecraft-The-Veil-Android.apk".equals(info.getProperty("path")))
      throw new IOException("Некорректные параметры обновления.");
  }

  /**
   * Redirects are disabled, so a 3xx status becomes an error here. An offset above zero adds a
   * Range header, and only then is 206 accepted. Callers pass -1 for the manifest, so no Range is
   * sent.
   */
  private static HttpsURLConnection connect(String path, int readTimeout, long offset) throws Exception {
    HttpsURLConnection link = (HttpsURLConnection) new URL(System.getProperty("veil.apk.origin", ORIGIN) + path).openConnection();
    link.setConnectTimeout(CONNECT_TIMEOUT_MS);
    link.setReadTimeout(readTimeout);
    link.setInstanceFollowRedirects(false);
    link.setUseCaches(false);
    if (offset > 0) link.setRequestProperty("Range", "bytes=" + offset + "-");
    int status = link.getResponseCode();
    if (status == 200 || (offset > 0 && status == HttpURLConnection.HTTP_PARTIAL))
      return link;
    link.disconnect();
    // isRetryable parses the status back out of this message, so its wording must stay in sync
    // with that method.
    throw new IOException("Проверка обновлений временно недоступна (" + status + ").");
  }

  /**
   * Example: "...недоступна (503)." yields 503 and is retried, while 404 is not. Cancellation is
   * never retried. Any other IOException, including timeouts and signature or parameter errors
   * from the constructor, is retried.
   */
  private static boolean isRetryable(IOException e) {
    String message = e.getMessage();
    if (message != null && message.contains("Загрузка отменена")) return false;
    if (message != null && message.startsWith("Проверка обновлений временно недоступна ("
        ) && message.endsWith(").")) {
      int status;
      try {
        int start = message.lastIndexOf('(') + 1;
        // length() - 2 drops the trailing ")." so that only the digits remain.
        status = Integer.parseInt(message.substring(start, message.length() - 2));
      } catch (NumberFormatException ignored) {
        return false;
      }
      return status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status == 416 || status == 429
          || (status >= 500 && status <= 599);
    }
    return true;
  }

  /**
   * Example: "bytes 1000-49999/50000" with offset 1000 and total 50000 passes. So does a total of
   * "*". A start other than offset, an end at or past total, or an empty start (firstStop <= 6)
   * fails.
   */
  private static boolean isValidPartialRange(String header, long offset, long total) {
    if (header == null || !header.regionMatches(true, 0, "bytes ", 0, 6)) return false;
    int firstStop = header.indexOf('-', 6);
    int secondStop = header.indexOf('/', firstStop + 1);
    if (firstStop <= 6 || secondStop <= firstStop + 1) return false;
    try {
      long start = Long.parseLong(header.substring(6, firstStop).trim());
      long end = Long.parseLong(header.substring(firstStop + 1, secondStop).trim());
      String declaredTotal = header.substring(secondStop + 1).trim();
      return start == offset && end >= start && end < total
          && (declaredTotal.equals("*") || Long.parseLong(declaredTotal) == total);
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  private static void pauseRetry(int attempt) throws InterruptedIOException {
    // The delay grows quadratically: attempt 1 waits 500 ms, 2 waits 2000 ms, 3 waits 4500 ms, and
    // 4 or higher is capped at 5000 ms.
    long delay = Math.min(5_000L, 500L * attempt * attempt);
    try {
      Thread.sleep(delay);
    } catch (InterruptedException cancelled) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      InterruptedIOException interrupted = new InterruptedIOException("Загрузка прервана.");
      interrupted.initCause(cancelled);
      throw interrupted;
    }
  }

  /** Читает ответ ограниченным размером, не доверяя серверу выделять неограниченную память */
  public static byte[] read(InputStream in, int max) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) != -1; ) {
      // The size is checked before writing, so at most max bytes are ever buffered; a body of
      // exactly max bytes is accepted.
      if (result.size() + read > max)
        throw new IOException("Ответ сервера слишком большой.");
      result.write(buffer, 0, read);
    }
    return result.toByteArray();
  }

  public static ApkUpdate check(byte[] currentKey, int currentRelease) throws Exception {
    return check(currentKey, currentRelease, null);
  }

  public static ApkUpdate check(byte[] currentKey, int currentRelease, String currentCodeHash)
      throws Exception {
    return checkWith(currentKey, currentRelease, currentCodeHash, ApkUpdate::connect);
  }

  static ApkUpdate checkWith(byte[] currentKey, int currentRelease, String currentCodeHash,
      Transport transport) throws Exception {
    IOException lastError = null;
    // Each attempt opens a fresh connection, and finally disconnects it whether the attempt
    // succeeds or fails.
    for (int attempt = 1; attempt <= MANIFEST_ATTEMPTS; attempt++) {
      HttpURLConnection link = null;
      try {
        link = transport.open("/updates/android-installer.manifest", MANIFEST_READ_TIMEOUT_MS, -1);
        try (InputStream in = link.getInputStream()) {
          return select(read(in, 16_384), currentKey, currentRelease, currentCodeHash);
        }
      } catch (IOException retryable) {
        lastError = retryable;
      } finally {
        if (link != null) link.disconnect();
      }
      // On the last attempt, or for a non-retryable error, the error from that attempt is
      // rethrown.
      if (!isRetryable(lastError) || attempt == MANIFEST_ATTEMPTS) throw lastError;
      pauseRetry(attempt);
    }
    throw lastError == null ? new IOException("Проверка обновлений временно недоступна.") : lastError;
  }

  static ApkUpdate select(byte[] manifest, byte[] currentKey, int currentRelease,
      String currentCodeHash) throws Exception {
    ApkUpdate update = new ApkUpdate(manifest, currentKey);
    // null means no update: the release is not newer, or the line below finds the code hash
    // already installed.
    if (update.release <= currentRelease) return null;
    // A null currentCodeHash never matches, so only the release number decides.
    if (update.codeHash != null && update.codeHash.equals(currentCodeHash)) return null;
    return update;
  }

  /** Читает метаданные компонентов установленного APK; файл не больше 1024 байт */
  static String installedCode(InputStream in) throws IOException {
    // At most 1024 bytes are read. The format tag must match and sha256 must be 64 lowercase hex
    // characters.
    Properties info = new Properties();
    info.load(new StringReader(new String(read(in, 1024), "UTF-8")));
    String hash = info.getProperty("sha256");
    if (!"THE-VEIL-ANDROID-CODE-1".equals(info.getProperty("format"))
        || hash == null || !hash.matches("[a-f0-9]{64}"))
      throw new IOException("Не удалось проверить компоненты приложения.");
    return hash;
  }

  public File download(File directory, final Payload.Progress progress) throws Exception {
    return downloadWith(directory, progress, ApkUpdate::connect);
  }

  File downloadWith(File directory, final Payload.Progress progress, Transport transport)
      throws Exception {
    File result = new File(directory, "app-update.apk");
    File partial = new File(directory, "app-update.part");
    // Reuses an earlier finished download when its length and hash already match.
    if (result.isFile() && result.length() == size && Payload.hash(result).equals(hash))
      return result;

    IOException lastError = null;
    for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
      if (VeilActivity.cancelled)
        throw new IOException("Загрузка отменена.");
      // An existing .part file sets the resume offset. A full-size part is verified and promoted,
      // and an oversized or bad one is deleted so the download restarts from zero.
      long written = partial.isFile() ? partial.length() : 0;
      if (written == size) {
        if (Payload.hash(partial).equals(hash)) {
          replaceFile(partial, result);
          return result;
        }
        partial.delete();
        written = 0;
      } else if (written > size) {
        partial.delete();
        written = 0;
      }

      HttpURLConnection link = null;
      try {
        link = transport.open("/Minecraft-The-Veil-Android.apk", APK_READ_TIMEOUT_MS, written);
        boolean append = false;
        // Bytes are appended only for a 206 to a nonzero offset whose Content-Range starts exactly
        // at written. A 200 carries the whole body, so the part file is reset to zero.
        if (link.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && written > 0) {
          if (!isValidPartialRange(link.getHeaderField("Content-Range"), written, size)) {
            partial.delete();
            throw new IOException("Некорректный ответ докачки APK.");
          }
          append = true;
        } else if (written > 0) {
          partial.delete();
          written = 0;
        }
        try (InputStream in = link.getInputStream();
             OutputStream out = new FileOutputStream(partial, append)) {
          byte[] block = new byte[65536];
          int lastPercent = -1;
          for (int read; (read = in.read(block)) != -1; ) {
            if (VeilActivity.cancelled)
              throw new IOException("Загрузка отменена.");
            written += read;
            // Checked before writing, so the part file never grows past size.
            if (written > size)
              throw new IOException("Неожиданный размер APK.");
            out.write(block, 0, read);
            // Example: 2,500,000 of 10,000,000 bytes gives 25. Progress fires only when the
            // integer percent changes, and after a resume it starts from the resumed percent.
            int percent = (int) (written * 100 / size);
            if (percent != lastPercent) {
              progress.update("Обновление установщика · " + percent + "%", percent);
              lastPercent = percent;
            }
          }
        }
        // A short body is an EOFException, so it is retryable and keeps the part file for the next
        // resume.
        if (written != size)
          throw new EOFException("Загрузка APK прервана ("
              + written + "/" + size + ").");
        // On a hash mismatch the part file is deleted, so the next attempt downloads from zero.
        // The final attempt throws a message asking the user to retry.
        if (!Payload.hash(partial).equals(hash)) {
          partial.delete();
          if (attempt == DOWNLOAD_ATTEMPTS)
            throw new IOException("APK повреждён. Повтори загрузку.");
          lastError = new IOException("Контрольная сумма APK не совпала.");
        } else {
          replaceFile(partial, result);
          return result;
        }
      } catch (IOException retryable) {
        lastError = retryable;
        String message = retryable.getMessage();
        // A 416, an overrun or a bad Content-Range means the saved offset cannot be trusted, so
        // the part file is dropped before any retry.
        if (message != null
            && (message.contains("(416).")
                || message.contains("Неожиданный размер APK")
                || message.contains("Некорректный ответ докачки APK")))
          partial.delete();
        if (VeilActivity.cancelled || !isRetryable(retryable) || attempt == DOWNLOAD_ATTEMPTS)
          throw retryable;
      } finally {
        if (link != null) link.disconnect();
      }
      pauseRetry(attempt);
    }
    throw lastError == null ? new IOException("Не удалось загрузить обновление.") : lastError;
  }

  /**
   * Deletes the destination first, then renames the source. Either step failing throws, leaving
   * the source in place.
   */
  private static void replaceFile(File source, File destination) throws IOException {
    if (destination.exists() && !destination.delete())
      throw new IOException("Не удалось обновить кеш APK.");
    if (!source.renameTo(destination))
      throw new IOException("Не удалось сохранить обновление.");
  }

  /**
   * Same shape as connect. An offset of zero or less means no Range header is sent, so the whole
   * file is requested.
   */
  interface Transport {
    HttpURLConnection open(String path, int readTimeout, long offset) throws Exception;
  }
}
