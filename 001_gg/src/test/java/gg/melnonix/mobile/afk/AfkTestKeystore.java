/*
 * A JCA provider named "AndroidKeyStore", registered only when no provider of that name exists. It
 * maps the KeyStore service and AES KeyGenerator to the nested Store and Generator, which share
 * the static KEYS map. Generator puts each new key under the alias from its KeyGenParameterSpec,
 * and Store reads, writes and deletes entries in that same map. Load and store do nothing, so keys
 * last only as long as the JVM process.
 */
package gg.melnonix.mobile.afk;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Test helper: the device's "AndroidKeyStore" (absent under Robolectric) as an in-memory store of AES keys. */
public final class AfkTestKeystore extends Provider {
    /**
     * Alias-to-key map shared by Store and Generator. It is static, so keys carry over from one
     * test to the next in the same process.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public static void install() {
        // Calling this more than once adds nothing after the first registration.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AfkTestKeystore());
    }

    private AfkTestKeystore() {
        super("AndroidKeyStore", "1.0", "in-memory keystore for tests");
        // The JCA creates these classes by reflection from their names, which requires public
        // classes with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { }
        /**
         * Passwords are ignored. A missing alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            // Unknown aliases give null. Known ones are wrapped as secret-key entries.
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only secret keys can be stored; other key types fail the cast.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        /**
         * Keys given as raw bytes are not kept.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored alias holds a key, so this is the same test as engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Set only by the parameter form of engineInit, the form used with a KeyGenParameterSpec.
         */
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            // The size is in bits, so a 256-bit spec gives 32 random bytes.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Storing the key under the spec's alias lets Store hand it back later by that alias.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
