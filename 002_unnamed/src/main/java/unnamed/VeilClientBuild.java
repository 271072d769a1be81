/*
 * Loads a build-properties resource once, during class initialization, into a release number and a
 * version string that must pass a pattern check. It also lazily computes a hex message digest of
 * the archive or file this class was loaded from. Every literal resource name, key, pattern,
 * algorithm and message is produced at run time by unscramble. Any loading failure becomes
 * ExceptionInInitializerError, so no member is usable without a valid resource. sha256 caches its
 * first successful result under the class lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

/** Build identity and checksum of the client jar. */
public final class VeilClientBuild {
  /**
   * Assigned exactly once in the static block; a value below 1 aborts initialization.
   */
  public static final long RELEASE;
  public static final String VERSION;
  /**
   * Null until the first successful sha256 call, and read and written only inside that
   * synchronized method.
   */
  private static String sha256Cache;

  static {
    // getResourceAsStream reports a missing resource by returning null rather than throwing, hence
    // the explicit check below.
    try (InputStream in = VeilClientBuild.class.getResourceAsStream(unscramble(
        "",
        1_942_281_890 + 826_635_383,
        -1_205_969_545 + 1_205_969_640
    ))) {
      if (in == null)
        throw new IOException(unscramble(
            "",
            10_941_725 - 52_525_593,
            1_614_844_807 - 1_614_844_718
        ));
      Properties p = new Properties();
      p.load(in);
      // parseLong throws on an absent key (null) or on non-numeric text, and the catch below wraps
      // that like any other failure.
      RELEASE = Long.parseLong(p.getProperty(unscramble(
          "",
          0xca451a12 ^ 0xba852e0c,
          0xae6de60d ^ 0xae6de6ca
      )));
      // The two-argument getProperty returns the fallback when the key is absent, so VERSION is
      // never null at the pattern check.
      VERSION = p.getProperty(
          unscramble(
              "",
              -1_248_601_937 - 1_812_140_655,
              -1_051_707_600 + 1_051_707_849
          ),
          unscramble(
              "",
              1_247_151_090,
              15
          )
      );
      if (RELEASE < 1 || !VERSION.matches(unscramble(
          "",
          -1_975_599_842 - 1_776_279_173,
          728_893_728 - 728_893_521
      )))
        throw new IOException(unscramble(
            "",
            1_551_603_693 + 1_497_157_981,
            0x524b6310 ^ 0x524b630d
        ));
    } catch (Exception e) {
      // After this error the JVM marks the class as failed, and later uses throw
      // NoClassDefFoundError instead of retrying.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static synchronized String sha256() throws IOException {
    // A failed attempt leaves the cache null, so the next call tries again.
    if (sha256Cache != null) return sha256Cache;
    try {
      // Non-file locations make toURI or Paths.get throw; the outer catch rewraps that as
      // IOException.
      Path jar = Paths.get(VeilClientBuild.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI());
      // With NOFOLLOW_LINKS, a symbolic link is rejected even if its target is a file, and so is a
      // directory of unpacked classes.
      if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS))
        throw new IOException(unscramble(
            "",
            0x2170fd18 ^ 0xf21bfdb4,
            0x432e3891 ^ 0x432e382a
        ));
      MessageDigest digest = MessageDigest.getInstance(unscramble(
          "",
          0x6c65f093 ^ 0x305b7aad,
          0x9b44fa7d ^ 0x9b44fa2e
      ));
      byte[] block = new byte[0xe59fc2fa ^ 0xe59ec2fa];
      // Reads in fixed blocks so the archive is never held in memory whole; only the first length
      // bytes of each read reach the digest.
      try (InputStream jarIn = Files.newInputStream(jar)) {
        int length;
        while ((length = jarIn.read(block)) != -1) digest.update(block, 0, length);
      }
      StringBuilder hex = new StringBuilder();
      // Digest bytes are formatted one by one and appended in order, building the hex text.
      for (byte hashByte : digest.digest()) hex.append(String.format(
          unscramble(
              "",
              -387_726_942 - 1_971_902_349,
              0xaf75c12b ^ 0xaf75c162
          ),
          hashByte & -1_110_797_330 + 1_110_797_585
      ));
      return sha256Cache = hex.toString();
    } catch (Exception e) {
      // Every failure, including the IOExceptions thrown above, reaches callers as one IOException
      // with the cause attached.
      throw new IOException(unscramble("", -1_945_960_452 - 261_847_839, -58_710_634 + 58_710_635), e);
    }
  }

  /**
   * XORs each char with a key built from seed, step and the index. The trailing | 1 makes every
   * key odd, so every char changes. The output has the same length as data.
   */
  private static String unscramble(String data, int seed, int step) {
    char[] out = data.toCharArray();
    for (int i = 0; i < out.length; i++)
      out[i] ^= (seed ^ i * step + 90) & 0x3fff ^ seed >>> (i & 3) * 4 & 0xfff | 1;
    return new String(out);
  }
}
