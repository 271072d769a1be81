/*
 * Checks that the running client was started from an expected layout of jar and library files, and
 * derives from them a digest called the seal. Each entry point runs the same chain:
 * resolveGuardRoot finds the directory holding the guard jar, checkSystemProperties inspects
 * properties and JVM arguments, a desktop or mobile class-path check compares the class loader's
 * URLs with the expected layout, checkDirectoryTree scans a subdirectory, and computeSealDigest
 * hashes files and class entries. Every failure sets the shared tampered flag and marks
 * VeilSecurityPulse faulted, after which seal requests and challenge answers refuse to run. The
 * last clean seal and its sorted entry list are cached so that server challenges can select
 * entries by index.
 */
package veil.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// All startup verification is fail-closed.
public final class VeilRuntimeGuard {
    /**
     * Parallel by index to expectedFileHashes: checkRuntimeFiles pairs element i of each array,
     * computeSeal resolves each name under a subdirectory of the root, and verifyDesktopClassPath
     * derives expected class-path entries from these names. Both arrays must keep the same length
     * and order, or a file is checked against another file's hash.
     */
    private static final String[] sealedFileNames = new String[] {
            decodeString("", 0xF10D4A95 ^ 0x345024A4, -1618027756 + 1618027847),
            decodeString("", 0x47488324 ^ 0x2E201126, -1860833083 + 1860833304),
            decodeString("", 1582334077 - 1590530937, 0xE9614FC6 ^ 0xE9614FF5),
            decodeString("", -10403405 - 1452222049, 1723183708 - 1723183501)
    };

    /**
     * Compared with String.equals against hashFile output, so each value must use exactly the hex
     * form that bytesToHex produces, including letter case.
     */
    private static final String[] expectedFileHashes = new String[] {
            decodeString("", 180233797 - 1873680122, 0x720FFE8A ^ 0x720FFEFB),
            decodeString("", 0x8318026C ^ 0xA878440, 0xAD62D8CC ^ 0xAD62D81D),
            decodeString("", -186985507 - 127807786, 0x3B791BE7 ^ 0x3B791B7E),
            decodeString("", 0xA85BFB9E ^ 0x13F9DE24, 595735875 - 595735760)
    };

    /**
     * Parallel by index to jarExpectedHashes; checkClasspathEntries turns the two arrays into a
     * name-to-hash map, so a name listed twice keeps only its last hash.
     */
    private static final String[] jarFileNames = new String[] {
            decodeString("", -1398047740 + 1971273977, 184822142 - 184821967),
            decodeString("", 2059502067 - 95069021, 989439813 - 989439752),
            decodeString("", -525596942 + 891727064, 0xCD521E91 ^ 0xCD521E9A)
    };

    private static final String[] jarExpectedHashes = new String[] {
            decodeString("", 1162915260 - 1767140737, 0x9DE6E0D8 ^ 0x9DE6E075),
            decodeString("", 743353671 + 987012447, 0x4A86EAD5 ^ 0x4A86EAFA),
            decodeString("", 570474114 + 836002857, 0x9E9EB2F1 ^ 0x9E9EB2E6)
    };

    /**
     * Jar entry names whose defining class loader and code-source jar verifyClassOrigin checks on
     * every seal computation that has a class loader. A name not ending in the class suffix is
     * skipped there without error.
     */
    private static final String[] guardedClassNames = new String[] {
            decodeString("", 0x9F413F7A ^ 0x49D204E, 0x9DA49462 ^ 0x9DA49417),
            decodeString("", 1833070111 - 1433044309, -204358553 + 204358610),
            decodeString("", 0x5201CA77 ^ 0x69CF099E, 0x5416247C ^ 0x54162445),
            decodeString("", 0x7D832377 ^ 0x27545950, 1771768304 - 1771768241),
            decodeString("", 0xE4BB501B ^ 0xC8CACD24, 1159189794 - 1159189729),
            decodeString("", 0x7960D1BF ^ 0x9178AE39, 1085273256 - 1085273059),
            decodeString("", 1424572987 - 1478488938, 0xAF0559B6 ^ 0xAF055989),
            decodeString("", 1693871696 - 2067981091, -488957644 + 488957879),
            decodeString("", 0x372CDD84 ^ 0x6B9C31B3, 0x1A03F192 ^ 0x1A03F1A3),
            decodeString("", -471484481 + 1926748820, 0xFA2C5245 ^ 0xFA2C526E),
            decodeString("", -556470835 - 254415524, 0xD295F846 ^ 0xD295F869),
            decodeString("", 0x6A1BF1DD ^ 0x72B3B7F9, 0xB9FA9A93 ^ 0xB9FA9AD6),
            decodeString("", 0x36CB0004 ^ 0x2A9F68F6, -1603819859 + 1603820006),
            decodeString("", 0x5C12F6BB ^ 0xA35502BC, 0xD5250D19 ^ 0xD5250DAE),
            decodeString("", -190202019 + 1537411004, -1325851169 + 1325851364),
            decodeString("", 1612924586 - 1953509637, 0x0D5B750E ^ 0x0D5B755D),
            decodeString("", 0x5C410547 ^ 0xAD379E2E, 0xF168F736 ^ 0xF168F7D3),
            decodeString("", 0xE87A183C ^ 0x5A5FF8D4, 0x65AADDEC ^ 0x65AADDEB),
            decodeString("", 742254964 + 377464437, 0xB002D449 ^ 0xB002D4C4)
    };

    /**
     * Lookup table for bytesToHex, indexed by a nibble value from 0 to 15, so it needs at least 16
     * characters. Its letter case fixes the case of every hex digest this class compares.
     */
    private static final char[] hexDigits = decodeString(
            "",
            2078922744 - 323732027,
            0x66B36840 ^ 0x66B368B9
    ).toCharArray();

    /**
     * Sticky fault flag: every failure path sets it and nothing in this class clears it.
     * sealForTransport, answerChallenge, the watchdog and computeSeal all read it before doing
     * work.
     */
    private static volatile boolean tampered;
    /**
     * Written only inside the synchronized startWatchdog, so at most one watchdog thread is ever
     * created per class load.
     */
    private static volatile boolean watchdogStarted;
    /**
     * Copy of the last seal computed with a class loader and cacheSeal set; answerChallenge reuses
     * it instead of rehashing every entry for each challenge.
     */
    private static volatile byte[] cachedSeal;
    /**
     * Sorted entry names from the same computation as cachedSeal; challenge indices are positions
     * in this array.
     */
    private static volatile String[] cachedEntryNames;
    private static volatile Path cachedSealRoot;
    /**
     * Mode of the cached seal; answerChallenge recomputes when the current mode differs from it.
     */
    private static volatile boolean cachedMobileMode;
    /**
     * Created lazily by getChallengeExecutor; volatile so a reader outside the synchronized method
     * sees a fully built executor.
     */
    private static volatile java.util.concurrent.ThreadPoolExecutor challengeExecutor;

    private VeilRuntimeGuard() {
    }

    /**
     * Desktop startup check: runs the property, class-path, file-hash and directory checks against
     * the given root, then a VeilSecurityPulse digest of the game and libs jars. It produces no
     * seal and leaves the cache untouched; verifyDesktopRuntime adds the seal step.
     */
    public static void verifyDesktopStartup(File expectedGuardRoot) throws IOException {
        try {
            // Desktop startup refuses when the boolean system property read here is true; the
            // mobile entry points require a boolean property to be true instead.
            if (Boolean.getBoolean(decodeString("", 0xFD412657 ^ 0xF3FAFAFD, -1311712241 + 1311712390))) {
                failVerification(decodeString("", 1279478522 + 1134521949, 202058017 - 202057930));
            }
            // Passing a non-null expected root makes resolveGuardRoot also compare the real path
            // of the guard jar's directory with it.
            Path root = resolveGuardRoot(expectedGuardRoot, false);
            checkSystemProperties(false);
            verifyDesktopClassPath(root, VeilRuntimeGuard.class.getClassLoader());
            // Only the desktop paths call checkRuntimeFiles; the mobile paths hash one file under
            // the root instead.
            checkRuntimeFiles(root);
            // Recursion depth starts at 0; checkDirectoryTree fails once depth exceeds 8.
            checkDirectoryTree(new File(root.toFile(), decodeString("", 0xC24BD733 ^ 0x184D1698, 1929163618 - 1929163557)), 0);
            // The returned digest is discarded here; the call runs only for its effect, and any
            // exception it throws lands in the catch blocks below.
            VeilSecurityPulse.pulseDigest(
                    root.resolve(decodeString("", 0xBE3AF446 ^ 0xC611FB3C, 0xF6CBDAD0 ^ 0xF6CBDA7B)).toRealPath(),
                    root.resolve(decodeString("", 0x55E1F5C6 ^ 0x917BCC4E, 0x8FE9F7C8 ^ 0x8FE9F709)).toRealPath(),
                    null,
                    VeilRuntimeGuard.class.getClassLoader(),
                    false
            );
        } catch (IOException e) {
            // IOExceptions are rethrown as they are after recording the fault; every other
            // Throwable, including Errors and RuntimeExceptions, is wrapped below, so callers only
            // ever see IOException.
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw e;
        } catch (Throwable t) {
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw new IOException(decodeString("", 0xB21943B7 ^ 0xB63EAC15, 0x5D69B5AB ^ 0x5D69B576), t);
        }
    }

    /**
     * Runs the startup checks, then computes the full desktop seal, which also fills the seal
     * cache when the state is still clean.
     */
    public static void verifyDesktopRuntime(File expectedGuardRoot) throws IOException {
        verifyDesktopStartup(expectedGuardRoot);
        byte[] seal = computeDesktopSeal(expectedGuardRoot);
        // The seal must be exactly 32 bytes long (1360054163 - 1360054131), and the flags are read
        // again because computing the seal may itself have faulted the guard.
        if (seal.length != 1360054163 - 1360054131 || tampered || VeilSecurityPulse.isFaulted()) {
            tampered = true;
            throw new IOException(decodeString("", 128270491 - 1732063212, 0x37F53FE6 ^ 0x37F53F5B));
        }
    }

