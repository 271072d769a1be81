package gg.melnonix.mobile.afk.store;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals AFK login commands under an Android Keystore AES key.
 *
 * <p>Blob layout: {@code k1:} followed by base64 of {@code IV(12) || ciphertext || GCM tag},
 * the plaintext a JSON array.
 */
public final class KeystoreSealer implements AfkSealer {

	private static final String PREFIX = "k1:";
	private static final String ALIAS = "projects_afk_login_v1";
	private static final String STORE = "AndroidKeyStore";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int TAG_BITS = 128;
	/**
	 * unseal assumes that the IV returned by cipher.getIV() in seal is always this long.
	 */
	private static final int IV_BYTES = 12;

	/** @return a sealed blob, or {@code ""} for nothing to seal (the key is then never touched). */
	@Override
	public String seal(List<String> commands) throws GeneralSecurityException, IOException {
		// Nothing to seal returns "" before key(true), so no key is created.
		if (commands == null || commands.isEmpty()) return "";

		JsonArray array = new JsonArray();
		for (String command : commands) array.add(command);
		byte[] plain = array.toString().getBytes(StandardCharsets.UTF_8);

		Cipher cipher = Cipher.getInstance(CIPHER);
		// Randomized encryption is required on the key, so the cipher picks the IV and none is
		// passed here.
		cipher.init(Cipher.ENCRYPT_MODE, key(true));
		byte[] iv = cipher.getIV();
		byte[] ciphertext = cipher.doFinal(plain);
		// Zeroes the plaintext bytes once they are no longer needed.
		Arrays.fill(plain, (byte) 0);

		// doFinal's output already ends with the 16-byte tag (128 bits), so the blob is IV, then
		// ciphertext, then tag.
		byte[] blob = new byte[iv.length + ciphertext.length];
		System.arraycopy(iv, 0, blob, 0, iv.length);
		System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
		return PREFIX + Base64.encodeToString(blob, Base64.NO_WRAP);
	}

	/**
	 * @return the commands, or an empty list when the field is empty. Throws when the blob is
	 *         malformed, the Keystore entry is gone or decryption fails.
	 */
	@Override
	public List<String> unseal(String sealed) throws GeneralSecurityException, IOException {
		if (sealed == null || sealed.isEmpty()) return new ArrayList<>();
		// Any other prefix is rejected, not guessed at.
		if (!sealed.startsWith(PREFIX)) throw new GeneralSecurityException("unknown seal");
		byte[] blob = Base64.decode(sealed.substring(PREFIX.length()), Base64.NO_WRAP);
		// The blob must hold at least one byte past the 12-byte IV.
		if (blob.length <= IV_BYTES) throw new GeneralSecurityException("short seal");

		SecretKey key = key(false);
		// Never creates a key here. Text sealed under a forgotten key stays unreadable instead of
		// failing against a fresh key.
		if (key == null) throw new GeneralSecurityException("no key");

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES));
		// Checks the GCM tag; an altered blob or the wrong key makes this throw.
		byte[] plain = cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);

		JsonElement parsed = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8));
		Arrays.fill(plain, (byte) 0);
		List<String> commands = new ArrayList<>();
		if (parsed.isJsonArray()) {
			for (JsonElement element : parsed.getAsJsonArray()) {
				// Numbers and booleans are kept in their string form; nested arrays and objects
				// are dropped.
				if (element.isJsonPrimitive()) commands.add(element.getAsString());
			}
		}
		return commands;
	}

	/** Drop the key, leaving every file sealed under it unreadable. Best effort. */
	@Override
	public void forget() {
		try {
			KeyStore store = KeyStore.getInstance(STORE);
			store.load(null);
			if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
		} catch (Exception ignored) {
			// Nothing to forget, or no Keystore available.
		}
	}

	/**
	 * Synchronized so two first seals cannot both generate a key under the same alias.
	 */
	private static synchronized SecretKey key(boolean create) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(STORE);
		store.load(null);
		KeyStore.Entry existing = store.getEntry(ALIAS, null);
		if (existing instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
		if (!create) return null;

		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
		// AES-256 in GCM mode with no padding, matching CIPHER. The alias ties every sealed blob
		// to this one key.
		generator.init(new KeyGenParameterSpec.Builder(ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.setRandomizedEncryptionRequired(true)
				.build());
		return generator.generateKey();
	}

}