    /**
     * Mobile counterpart of verifyDesktopStartup followed by a seal computation. The extra jar is
     * located first because the class-path check and the seal both need it; if none is found,
     * verifyMobileClassPath fails.
     */
    public static void verifyMobileRuntime(File expectedGuardRoot) throws IOException {
        try {
            if (!Boolean.getBoolean(decodeString("", 0x29778714 ^ 0xABE7FEC, 447180433 - 447180390))) {
                failVerification(decodeString("", 1463199110 + 1184060471, -633577367 + 633577472));
            }
            Path root = resolveGuardRoot(expectedGuardRoot, true);
            checkSystemProperties(true);
            // May return null when no extra jar is configured or present; verifyMobileClassPath
            // rejects that on the next line.
            Path extraJar = findMobileExtraJar(VeilRuntimeGuard.class.getClassLoader(), root);
            verifyMobileClassPath(root, extraJar, VeilRuntimeGuard.class.getClassLoader());
            // Mobile mode checks one fixed file under the root against a stored hash instead of
            // the sealed library files.
            verifyFileHash(root.resolve(decodeString("", 0x41BCBAC1 ^ 0x52A05A65, -1235605012 + 1235605137)),
                    decodeString("", -689197742 - 1905725334, 248255997 - 248255962),
                    decodeString("", 0xCCADCC79 ^ 0xEB5FB7BB, 0x1E54FA63 ^ 0x1E54FAEE));
            // Same depth-0 scan as on desktop, of a subdirectory named by its own constant.
            checkDirectoryTree(new File(root.toFile(), decodeString("", -2089713122 - 857419970, 0x34F2B12D ^ 0x34F2B122)), 0);
            // The seal length must be 32 bytes (1121776481 - 1121776449); the flags are read again
            // after hashing for the same reason as on desktop.
            if (computeSeal(root, extraJar, true).length != 1121776481 - 1121776449 || tampered
                    || VeilSecurityPulse.isFaulted()) {
                failVerification(decodeString("", 1318076959 - 1084197360, 379947018 - 379946949));
            }
        } catch (IOException e) {
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw e;
        } catch (Throwable t) {
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw new IOException(decodeString("", -1575656533 - 142681488, 0x846B1B66 ^ 0x846B1B89), t);
        }
    }

    /**
     * Returns the seal to send to the server after rerunning every check for the chosen mode, with
     * no expected root, so any location of the guard jar is accepted as long as the other checks
     * pass. The returned array is freshly computed each call and is never cachedSeal itself.
     */
    public static byte[] sealForTransport(boolean mobileMode) throws IOException {
        try {
            // Checked first so that a guard faulted earlier never produces a seal, not even a
            // bit-flipped one.
            if (tampered || VeilSecurityPulse.isFaulted()) {
                failVerification(decodeString("", 0xC532178F ^ 0x519CC024, 0x8FB8679F ^ 0x8FB86756));
            }
            if (mobileMode) {
                if (!Boolean.getBoolean(decodeString("", -1332760105 - 438458164, 0x796C2302 ^ 0x796C237D))) {
                    failVerification(decodeString("", -386140905 + 1371919106, -1546538445 + 1546538470));
                }
                // A null expected root skips the root-equality check inside resolveGuardRoot.
                Path root = resolveGuardRoot(null, true);
                checkSystemProperties(true);
                Path extraJar = findMobileExtraJar(VeilRuntimeGuard.class.getClassLoader(), root);
                verifyMobileClassPath(root, extraJar, VeilRuntimeGuard.class.getClassLoader());
                verifyFileHash(root.resolve(decodeString("", 0x4F3C3D53 ^ 0x72DCA6C9, -1040353023 + 1040353208)), decodeString("", 926809142 - 337973153, 0x4580DEDE ^ 0x4580DE17), decodeString("", 0xEC1DBDE7 ^ 0x2759916E, 0x85DF80E7 ^ 0x85DF809E));
                checkDirectoryTree(new File(root.toFile(), decodeString("", -507677108 - 1324182448, 2105367206 - 2105366963)), 0);
                // Mobile transport seals end here; checkRuntimeFiles and the desktop class-path
                // check are not run.
                return computeSeal(root, extraJar, true);
            }
            if (Boolean.getBoolean(decodeString("", 0x410C5B46 ^ 0x7EE4C230, 247592922 - 247592859))) {
                failVerification(decodeString("", 0xC76C2BDB ^ 0xAEF186BF, 0xBD6DEEE7 ^ 0xBD6DEE7A));
            }
            Path root = resolveGuardRoot(null, false);
            checkSystemProperties(false);
            verifyDesktopClassPath(root, VeilRuntimeGuard.class.getClassLoader());
            checkRuntimeFiles(root);
            checkDirectoryTree(new File(root.toFile(), decodeString("", 0x35BE8547 ^ 0xF5E0FD7E, 1682548423 - 1682548284)), 0);
            // Desktop seal; computeSeal passes cacheSeal true here only if nothing has faulted,
            // and then also refreshes the cache.
            return computeSeal(root, null, false);
        } catch (IOException e) {
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw e;
        } catch (Throwable t) {
            tampered = true;
            VeilSecurityPulse.markFaulted();
            throw new IOException(decodeString("", -1193304480 - 838312193, 0xFF921487 ^ 0xFF9214E2), t);
        }
    }

    /**
     * Returns false only when the message is null or lacks the challenge prefix, meaning it is not
     * a challenge; every other case returns true, meaning the message is consumed, even when it is
     * malformed or ignored. Valid challenges are answered on the executor thread, so the caller is
     * never blocked by hashing or reflection.
     */
    public static boolean receiveGameChallenge(Object loginConnection, String message) {
        if (message == null) {
            return false;
        }
        String prefix = decodeString("", 0x6C1C60E1 ^ 0x514AE797, 0x86746B0F ^ 0x86746BA0);
        if (!message.startsWith(prefix)) {
            return false;
        }
        // A prefixed message without a connection is swallowed with no reply.
        if (loginConnection == null) {
            return true;
        }
        String expectedClassName = decodeString("", 0x9557C33D ^ 0xBE0A8F09, 0xA3453F95 ^ 0xA3453F7A);
        // Exact runtime class-name match, so a subclass or proxy of the expected connection class
        // is ignored.
        if (!expectedClassName.equals(loginConnection.getClass().getName())) {
            return true;
        }
        // Limit -1 keeps trailing empty fields, so a message ending in the separator still counts
        // its empty last field. Exactly five fields are required: field 0 is not used, field 1 is
        // the nonce and fields 2 to 4 are entry indices.
        String[] parts = message.split(decodeString("", 0x55411BF4 ^ 0xC75F1674, 0x9D226F0A ^ 0x9D226F43), -1);
        if (parts.length != 5) {
            return true;
        }
        final String nonceHex = parts[1];
        final String nonceHexRegex = decodeString("", 2133316074 - 2033919849, 0xE0FBF873 ^ 0xE0FBF846);
        // hexToBytes later parses the nonce two characters at a time in radix 16 and drops an odd
        // final character; a pair that does not parse would throw inside answerChallenge and fault
        // the guard.
        if (!nonceHex.matches(nonceHexRegex)) {
            return true;
        }
        final int idxA;
        final int idxB;
        final int idxC;
        try {
            // Negative or very large values parse fine here; answerChallenge checks them against
            // the entry count.
            idxA = Integer.parseInt(parts[2]);
            idxB = Integer.parseInt(parts[3]);
            idxC = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            return true;
        }

        // Captured values are final locals, which the anonymous Runnable requires.
        getChallengeExecutor().execute(new Runnable() {
            @Override
            public void run() {
                answerChallenge(loginConnection, nonceHex, idxA, idxB, idxC);
            }
        });
        return true;
    }

    /**
     * Synchronized lazy creation, so concurrent first challenges build only one executor.
     */
    private static synchronized java.util.concurrent.ThreadPoolExecutor getChallengeExecutor() {
        if (challengeExecutor == null) {
            // One core and one maximum thread, a 60-second keep-alive (-4995703179004062032 +
            // 4995703179004062092) and a queue of four. With one task running and four queued, a
            // sixth challenge makes DiscardOldestPolicy drop the oldest queued one, which then
            // gets no answer.
            challengeExecutor = new java.util.concurrent.ThreadPoolExecutor(
                    1, 1, -4995703179004062032L + 4995703179004062092L, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<Runnable>(4),
                    new java.util.concurrent.ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, decodeString("", 0x57E2D586 ^ 0x37985DAC, -984940645 + 984940737));
                            // Daemon so that a pending challenge never keeps the JVM alive;
                            // minimum priority so hashing yields to the game threads.
                            t.setDaemon(true);
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
                        }
                    },
                    new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy()
            );
            // Lets even the single core thread exit after 60 idle seconds; the executor starts a
            // new one for the next task.
            challengeExecutor.allowCoreThreadTimeOut(true);
        }
        return challengeExecutor;
    }

    /**
     * Answers one challenge: reruns the checks for the mode named by a system property, makes sure
     * a cached seal and entry list exist, hashes the three chosen entries into a layer mask, asks
     * VeilChallenge for a proof and sends it back through the connection by reflection. Any
     * failure faults the guard and then asks the connection to close.
     */
    private static void answerChallenge(Object loginConnection, String nonceHex, int idxA, int idxB, int idxC) {
        try {
            // A false health result from VeilSecurityPulse counts as a failure like the flags and
            // goes through the same fault path.
            if (tampered || VeilSecurityPulse.isFaulted()
                    || !VeilSecurityPulse.checkConnectionHealth(loginConnection)) {
                throw new IOException(decodeString("", -1973990758 - 955724212, 0x2C2DB1A6 ^ 0x2C2DB113));
            }
            boolean mobileMode = Boolean.getBoolean(decodeString("", 0x5F7D1E7D ^ 0xA5298CEE, 0xCBA5C334 ^ 0xCBA5C35B));
            Path root = resolveGuardRoot(null, mobileMode);
            checkSystemProperties(mobileMode);
            Path extraJar = mobileMode ? findMobileExtraJar(VeilRuntimeGuard.class.getClassLoader(), root) : null;
            if (mobileMode) {
                verifyMobileClassPath(root, extraJar, VeilRuntimeGuard.class.getClassLoader());
            } else {
                verifyDesktopClassPath(root, VeilRuntimeGuard.class.getClassLoader());
            }
            checkDirectoryTree(new File(root.toFile(), decodeString("", 0x7F2693DD ^ 0x101BDA79, 0xFEF9A12F ^ 0xFEF9A198)), 0);

            // Each volatile field is read once into a local, so the checks below and the hashing
            // use the same seal and list even if another thread refreshes the cache in between.
            byte[] seal = cachedSeal;
            String[] entryNames = cachedEntryNames;
            // Recomputes when nothing is cached or the cache belongs to the other mode.
            // computeSeal returns the seal but only updates cachedEntryNames when it caches, so
            // the list is read again afterwards.
            if (seal == null || entryNames == null || cachedMobileMode != mobileMode) {
                seal = computeSeal(root, extraJar, mobileMode);
                entryNames = cachedEntryNames;
            }
            // If the recomputation did not cache, for example because the guard had faulted, the
            // list may still be null and the challenge is refused.
            if (seal == null || entryNames == null || tampered || VeilSecurityPulse.isFaulted()) {
                throw new IOException(decodeString("", 0x23586FA3 ^ 0x8D5B198E, 0xAD81B2B6 ^ 0xAD81B233));
            }
            int n = entryNames.length;
            // Each index must address the sorted entry list: with 100 entries, 0 to 99 pass and
            // 100 or -1 fails. Entries found only in the mobile jar are not in this list and can
            // never be chosen.
            if (idxA < 0 || idxA >= n || idxB < 0 || idxB >= n || idxC < 0 || idxC >= n) {
                throw new IOException(decodeString("", 0x4CE01CEF ^ 0xFF2DB524, 0xFE4C45CB ^ 0xFE4C457E));
            }

            Path gameJarPath = root.resolve(
                    decodeString("", 0xC8CD6F75 ^ 0xE537FD1B, 1565112662 - 1565112443)).toRealPath();
            Path libsPath = root.resolve(
                    decodeString("", 0xF97BB20D ^ 0x5B5D9FD6, 0xCA194E24 ^ 0xCA194EBF)).toRealPath();
            ClassLoader loader = VeilRuntimeGuard.class.getClassLoader();
            // sealMd accumulates the three entry hashes; entryMd is reset before each entry, so
            // every entry is hashed on its own.
            java.security.MessageDigest sealMd = java.security.MessageDigest.getInstance(
                    decodeString("", 0x291CA7A3 ^ 0x1C651791, 1148825294 - 1148825115));
            java.security.MessageDigest entryMd = java.security.MessageDigest.getInstance(
                    decodeString("", -1107643448 + 975919453, 2034597769 - 2034597712));
            int[] indices = new int[]{idxA, idxB, idxC};
            // The mobile resource is null without an extra jar; try-with-resources skips closing a
            // null resource.
            try (ZipFile gameZip = new ZipFile(gameJarPath.toFile());
                 ZipFile libsZip = new ZipFile(libsPath.toFile());
                 ZipFile mobileZip = extraJar != null ? new ZipFile(extraJar.toFile()) : null) {
                // Order matters: the mask is the digest of hash(A), hash(B) and hash(C)
                // concatenated in that order, so swapping two indices changes the answer.
                for (int k = 0; k < indices.length; k++) {
                    // loadVerifiedEntry also checks that the class loader serves this entry from
                    // the same jar with identical bytes, so the hashed bytes are the ones actually
                    // loaded.
                    byte[] content = loadVerifiedEntry(entryNames[indices[k]], gameZip, gameJarPath,
                            libsZip, libsPath, mobileZip, extraJar, loader, mobileMode);
                    entryMd.reset();
                    byte[] entryHash = entryMd.digest(content);
                    sealMd.update(entryHash);
                }
            }
            byte[] layerMask = sealMd.digest();

            // Combines the nonce bytes, the three indices, the layer mask and the cached seal into
            // the response bytes.
            byte[] response = VeilChallenge.proveInGame(
                    hexToBytes(nonceHex), idxA, idxB, idxC, layerMask, seal);
            Class<?> connectionClass = loginConnection.getClass();
            ClassLoader connLoader = connectionClass.getClassLoader();
            // Both classes are resolved through the connection's own loader without running static
            // initializers, because they have to be the exact types the connection's send method
            // accepts.
            Class<?> packetClass = Class.forName(
                    decodeString("", 0xF0177596 ^ 0x926A2308, 0x78B17E52 ^ 0x78B17E93), false, connLoader);
            Class<?> channelClass = Class.forName(
                    decodeString("", 149785249 + 1703264871, 0xE36738EC ^ 0xE3673873), false, connLoader);
            // The packet is built from one String: a fixed prefix, the nonce as received, a
            // separator and the response in hex.
            Object packet = packetClass
                    .getConstructor(String.class)
                    .newInstance(decodeString("", -1714142931 - 1350689971, 0x8B42F1AE ^ 0x8B42F141)
                            + nonceHex
                            + decodeString("", 0xD20D87E3 ^ 0xEC1FA08E, -265534183 + 265534276)
                            + bytesToHex(response));
            // Looks up a public method by name that takes the channel type and invokes it with the
            // packet.
            connectionClass.getMethod(
                    decodeString("", -2017085769 + 2118763543, 0x067C51A0 ^ 0x067C51A9), channelClass).invoke(loginConnection, packet);
        } catch (Throwable t) {
            // Any failure, including an out-of-range index, an unparsable nonce or a reflection
            // error, faults the guard for the rest of the run and logs only the exception message.
            tampered = true;
            VeilSecurityPulse.markFaulted();
            System.err.println(decodeString("", 0xF183AFC1 ^ 0xB147C740, 0xA1C7D837 ^ 0xA1C7D800) + t.getMessage());
            // Calls a no-argument method on the connection, found by name, to end the session; any
            // error from that attempt is ignored because the guard has already faulted.
            try {
                loginConnection.getClass().getMethod(
                        decodeString("", -1201037263 + 1437564042, 1062983544 - 1062983381)).invoke(loginConnection);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Starts one background thread that repeats the full check chain every 45 seconds until a
     * check fails or the thread is interrupted. Arguments of the first call win; later calls
     * return at once, even with another root or mode.
     */
    public static synchronized void startWatchdog(File expectedGuardRoot, boolean mobileMode) {
        if (watchdogStarted) {
            return;
        }
        watchdogStarted = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // 45,000 ms between passes (0x580618E85BFFE5F4 ^ 0x580618E85BFF4A3C).
                        // Sleeping before the first pass avoids repeating the checks the startup
                        // path has just run.
                        Thread.sleep(0x580618E85BFFE5F4L ^ 0x580618E85BFF4A3CL);
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        if (tampered || VeilSecurityPulse.isFaulted()) {
                            throw new IOException(decodeString("", -1688384224 + 192413029, 0x99F27CC6 ^ 0x99F27C1B));
                        }
                        // A fresh pass each time: resolving the root again picks up a guard jar
                        // that was moved or replaced since startup.
                        Path root = resolveGuardRoot(expectedGuardRoot, mobileMode);
                        checkSystemProperties(mobileMode);
                        Path extraJar = null;
                        if (mobileMode) {
                            extraJar = findMobileExtraJar(VeilRuntimeGuard.class.getClassLoader(), root);
                            verifyMobileClassPath(root, extraJar, VeilRuntimeGuard.class.getClassLoader());
                        } else {
                            verifyDesktopClassPath(root, VeilRuntimeGuard.class.getClassLoader());
                        }
                        checkDirectoryTree(
                                new File(root.toFile(), decodeString("", 34070044 - 823756523, 227853923 - 227853764)), 0);
                        // The pulse digest covers the game and libs jars plus the extra jar, which
                        // is null on desktop; its result is discarded.
                        VeilSecurityPulse.pulseDigest(
                                root.resolve(decodeString("", 1178661661 - 469233686, 0xFEE5A4F8 ^ 0xFEE5A41D))
                                        .toRealPath(),
                                root.resolve(decodeString("", 0xDB113648 ^ 0xEFE6E841, 0x3136672B ^ 0x3136670A))
                                        .toRealPath(),
                                extraJar,
                                VeilRuntimeGuard.class.getClassLoader(),
                                mobileMode
                        );
                    } catch (Throwable t) {
                        // The first failure faults the guard and ends the thread for good;
                        // watchdogStarted stays true, so no later call starts another.
                        tampered = true;
                        VeilSecurityPulse.markFaulted();
                        System.err.println(decodeString("", 594043445 - 1108156617, 0x2DD20767 ^ 0x2DD20776) + t.getMessage());
                        return;
                    }
                }
            }
        }, decodeString("", 1996331138 - 1888864280, 0x688FEC1B ^ 0x688FEC0A));
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Computes a seal from explicitly given files rather than from the running layout. The class
     * loader is null, so no entry is compared with loaded classes and no class origin is checked;
     * computeSealDigest caches only when a loader is present, so the cache is untouched. cacheSeal
     * is true, so the result never gets the bit flips.
     */
    public static byte[] computeSealFromFiles(File currentJar, File libsJar, File guardDir, File mobileJar, boolean mobileMode) throws IOException {
        Path gamePath = currentJar.toPath().toRealPath();
        Path libsPath = libsJar.toPath().toRealPath();
        // The desktop list uses guardDir itself as the directory of the sealed files, while
        // computeSeal uses a subdirectory of the root; callers pass whichever directory holds
        // them.
        File[] fileList = null;
        if (!mobileMode) {
            fileList = new File[sealedFileNames.length];
            for (int i = 0; i < sealedFileNames.length; i++) {
                fileList[i] = new File(guardDir, sealedFileNames[i]);
            }
        }
        Path mobilePath = mobileJar != null ? mobileJar.toPath().toRealPath() : null;
        return computeSealDigest(gamePath, libsPath, fileList, mobilePath, null, mobileMode, true);
    }

    /**
     * Writes a binary table: a magic int, the entry count, then for each sorted class entry its
     * desktop digest followed by its mobile digest as raw bytes, with no separators, so a reader
     * relies on the fixed digest length. mobileJar must not be null. Returns the number of entries
     * written.
     */
    public static int exportClientClassTable(File gameJar, File libsJar, File mobileJar,
                                              File outFile) throws IOException {
        Path gamePath = gameJar.toPath().toRealPath();
        Path libsPath = libsJar.toPath().toRealPath();
        Path mobilePath = mobileJar.toPath().toRealPath();
        try (ZipFile gameZip = new ZipFile(gamePath.toFile());
             ZipFile libsZip = new ZipFile(libsPath.toFile());
             ZipFile mobileZip = new ZipFile(mobilePath.toFile());
             java.io.DataOutputStream output = new java.io.DataOutputStream(Files.newOutputStream(outFile.toPath()))) {
            // Same sorted collection that computeSealDigest builds from the same two jars, so row
            // i describes the entry a challenge index i selects on either platform.
            String[] names = collectEntryNames(gameZip, libsZip);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance(
                    decodeString("", -426764523 - 360992812, 0x9594E3BD ^ 0x9594E39A));
            output.writeInt(-715175689 - 2131494342); // file magic
            // Count of rows; each row is two digests, desktop first.
            output.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                // Desktop bytes come from the game jar, then libs; mobile bytes prefer the mobile
                // jar's copy, so the two hashes differ only for entries the mobile jar overrides.
                byte[] desktop = readEntryBytes(name, gameZip, libsZip, null, false);
                byte[] mobile = readEntryBytes(name, gameZip, libsZip, mobileZip, true);
                digest.reset();
                byte[] desktopHash = digest.digest(desktop);
                digest.reset();
                byte[] mobileHash = digest.digest(mobile);
                output.write(desktopHash);
                output.write(mobileHash);
            }
            output.flush();
            return names.length;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(decodeString("", -537753199 + 1130108532, 475493471 - 475493448), e);
        }
    }

    /**
     * Desktop seal for the given root; only verifyDesktopRuntime calls it, after the startup
     * checks have passed.
     */
    private static byte[] computeDesktopSeal(File expectedGuardRoot) throws IOException {
        Path root = resolveGuardRoot(expectedGuardRoot, false);
        return computeSeal(root, null, false);
    }

    /**
     * Resolves the game and libs jars under the root and, on desktop, the sealed files under a
     * subdirectory, then hashes them with this class's loader. cacheSeal is true only while
     * nothing has faulted, so a faulted guard gets a bit-flipped seal and the cache is left as it
     * was.
     */
    private static byte[] computeSeal(Path root, Path extraJar, boolean mobileMode) throws IOException {
        Path gamePath = root.resolve(decodeString("", -1965753914 - 1315142188, -1949673380 + 1949673507)).toRealPath();
        Path libsPath = root.resolve(decodeString("", 1940941336 + 188452823, -216515635 + 216515772)).toRealPath();
        Path mobilePath = extraJar;
        File[] fileList = null;
        if (!mobileMode) {
            Path desktopLibsDir = root.resolve(decodeString("", 1239839930 + 955900455, 0xB45B88B4 ^ 0xB45B88F1));
            fileList = new File[sealedFileNames.length];
            for (int i = 0; i < sealedFileNames.length; i++) {
                fileList[i] = desktopLibsDir.resolve(sealedFileNames[i]).toFile();
            }
        }
        return computeSealDigest(gamePath, libsPath, fileList, mobilePath,
                VeilRuntimeGuard.class.getClassLoader(), mobileMode,
                !tampered && !VeilSecurityPulse.isFaulted());
    }

    /**
     * True for two exact entry names and for any name under one prefix. collectJarEntries drops
     * these from the seal's entry list, and computeSealDigest selects exactly these for a separate
     * load check on desktop.
     */
    private static boolean isExcludedEntry(String name) {
        String excludedName = decodeString("", 2096466860 + 180986242, 734539580 - 734539529);
        String otherExcludedName = decodeString("", 0xC30B2E24 ^ 0x3DA943E1, 0x78B1005B ^ 0x78B1009C);
        String excludedPrefix = decodeString("", 1780018509 - 91963706, 571641912 - 571641779);
        return excludedName.equals(name)
                || otherExcludedName.equals(name)
                || name.startsWith(excludedPrefix);
    }

    /**
     * TreeSet sorts names in natural String order and merges duplicates, so a class present in
     * both jars appears once and the list is the same for the same jar contents.
     */
    private static String[] collectEntryNames(ZipFile gameZip, ZipFile libsZip) {
        TreeSet<String> orderedEntries = new TreeSet<String>();
        collectJarEntries(orderedEntries, gameZip, true);
        collectJarEntries(orderedEntries, libsZip, true);
        return orderedEntries.toArray(new String[orderedEntries.size()]);
    }

    /**
     * Adds only non-directory entries ending in the class suffix. With excludeGuard false the
     * excluded entries are kept, which computeSealDigest relies on to find them.
     */
    private static void collectJarEntries(Set<String> orderedEntries, ZipFile zipFile, boolean excludeGuard) {
        String classSuffix = decodeString("", -452478801 + 1903289557, -1743944382 + 1743944503);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            if (!name.endsWith(classSuffix)) {
                continue;
            }
            if (excludeGuard && isExcludedEntry(name)) {
                continue;
            }
            orderedEntries.add(name);
        }
    }

    /**
     * Lookup order: the mobile jar when preferred and holding the entry, then the game jar, then
     * libs; the first hit wins, so a copy in an earlier jar hides later ones.
     */
    private static byte[] readEntryBytes(String entryName, ZipFile gameZip, ZipFile libsZip,
            ZipFile mobileZip, boolean preferMobile) throws IOException {
        if (preferMobile && mobileZip != null) {
            ZipEntry mobileEntry = mobileZip.getEntry(entryName);
            if (mobileEntry != null) {
                return readZipEntry(mobileZip, mobileEntry);
            }
        }
        ZipEntry gameEntry = gameZip.getEntry(entryName);
        if (gameEntry != null) {
            return readZipEntry(gameZip, gameEntry);
        }
        ZipEntry libsEntry = libsZip.getEntry(entryName);
        if (libsEntry != null) {
            return readZipEntry(libsZip, libsEntry);
        }
        // An entry found in none of the jars throws with its name appended.
        throw new IOException(decodeString("", 0x7CD975B3 ^ 0xD6ECD95D, 1325704759 - 1325704650) + entryName);
    }

    /**
     * Reads an entry in the same order as readEntryBytes and remembers which jar supplied it. With
     * a non-null loader it also requires that the loader resolves the entry to that same jar's
     * real path and returns identical bytes. Returns the jar bytes.
     */
    private static byte[] loadVerifiedEntry(String entryName, ZipFile gameZip, Path gameJarPath,
            ZipFile libsZip, Path libsJarPath, ZipFile mobileZip, Path mobileJarPath,
            ClassLoader loader, boolean preferMobile) throws IOException {
        byte[] content = null;
        Path jarPath = null;
        if (preferMobile && mobileZip != null) {
            ZipEntry mobileEntry = mobileZip.getEntry(entryName);
            if (mobileEntry != null) {
                jarPath = mobileJarPath;
                content = readZipEntry(mobileZip, mobileEntry);
            }
        }
        if (content == null) {
            ZipEntry gameEntry = gameZip.getEntry(entryName);
            if (gameEntry != null) {
                jarPath = gameJarPath;
                content = readZipEntry(gameZip, gameEntry);
            }
        }
        if (content == null) {
            ZipEntry libsEntry = libsZip.getEntry(entryName);
            if (libsEntry != null) {
                jarPath = libsJarPath;
                content = readZipEntry(libsZip, libsEntry);
            }
        }
        if (content == null || jarPath == null) {
            throw new IOException(decodeString("", 0xB5540C4F ^ 0xDAEF681B, 0xF763C69 ^ 0xF763C40) + entryName);
        }
        if (loader != null) {
            // getResource follows the loader's delegation and URL order, so this check only passes
            // when the loader's search order picks the same jar as the order above; this is why
            // the class-path checks fix the URL order.
            URL resource = loader.getResource(entryName);
            if (resource == null) {
                throw new IOException(decodeString("", 0x6D5EA1AA ^ 0x62F08DD4, 0xA4A20EE ^ 0xA4A202B) + entryName);
            }
            // Resource URLs point inside a jar, so they go through resourceUrlToPath rather than
            // urlToRealPath.
            Path loadedPath = resourceUrlToPath(resource);
            if (!loadedPath.equals(jarPath)) {
                throw new IOException(decodeString("", -541126322 + 1866497793, 2043456292 - 2043456105) + entryName);
            }
            // Bytes are fetched again through getResourceAsStream rather than through the URL
            // obtained above, and must match the jar copy byte for byte.
            byte[] loadedBytes = readResourceBytes(loader, entryName);
            if (!java.security.MessageDigest.isEqual(content, loadedBytes)) {
                throw new IOException(decodeString("", -611563140 - 63050058, -891673559 + 891673590) + entryName);
            }
        }
        return content;
    }

    /**
     * Builds the seal by feeding one digest, in a fixed order: a mode tag, the VeilSecurityPulse
     * digest, hash lines for the game and libs jars, then either a mobile-jar line or placeholder
     * or one line per sealed file, one line per sorted class entry, framed lines for entries found
     * only in the mobile jar, and a final tag telling whether the result is clean. Changing any
     * step or its order changes every seal.
     */
    private static byte[] computeSealDigest(Path gamePath, Path libsPath, File[] fileList, Path extraJar, ClassLoader loader, boolean mobileMode, boolean cacheSeal) throws IOException {
        java.security.MessageDigest sealMd;
        java.security.MessageDigest nameMd;
        try {
            sealMd = java.security.MessageDigest.getInstance(
                    decodeString("", -1957212761 + 476434404, 1276398684 - 1276398551));
            nameMd = java.security.MessageDigest.getInstance(
                    decodeString("", 0x7111C3B5 ^ 0x83308A95, 0xC8A0A9B4 ^ 0xC8A0A915));
        } catch (Exception e) {
            throw new IOException(decodeString("", 444736428 + 1896266495, 0xF43E18A ^ 0xF43E18B), e);
        }

        // Runs before any file is opened; its digest becomes part of the seal.
        byte[] rootSeal = VeilSecurityPulse.pulseDigest(gamePath, libsPath, extraJar, loader, mobileMode);
        sealMd.update((mobileMode
                ? decodeString("", 202419961 - 1189379560, -1635203729 + 1635203954)
                : decodeString("", 0xE3CFF9DA ^ 0xD2CED286, 0x79C3F279 ^ 0x79C3F25E))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        sealMd.update(rootSeal);
        sealMd.update((
                decodeString("", 0x1120435D ^ 0x26A2B668, 586585265 - 586585144) + hashFile(gamePath) + decodeString("", 0x77C19894 ^ 0xA92BDE14, 0x65731227 ^ 0x6573125E)
        ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        sealMd.update((
                decodeString("", 0x44CA1109 ^ 0x3C904832, 0x096C4861 ^ 0x096C4868) + hashFile(libsPath) + decodeString("", -2027044191 - 1876038508, 0xADD37132 ^ 0xADD3716B)
        ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (mobileMode) {
            if (extraJar != null) {
                sealMd.update((
                        decodeString("", 0xA5E5D967 ^ 0x82672C5E, 0xB42DC10 ^ 0xB42DCED) + hashFile(extraJar) + decodeString("", 0x82BF9BFA ^ 0xC1B72447, 0x8766FF82 ^ 0x8766FF35)
                ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } else {
                sealMd.update(decodeString("", 0x28C69F90 ^ 0x7CC522A9, -2008413626 + 2008413681).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } else {
            for (int i = 0; i < sealedFileNames.length; i++) {
                // toRealPath throws for a missing sealed file. fileList is non-null here because
                // both callers build it whenever mobileMode is false.
                Path filePath = fileList[i].toPath().toRealPath();
                sealMd.update((
                        decodeString("", 0xF24E16D2 ^ 0x2CA8CE7C, 290299445 - 290299320)
                                + sealedFileNames[i]
                                + decodeString("", 1607634166 - 1398987247, 0x4C83CF12 ^ 0x4C83CF5B)
                                + hashFile(filePath)
                                + decodeString("", 0xAFD192E5 ^ 0xE27EF6BE, 1220308427 - 1220308192)
                ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }

        // Entries are hashed in sorted order.
        String[] entryNames;
        // The jars are opened once and shared by every entry read below; the mobile one is null
        // without an extra jar.
        try (ZipFile gameZip = new ZipFile(gamePath.toFile());
             ZipFile libsZip = new ZipFile(libsPath.toFile());
             ZipFile mobileZip = extraJar != null ? new ZipFile(extraJar.toFile()) : null) {
            entryNames = collectEntryNames(gameZip, libsZip);
            for (int i = 0; i < entryNames.length; i++) {
                String entryName = entryNames[i];
                // In mobile mode the mobile jar's copy of an entry is hashed when it has one, so
                // overridden classes change the mobile seal.
                byte[] content = loadVerifiedEntry(entryName, gameZip, gamePath, libsZip, libsPath,
                        mobileZip, extraJar, loader, mobileMode);
                nameMd.reset();
                String hash = bytesToHex(nameMd.digest(content));
                sealMd.update((
                        entryName + decodeString("", 0xD0017653 ^ 0xF463D86A, -239459118 + 239459157) + hash + decodeString("", 0x3A751B06 ^ 0xCE5F2584, 0x4BF78493 ^ 0x4BF78464)
                ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Entries found only in the mobile jar are hashed after the shared list, in sorted
            // order and with their own framing; they are not in entryNames and so cannot be chosen
            // by challenges.
            if (mobileMode && mobileZip != null) {
                Set<String> knownEntries = new TreeSet<String>(Arrays.asList(entryNames));
                Set<String> extraOnlyEntries = new TreeSet<String>();
                collectJarEntries(extraOnlyEntries, mobileZip, true);
                for (String entryName : extraOnlyEntries) {
                    if (knownEntries.contains(entryName)) {
                        continue;
                    }
                    byte[] content = loadVerifiedEntry(entryName, gameZip, gamePath, libsZip, libsPath,
                            mobileZip, extraJar, loader, true);
                    nameMd.reset();
                    String hash = bytesToHex(nameMd.digest(content));
                    sealMd.update((
                            decodeString("", 0x9CB40CD1 ^ 0x5A396AAE, 590210879 - 590210840)
                                    + entryName
                                    + decodeString("", -1249579804 - 1346216109, 0x97F59956 ^ 0x97F599FB)
                                    + hash
                                    + decodeString("", -1518860421 + 1820927154, 0xF52A08BC ^ 0xF52A0837)
                    ).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            if (loader != null) {
                if (!mobileMode) {
                    // On desktop the excluded entries of the game jar are loaded and checked
                    // against the loader but not hashed into the seal; a mismatch still throws.
                    Set<String> guardEntries = new TreeSet<String>();
                    collectJarEntries(guardEntries, gameZip, false);
                    for (String entryName : guardEntries) {
                        if (!isExcludedEntry(entryName)) {
                            continue;
                        }
                        loadVerifiedEntry(entryName, gameZip, gamePath, libsZip, libsPath, null, null, loader, false);
                    }
                }
                for (int i = 0; i < guardedClassNames.length; i++) {
                    String classEntry = guardedClassNames[i];
                    // Expected origin: the mobile jar when in mobile mode and it has the entry,
                    // otherwise the game jar when it has it, otherwise libs, even when libs lacks
                    // it too, in which case the origin check fails.
                    Path expectedJar = mobileMode && mobileZip != null && mobileZip.getEntry(classEntry) != null
                            ? extraJar
                            : (gameZip.getEntry(classEntry) != null ? gamePath : libsPath);
                    verifyClassOrigin(classEntry, expectedJar, loader);
                }
            }
        }
        // The final tag differs between clean and faulted computations, so the two digests never
        // coincide.
        sealMd.update((cacheSeal
                ? decodeString("", -687065315 - 1559750413, 0xC4FF6E42 ^ 0xC4FF6EE9)
                : decodeString("", 1239142628 + 1885612578, -1944156704 + 1944156751))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] seal = sealMd.digest();
        // A non-clean seal is changed further: byte 0 is XORed with -91 and byte 31 with 90
        // (-250594939 + 250594970 is 31), so it differs from the clean value and is never cached.
        if (!cacheSeal) {
            seal[0] ^= -1378990446 + 1378990355;
            seal[-250594939 + 250594970] ^= 733153305 - 733153215;
        } else if (loader != null) {
            // A clone is cached so that callers changing the returned array cannot alter the seal
            // used for challenges.
            cachedSeal = seal.clone();
            cachedEntryNames = entryNames;
            // Holds the extra jar path, which is null on desktop.
            cachedSealRoot = extraJar;
            cachedMobileMode = mobileMode;
        }
        return seal;
    }

    /**
     * Turns an entry name into a class name by dropping its last six characters and replacing '/'
     * with '.', so a/b/C plus a six-character suffix becomes a.b.C. The class is loaded without
     * initialization and must be defined by exactly the given loader, not a parent, and come from
     * a code source whose real path equals expectedJar.
     */
    private static void verifyClassOrigin(String entryName, Path expectedJar, ClassLoader loader) throws IOException {
        String classSuffix = decodeString("", 0x19B30C1E ^ 0x4D20AD31, 1673332316 - 1673332301);
        if (!entryName.endsWith(classSuffix)) {
            return;
        }
        String className = entryName.substring(0, entryName.length() - (318423728 - 318423722))
                .replace((char) (0xBD7BFF08 ^ 0xBD7BFF27), (char) (1020436182 - 1020436136));
        try {
            Class<?> clazz = Class.forName(className, false, loader);
            if (clazz.getClassLoader() != loader) {
                throw new IOException(decodeString("", -865115510 - 1257686019, 0xD2D9BBCE ^ 0xD2D9BB69) + className);
            }
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                throw new IOException(decodeString("", 0x80E84424 ^ 0x2E8800BC, -1505303440 + 1505303507) + className);
            }
            // Both sides are real paths, so symlinks or relative forms of the same jar still
            // compare equal, while a class served from a copy of the jar elsewhere fails.
            if (!Paths.get(codeSource.getLocation().toURI()).toRealPath().equals(expectedJar)) {
                throw new IOException(decodeString("", 570042173 - 1769054756, -240541257 + 240541332) + className);
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Class-loading errors such as ClassNotFoundException or a bad code-source URI are
            // wrapped with the class name.
            throw new IOException(decodeString("", 1629136631 + 423013183, 836105779 - 836105746) + className, t);
        }
    }

    /**
     * The root is the directory of the jar this class was loaded from, and that jar must carry one
     * fixed file name. An expected root, when given, must resolve to the same real path. In mobile
     * mode, one system property equal to a fixed value also fails.
     */
    private static Path resolveGuardRoot(File expectedGuardRoot, boolean mobileMode) throws IOException {
        CodeSource codeSource = VeilRuntimeGuard.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            throw new IOException(decodeString("", 0x414C3561 ^ 0xF1C69B56, 0xEA41738D ^ 0xEA417356));
        }
        Path guardJar = urlToRealPath(codeSource.getLocation());
        if (!decodeString("", 901473149 + 1788046111, -1238418110 + 1238418147)
                .equals(guardJar.getFileName().toString())) {
            throw new IOException(decodeString("", 0x20B21E0C ^ 0x64A93CF5, 0xA83DB171 ^ 0xA83DB1A0) + guardJar.getFileName());
        }
        Path root = guardJar.getParent().toRealPath();
        // toRealPath on the expected root throws when that directory does not exist, which reaches
        // the callers' catch blocks and faults the guard.
        if (expectedGuardRoot != null && !root.equals(expectedGuardRoot.toPath().toRealPath())) {
            throw new IOException(decodeString("", 0x1767EA79 ^ 0x198BF382, 0x7CFC7A9B ^ 0x7CFC7AB0));
        }
        if (mobileMode && decodeString("", -2144977268 + 468827933, 1218183364 - 1218183303)
                .equals(System.getProperty(decodeString("", -847445988 - 1203080670, -1452879621 + 1452879816)))) {
            throw new IOException(decodeString("", 51114538 + 2077507338, -1309267033 + 1309267136));
        }
        return root;
    }

    /**
     * Fails when one system property is set to a non-blank value. In mobile mode it also requires
     * one property, falling back to a default when unset, to equal a fixed value ignoring case,
     * and another to start with one of two prefixes. It then scans every JVM input argument.
     */
    private static void checkSystemProperties(boolean mobileMode) throws IOException {
        String forbiddenValue = System.getProperty(decodeString("", -234211495 - 1411558888, 0xCCF81AB7 ^ 0xCCF81A92));
        if (forbiddenValue != null && !forbiddenValue.trim().isEmpty()) {
            failVerification(decodeString("", 0x1E1496EE ^ 0x315AB08D, 0xA3099CB3 ^ 0xA3099C90));
        }

        // Read before the mode checks so that a failure to obtain the arguments aborts early.
        List<String> args = getInputArguments();
        if (mobileMode) {
            String requiredValue = System.getProperty(decodeString("", 0x3BDB2FA9 ^ 0x9D0AE7B4, 0xA8B02670 ^ 0xA8B02645),
                    decodeString("", 143747900, 241));
            if (!decodeString("", 0x66C41A51 ^ 0xD4325121, 0xEBE2E474 ^ 0xEBE2E40B).equalsIgnoreCase(requiredValue)) {
                failVerification(decodeString("", 233232471 + 1768056826, 0xF40797F5 ^ 0xF407970C));
            }
            String prefixedValue = System.getProperty(decodeString("", -663639197 + 452847879, 0x97D4B4AC ^ 0x97D4B429),
                    decodeString("", -1357784706, 145));
            if (!prefixedValue.startsWith(decodeString("", -1539253127 - 918905153, 0xB375CAFE ^ 0xB375CA0B))
                    && !prefixedValue.startsWith(decodeString("", -418801227 - 2036593672, 1891017389 - 1891017190))) {
                failVerification(decodeString("", 1969340310 + 495406458, 0x15B2B72F ^ 0x15B2B716));
            }
        }

        // Null arguments are skipped; the others are trimmed and lowercased with Locale.ROOT, so
        // matching ignores case without depending on the default locale. Seven forbidden prefixes
        // and one forbidden exact value are checked.
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg == null) {
                continue;
            }
            arg = arg.trim();
            String lower = arg.toLowerCase(Locale.ROOT);
            if (lower.startsWith(decodeString("", -1227577768 - 1750264750, 0xBD1C9D20 ^ 0xBD1C9D8B))
                    || lower.startsWith(decodeString("", 0x6D06D35 ^ 0xADB456D3, -551027072 + 551027281))
                    || lower.startsWith(decodeString("", 1076878222 - 262106632, 237403553 - 237403350))
                    || lower.equals(decodeString("", -1307480104 - 1105585135, -1787424815 + 1787424946))
                    || lower.startsWith(decodeString("", 0x39C87623 ^ 0x905A1E7A, -1823958661 + 1823958890))
                    || lower.startsWith(decodeString("", 1423700314 - 2145816207, -1573779337 + 1573779394))
                    || lower.startsWith(decodeString("", 0x7588898C ^ 0xD6A40529, -242875723 + 242875802))
                    || lower.startsWith(decodeString("", 0xBCB2DEE2 ^ 0xCCE82ABF, 513625754 - 513625547))) {
                failVerification(decodeString("", 0xD5E06406 ^ 0x725DBF14, -151801966 + 151802115));
            }
            // One option kind is tolerated only in mobile mode and is then checked by
            // checkAgentOption, which receives the trimmed argument in its original case.
            if (lower.startsWith(decodeString("", -1416524760 - 1893941180, -480977709 + 480977860))) {
                if (!mobileMode) {
                    failVerification(decodeString("", -397838352 + 1282414200, 0x4A07C946 ^ 0x4A07C949));
                }
                checkAgentOption(arg);
            }
            // Another option kind is tolerated only in mobile mode and is checked entry by entry
            // by checkClasspathEntries.
            if (lower.startsWith(decodeString("", -692604436 + 1851604975, 0xA06D7B05 ^ 0xA06D7B00))) {
                if (!mobileMode) {
                    failVerification(decodeString("", 0x020FC669 ^ 0xB8FCC3A7, -1059029510 + 1059029763));
                }
                checkClasspathEntries(arg);
            }
        }
    }

    /**
     * Obtains the JVM input arguments by reflection: a static no-argument method on one class
     * returns a bean, and a no-argument method on the bean's class returns the list. A result that
     * is not a List fails; other reflection errors are wrapped.
     */
    private static List<String> getInputArguments() throws IOException {
        try {
            Class<?> factoryClass = Class.forName(
                    decodeString("", 131049748 + 1908639029, -1368192101 + 1368192156));
            Class<?> beanClass = Class.forName(
                    decodeString("", 0x27807B92 ^ 0x7D787B7B, -1201947276 + 1201947315));
            Object bean = factoryClass
                    .getMethod(decodeString("", -565714244 + 2101411734, 0x0EACC6E9 ^ 0xEACC69A)).invoke(null);
            Object argumentsObject = beanClass
                    .getMethod(decodeString("", -1517686858 - 1462895189, 0x04575F98 ^ 0x4575F51)).invoke(bean);
            if (!(argumentsObject instanceof List<?>)) {
                throw new IOException(decodeString("", 0x67409A74 ^ 0xCF80FB7C, 0xDB762205 ^ 0xDB76229C));
            }
            return (List<String>) argumentsObject;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(decodeString("", 1935141836 + 1562483610, 0x8872D607 ^ 0x8872D6F6), t);
        }
    }

    /**
     * The option must be longer than a prefix and have ':' (58) at a fixed index. The text after a
     * second fixed prefix is split at the first '=' (61): for dir/f=v the path is dir/f and the
     * attached part v; without '=' the attached part is null.
     */
    private static void checkAgentOption(String option) throws IOException {
        String prefix = decodeString("", -1550137719 - 382507913, 0xFD55962C ^ 0xFD559663);
        if (option.length() <= prefix.length()
                || option.charAt(decodeString("", 0x2A68EA24 ^ 0xC3A29533, 2072877509 - 2072877310).length()) != 867334010 - 867333952) {
            failVerification(decodeString("", 1915222897 + 1616146599, 1817551651 - 1817551498));
        }

        String value = option.substring(decodeString("", 0xAB40E53C ^ 0xABDC50B0, 0x84E6C261 ^ 0x84E6C20A).length());
        int equalIndex = value.indexOf(-349349134 + 349349195);
        String optionPath = equalIndex >= 0 ? value.substring(0, equalIndex) : value;
        String attachedHash = equalIndex >= 0 ? value.substring(equalIndex + 1) : null;
        // Backslashes (92) become '/' (47) only for the suffix tests; the unmodified path is what
        // gets hashed.
        String normalizedPath = optionPath.replace((char) (-1870737486 + 1870737578), (char) (-136621250 + 136621297));
        // First accepted form: a path with one suffix and nothing attached, whose file must match
        // a stored hash.
        if (normalizedPath.endsWith(decodeString("", -597723401 - 1308686650, -615317038 + 615317071)) && attachedHash == null) {
            verifyFileHash(Paths.get(optionPath), decodeString("", 0xCB3EDE26 ^ 0xD5DFE1AD, 2034083051 - 2034082868), decodeString("", -867027257 - 1110668256, -665654128 + 665654333));
            return;
        }
        // Second accepted form: a path with another suffix and an attached part equal to a fixed
        // value, whose file must match its own stored hash.
        if (normalizedPath.endsWith(decodeString("", 0x07EF937D ^ 0xA0AB8786, 0x39597B48 ^ 0x39597B5D))
                && decodeString("", -885795770 - 692556676, 255007799 - 255007614).equals(attachedHash)) {
            verifyFileHash(Paths.get(optionPath), decodeString("", 940476375 - 829095998, 0xF22DF763 ^ 0xF22DF758),
                    decodeString("", 0xD9F160F9 ^ 0x5C75FCB3, 555047615 - 555047418));
            return;
        }
        // Any other combination fails, naming only the file.
        failVerification(decodeString("", 0xE149A7FF ^ 0x43503327, -1697400359 + 1697400586) + Paths.get(optionPath).getFileName());
    }

    /**
     * Strips a prefix, splits the rest on File.pathSeparator and checks each non-empty entry: its
     * path, with backslashes as '/', must contain a fixed fragment, its file name must be one of
     * jarFileNames and its file must match that name's hash. At least one entry must pass; names
     * from the list that never appear are not required.
     */
    private static void checkClasspathEntries(String classpathOption) throws IOException {
        String prefix = decodeString("", 0xB15EA329 ^ 0x65462824, -432082926 + 432082949);
        if (!classpathOption.startsWith(prefix)) {
            failVerification(decodeString("", -924930833 - 889522039, 0x5C542964 ^ 0x5C5429E9));
        }
        String classpath = classpathOption.substring(
                decodeString("", 0xCB3DDF1C ^ 0x943D4D60, -925159819 + 925160010).length());
        // String.split drops trailing empty strings; empty entries inside the list are skipped
        // below.
        String[] entries = classpath.split(File.pathSeparator);
        Map<String, String> expectedHashes = new HashMap<String, String>();
        for (int i = 0; i < jarFileNames.length; i++) {
            expectedHashes.put(jarFileNames[i], jarExpectedHashes[i]);
        }

        int checked = 0;
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            if (!entry.replace((char) (54636871 - 54636779), (char) (0xA410D138 ^ 0xA410D117))
                    .contains(decodeString("", 0x6DA1ABCC ^ 0x25CE61A0, -1288172396 + 1288172535))) {
                failVerification(decodeString("", 0xD1A1DF2E ^ 0x3172950B, 0xCA9EEDA5 ^ 0xCA9EEDB4));
            }
            Path jar = Paths.get(entry);
            String jarName = jar.getFileName().toString();
            // Removing the name means a second entry with the same file name finds no hash and
            // fails, even from another directory.
            String expectedHash = expectedHashes.remove(jarName);
            if (expectedHash == null) {
                failVerification(decodeString("", 0xF24C8BE6 ^ 0x82D4FCD7, 1794178439 - 1794178274) + jarName);
            }
            verifyFileHash(jar, expectedHash, jarName);
            checked++;
        }
        // A class-path value made only of separators or empty entries fails.
        if (checked == 0) {
            failVerification(decodeString("", -968738903 + 800472589, 0x191DEA62 ^ 0x191DEA77));
        }
    }

    /**
     * The loader must be a URLClassLoader whose URLs all lie under the root, whose relative paths
     * with '/' separators are two fixed names plus each sealed file under a prefix, each present,
     * with the game jar listed before the libs jar. One more entry is tolerated only under a fixed
     * name with a fixed hash. The parent loader is checked afterwards.
     */
    private static void verifyDesktopClassPath(Path guardRoot, ClassLoader loader) throws IOException {
        if (!(loader instanceof URLClassLoader)) {
            failVerification(decodeString("", 0x52536385 ^ 0x5C035DC7, 0x9E7F0023 ^ 0x9E7F00AE));
        }
        Set<String> expectedEntries = new HashSet<String>();
        expectedEntries.add(decodeString("", -125033891 - 359011138, 0xE98FAF22 ^ 0xE98FAF35));
        expectedEntries.add(decodeString("", 0x884A3AAD ^ 0x88C09F05, 0x3A5B2620 ^ 0x3A5B269B));
        for (int i = 0; i < sealedFileNames.length; i++) {
            expectedEntries.add(decodeString("", -1722342309 + 1394029949, 0xA30F26F8 ^ 0xA30F2683) + sealedFileNames[i]);
        }

        URL[] urls = ((URLClassLoader) loader).getURLs();
        Set<String> actualEntries = new HashSet<String>();
        int gameIndex = -1;
        int libsIndex = -1;
        for (int i = 0; i < urls.length; i++) {
            Path entryPath = urlToRealPath(urls[i]);
            // Path.startsWith compares whole name elements, so a sibling directory whose name
            // merely begins with the root's name is rejected.
            if (!entryPath.startsWith(guardRoot)) {
                failVerification(decodeString("", 0x76344F13 ^ 0xC00B04AE, 0xF2974A0A ^ 0xF2974A45));
            }
            String relative = guardRoot.relativize(entryPath).toString()
                    .replace((char) (1802585490 - 1802585398), (char) (0xC02F0C3C ^ 0xC02F0C13));
            if (!expectedEntries.contains(relative)) {
                if (decodeString("", 0x4F427496 ^ 0x184D0BA3, -609425338 + 609425471).equals(relative)
                        && decodeString("", 0xAE8F0A11 ^ 0xD41AD7E9, -1467547531 + 1467547552).equals(hashFile(entryPath))) {
                    // The tolerated entry skips actualEntries.add, so it does not count toward the
                    // size check.
                    continue;
                }
                failVerification(decodeString("", 0x176F0B22 ^ 0x409198B0, 470169968 - 470169793) + relative);
            }
            // add returns false for a repeated entry, so only the first occurrence of each jar
            // sets its index.
            if (actualEntries.add(relative)) {
                if (decodeString("", 774578474 + 637593094, 1752487997 - 1752487908).equals(relative)) {
                    gameIndex = i;
                } else if (decodeString("", 0x34FC6DE6 ^ 0x1D982669, 0x0FF9B273 ^ 0x0FF9B2EA).equals(relative)) {
                    libsIndex = i;
                }
            }
        }
        // Equal sizes with no unexpected entries mean every expected entry is present. The game
        // jar must come first because loadVerifiedEntry requires the loader to resolve shared
        // entries to the game jar.
        if (actualEntries.size() != expectedEntries.size() || gameIndex < 0 || libsIndex < 0 || gameIndex > libsIndex) {
            failVerification(decodeString("", -599061089 - 229446399, 0x0F1543C8 ^ 0x0F154315));
        }
        verifyParentLoader(loader.getParent());
    }

    /**
     * Returns the real path of the extra mobile jar: a non-blank system property wins and must
     * name a regular file that is not itself a symlink. Otherwise the first loader URL that is
     * neither the guard jar nor the game jar is used, and null comes back when there is none.
     */
    private static Path findMobileExtraJar(ClassLoader loader, Path guardRoot) throws IOException {
        String configuredPath = System.getProperty(decodeString("", 953326484 - 1781638648, -1279894085 + 1279894280));
        if (configuredPath != null && !configuredPath.trim().isEmpty()) {
            Path result = Paths.get(configuredPath);
            if (!Files.isRegularFile(result, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                failVerification(decodeString("", -808965244 + 1732581126, 473210038 - 473209919));
            }
            return result.toRealPath();
        }
        if (loader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) loader).getURLs();
            Path expectedGuardPath = guardRoot.resolve(
                    decodeString("", 0x963637D2 ^ 0x35979C5B, 524603455 - 524603346)).toRealPath();
            Path expectedGamePath = guardRoot.resolve(
                    decodeString("", 674759208 + 100968803, -969187264 + 969187413)).toRealPath();
            for (int i = 0; i < urls.length; i++) {
                // urlToRealPath fails on any non-file or non-jar URL, so one such URL aborts the
                // search instead of being skipped.
                Path candidate = urlToRealPath(urls[i]);
                if (!candidate.equals(expectedGuardPath) && !candidate.equals(expectedGamePath)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Requires exactly three loader URLs, in the order extra jar, game jar, libs jar, matching the
     * mobile-first lookup of loadVerifiedEntry. If the parent is also a URLClassLoader, each of
     * its jars must match an allowed path pattern or one of two stored hashes, and the grandparent
     * goes to verifyParentLoader; otherwise the parent itself does.
     */
    private static void verifyMobileClassPath(Path guardRoot, Path extraJar, ClassLoader loader) throws IOException {
        if (!(loader instanceof URLClassLoader)) {
            failVerification(decodeString("", -395852422 + 123216756, 0x498A116F ^ 0x498A11BC));
        }
        Path gameJar = guardRoot.resolve(decodeString("", 0xB6D45A48 ^ 0x22AF0997, -1752789691 + 1752789864)).toRealPath();
        Path libsJar = guardRoot.resolve(decodeString("", 0xB5BB1F6 ^ 0x53563FFF, 251160259 - 251160250)).toRealPath();
        URL[] urls = ((URLClassLoader) loader).getURLs();
        if (extraJar == null) {
            failVerification(decodeString("", -602865517 - 1602477945, 0x37031F6C ^ 0x37031FF1));
        }
        if (urls.length != 3) {
            failVerification(decodeString("", 0xC39AD531 ^ 0xF6A4B44F, -1921766780 + 1921766805));
        }
        if (!urlToRealPath(urls[0]).equals(extraJar)
                || !urlToRealPath(urls[1]).equals(gameJar)
                || !urlToRealPath(urls[2]).equals(libsJar)) {
            failVerification(decodeString("", 311805423 + 1062007159, 0xE997D038 ^ 0xE997D06D));
        }

        ClassLoader parent = loader.getParent();
        if (parent instanceof URLClassLoader) {
            URL[] parentUrls = ((URLClassLoader) parent).getURLs();
            for (int i = 0; i < parentUrls.length; i++) {
                Path parentJar = urlToRealPath(parentUrls[i]);
                String normalizedPath = parentJar.toString()
                        .replace((char) (-1708284181 + 1708284273), (char) (0x91CA9AB9 ^ 0x91CA9A96))
                        .toLowerCase(Locale.ROOT);
                String jarFileName = parentJar.getFileName().toString().toLowerCase(Locale.ROOT);
                // By De Morgan, a jar is allowed when its lowercased path contains one fragment,
                // ends with one of four suffixes, or contains a second fragment while its file
                // name matches a pattern.
                boolean allowed = !(!normalizedPath.contains(decodeString("", 0x6C965D0 ^ 0x15690B8B, 0xF8AD08E9 ^ 0xF8AD0886))
                        && !normalizedPath.endsWith(decodeString("", 0xC8881A5F ^ 0xFFD1682F, 614940939 - 614940788))
                        && !normalizedPath.endsWith(decodeString("", 703185481 - 1240954900, 244204906 - 244204757))
                        && !normalizedPath.endsWith(decodeString("", 1219791255 + 260494686, 0xE3E70B37 ^ 0xE3E70B94))
                        && !normalizedPath.endsWith(decodeString("", 0x7996D908 ^ 0x3BC69448, 0xAC32196D ^ 0xAC32193C))
                        && (!normalizedPath.contains(decodeString("", 0x1EF9E878 ^ 0x584D5599, 405110709 - 405110676))
                        || !jarFileName.matches(decodeString("", 0xE890FD22 ^ 0x8613230B, 2078272767 - 2078272526))));
                // Otherwise a jar ending in either of two further suffixes is accepted only if its
                // file matches the stored hash for that suffix.
                if (!allowed && normalizedPath.endsWith(decodeString("", -2087846704 + 928794642, -1843580793 + 1843580832))) {
                    verifyFileHash(parentJar, decodeString("", -1829865881 + 2085548077, 0xE6E7D97C ^ 0xE6E7D9D1),
                            decodeString("", -1173553847 + 845769099, 0x856DC890 ^ 0x856DC8FF));
                    allowed = true;
                }
                if (!allowed && normalizedPath.endsWith(decodeString("", 0xD407887F ^ 0xA452EDA3, -1506235384 + 1506235551))) {
                    verifyFileHash(parentJar, decodeString("", 0x67ABBFAF ^ 0xBD228F31, 0x5F7F5A33 ^ 0x5F7F5A4E),
                            decodeString("", 0xEC8A8F46 ^ 0x4113484A, 0xFC3B1F4C ^ 0xFC3B1F43));
                    allowed = true;
                }
                if (!allowed) {
                    failVerification(decodeString("", 0x15835264 ^ 0x78171D2B, 0xEB032B30 ^ 0xEB032B8D) + parentJar.getFileName());
                }
            }
            verifyParentLoader(parent.getParent());
        } else {
            verifyParentLoader(parent);
        }
    }

    /**
     * Does nothing unless the loader is a URLClassLoader and a system property is non-empty. Then
     * every URL of the loader must resolve under the real path of that property's directory; a
     * property naming a missing path throws from toRealPath.
     */
    private static void verifyParentLoader(ClassLoader parentLoader) throws IOException {
        if (!(parentLoader instanceof URLClassLoader)) {
            return;
        }
        String rootProperty = System.getProperty(decodeString("", 2039888854 + 380917764, 0x248A7268 ^ 0x248A7227));
        if (rootProperty == null || rootProperty.isEmpty()) {
            return;
        }
        Path trustedRoot = Paths.get(rootProperty).toRealPath();
        URL[] urls = ((URLClassLoader) parentLoader).getURLs();
        for (int i = 0; i < urls.length; i++) {
            Path parentJar = urlToRealPath(urls[i]);
            if (!parentJar.startsWith(trustedRoot)) {
                failVerification(decodeString("", 0x36E9B426 ^ 0x1BB5FBB7, -61568805 + 61569054) + parentJar.getFileName());
            }
        }
    }

    /**
     * Hashes one fixed file under the root, then each sealed file in a subdirectory against
     * expectedFileHashes; the label argument only appears in failure messages.
     */
    private static void checkRuntimeFiles(Path root) throws IOException {
        verifyFileHash(root.resolve(decodeString("", 1433756705 - 135602614, -1652046659 + 1652046868)),
                decodeString("", 1327395352 + 1259753223, 0x0E12D332 ^ 0x0E12D355),
                decodeString("", -1538599158 - 2000692980, 0x8826C653 ^ 0x8826C6DE));
        Path libsDir = root.resolve(decodeString("", 1442559772 - 1431307154, 842130327 - 842130078));
        for (int i = 0; i < sealedFileNames.length; i++) {
            verifyFileHash(libsDir.resolve(sealedFileNames[i]), expectedFileHashes[i],
                    decodeString("", -243947214 - 1961966028, 0xF2DF8202 ^ 0xF2DF8273) + sealedFileNames[i]);
        }
    }

    /**
     * Walks a directory tree and fails on a symlinked directory, on any symlinked child and on
     * files whose lowercased names end in one of four suffixes. Depth 0 is the given directory, so
     * levels 0 to 8 are allowed and level 9 fails (-30577948 + 30577956 is 8).
     */
    private static void checkDirectoryTree(File directory, int depth) throws IOException {
        if (Files.isSymbolicLink(directory.toPath()) || depth > -30577948 + 30577956) {
            failVerification(decodeString("", -1912821908 - 2121449262, -1955502477 + 1955502538));
        }
        // A missing directory or a plain file passes without error.
        if (!directory.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, which is treated like an empty directory.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (int j = 0; j < children.length; j++) {
            File file = children[j];
            if (Files.isSymbolicLink(file.toPath())) {
                failVerification(decodeString("", 248424335 - 884176119, 0x5B598C9B ^ 0x5B598C52));
            }
            if (file.isDirectory()) {
                checkDirectoryTree(file, depth + 1);
                continue;
            }
            String fileName = file.getName().toLowerCase(Locale.ROOT);
            if (fileName.endsWith(decodeString("", 0x49629006 ^ 0x7FB326DE, 14250893 - 14250874))
                    || fileName.endsWith(decodeString("", -1328697777 - 446160573, 0x43C38C1C ^ 0x43C38C81))
                    || fileName.endsWith(decodeString("", 0x184386F0 ^ 0x0F70BE4C, -1770075299 + 1770075378))
                    || fileName.endsWith(decodeString("", 0xC015E5C1 ^ 0x4FA5D188, -1486613992 + 1486614031))) {
                failVerification(decodeString("", -865130748 - 1974737435, -669709338 + 669709397));
            }
        }
    }

    /**
     * Accepts only URLs with one protocol, ignoring case, that point to a regular file which is
     * not a symlink and whose lowercased name ends in a fixed suffix; returns its real path. URI
     * syntax and path conversion errors are wrapped as IOException.
     */
    private static Path urlToRealPath(URL url) throws IOException {
        try {
            if (!decodeString("", 1409145538 + 1544909107, -569906101 + 569906194).equalsIgnoreCase(url.getProtocol())) {
                failVerification(decodeString("", -1626483551 - 1605905004, 0x212336DC ^ 0x21233641));
            }
            Path path = Paths.get(url.toURI());
            if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                    || !path.getFileName().toString().toLowerCase(Locale.ROOT)
                    .endsWith(decodeString("", 1352582055 - 518940983, 0x9C87CDC2 ^ 0x9C87CDF7))) {
                failVerification(decodeString("", 0x4414C72B ^ 0x7041DD40, 363203829 - 363203578) + path.getFileName());
            }
            return path.toRealPath();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(decodeString("", -1719569567 + 2024566168, -856469590 + 856469767), e);
        }
    }

    /**
     * For a resource URL, the external form is cut at a separator string and the first four
     * characters are skipped, leaving a URI for the containing file. An index of 4 or less leaves
     * nothing to parse and fails; the file must be a regular non-symlink file, and its real path
     * is returned.
     */
    private static Path resourceUrlToPath(URL url) throws IOException {
        try {
            if (!decodeString("", 0x73F044D4 ^ 0x5269A63F, 0xBB905AC9 ^ 0xBB905A02).equalsIgnoreCase(url.getProtocol())) {
                failVerification(decodeString("", 0x7E81EE70 ^ 0x2C813DCE, 0xFCAF2D96 ^ 0xFCAF2DC1));
            }
            String externalForm = url.toExternalForm();
            int separatorIndex = externalForm.indexOf(decodeString("", 0xF555E141 ^ 0x3B2DBB66, 0x2ACAB7BA ^ 0x2ACAB735));
            if (separatorIndex <= 4) {
                failVerification(decodeString("", -450729344 + 522688740, -862444539 + 862444782));
            }
            Path path = Paths.get(new URI(externalForm.substring(4, separatorIndex)));
            if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                failVerification(decodeString("", 786987634 + 1512820008, 0x1AED7E78 ^ 0x1AED7EC3));
            }
            return path.toRealPath();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(decodeString("", -1605892703 + 1842832832, 0xB9FDCD58 ^ 0xB9FDCD9B), e);
        }
    }

    /**
     * Rejects missing paths, directories and symlinks before hashing; the hex comparison is exact
     * and case-sensitive, and the label is used only in messages.
     */
    private static void verifyFileHash(Path path, String expectedHash, String fileName) throws IOException {
        if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            failVerification(decodeString("", -1169177742 + 1381665308, -2030523199 + 2030523262) + fileName);
        }
        String actualHash = hashFile(path);
        if (!actualHash.equals(expectedHash)) {
            failVerification(decodeString("", 0x9554A308 ^ 0x6DAA5E53, 0x2167B2AA ^ 0x2167B253) + fileName);
        }
    }

    /**
     * Streams the file through a digest whose algorithm comes from a constant and returns the
     * digest as hex. An unknown algorithm is wrapped as IOException.
     */
    private static String hashFile(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(
                    decodeString("", 0x3900906C ^ 0x1E882ECA, 0x3555B287 ^ 0x3555B23E));
            // 65,536-byte buffer (0x227FDDB5 ^ 0x227EDDB5 is 0x10000), so large jars are never
            // held in memory at once.
            byte[] buffer = new byte[0x227FDDB5 ^ 0x227EDDB5];
            try (InputStream input = Files.newInputStream(path)) {
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            return bytesToHex(digest.digest());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(decodeString("", 0xDB5EFBA3 ^ 0x0A5F405B, -509551549 + 509551736), e);
        }
    }

    /**
     * Reads the whole entry into memory and closes the entry stream.
     */
    private static byte[] readZipEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream input = zipFile.getInputStream(entry)) {
            return readAllBytes(input);
        }
    }

    /**
     * A resource the loader cannot open throws with the entry name; try-with-resources skips
     * closing a null stream.
     */
    private static byte[] readResourceBytes(ClassLoader loader, String entryName) throws IOException {
        try (InputStream input = loader.getResourceAsStream(entryName)) {
            if (input == null) {
                throw new IOException(decodeString("", 99014761 + 546540133, 215355365 - 215355334) + entryName);
            }
            return readAllBytes(input);
        }
    }

    /**
     * Reads to end of stream in 8,192-byte chunks into a buffer starting at 4,096 bytes; the
     * caller owns and closes the stream.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1413159706 - 1413155610);
        byte[] buffer = new byte[-1171934305 + 1171942497];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    /**
     * Two characters per byte in radix 16, so an odd final character is ignored: "0aff" gives {10,
     * -1}. A non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(
                    hex.substring(i * 2, i * 2 + 2), 0xBB6841E8 ^ 0xBB6841F8);
        }
        return result;
    }

    /**
     * Two characters per byte, high nibble first. Masking with 0xFF maps negative bytes to 0..255:
     * byte -1 becomes 255, giving hexDigits[15] twice.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & (0x620D03E8 ^ 0x620D0317);
            result[i * 2] = hexDigits[value >>> 4];
            result[i * 2 + 1] = hexDigits[value & (0x94874BB4 ^ 0x94874BBB)];
        }
        return new String(result);
    }

    /**
     * Both flags are set before throwing, so a caller that catches the exception still leaves the
     * guard faulted.
     */
    private static void failVerification(String message) throws IOException {
        tampered = true;
        VeilSecurityPulse.markFaulted();
        throw new IOException(message);
    }

    /**
     * Returns a string of the same length in which each character is XORed with a mask built from
     * both keys and its index: key1 XORed with index*key2+90 and cut to 14 bits, then XORed with a
     * 12-bit slice of key1 shifted by 0, 4, 8 or 12 bits as the index cycles through four, with
     * the lowest bit always set. The same keys applied twice return the input.
     */
    private static String decodeString(String encoded, int key1, int key2) {
        char[] out = encoded.toCharArray();
        for (int i = 0; i < out.length; i++) {
            int mask = (key1 ^ (i * key2 + 90)) & 0x3FFF;
            mask ^= (key1 >>> ((i & 3) * 4)) & 0x0FFF;
            out[i] ^= mask | 1;
        }
        return new String(out);
    }
}
