package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record protection of a TLS 1.2 connection: it keeps the write keys and fixed IVs of both sides, taken from
 * the key block, and encrypts with this side's key and decrypts with the peer's.
 */
public abstract class TlsCipherBase {
	protected byte[] clientWriteKey;
	protected byte[] serverWriteKey;
	protected byte[] clientFixedIv;
	protected byte[] serverFixedIv;
	private boolean server;

	/**
	 * Takes the keys and IVs of both sides from the key block.
	 *
	 * @param cipherSuite the negotiated cipher suite, which gives the key length
	 * @param keyBlock the key block: client write key, server write key, client write IV, server write IV
	 * @param server whether this is the server side of the connection
	 */
	public void init(CipherSuite cipherSuite, byte[] keyBlock, boolean server) {
		int keyLength = cipherSuite.getKeyLength();
		int ivLength = getFixedIvLength();
		// The key block is read as consecutive slices. With keyLength 16 and ivLength 4 these are
		// bytes 0-15 (client key), 16-31 (server key), 32-35 (client IV) and 36-39 (server IV), so
		// 2*(keyLength+ivLength) = 40 bytes are used.
		clientWriteKey = Arrays.copyOfRange(keyBlock, 0, keyLength);
		serverWriteKey = Arrays.copyOfRange(keyBlock, keyLength, 2 * keyLength);
		clientFixedIv = Arrays.copyOfRange(keyBlock, 2 * keyLength, 2 * keyLength + ivLength);
		serverFixedIv = Arrays.copyOfRange(keyBlock, 2 * keyLength + ivLength, 2 * (keyLength + ivLength));
		this.server = server;
	}

	public boolean isServer() {
		return server;
	}

	/**
	 * @return the length of the fixed IV of each side in bytes.
	 */
	public abstract int getFixedIvLength();

	/**
	 * Encrypts with AES-GCM under this side's write key; the 16 byte tag follows the cipher text.
	 */
	protected byte[] aeadEncrypt(byte[] packet, byte[] nonce, byte[] additionalData) throws CryptoException {
		// Each side encrypts with its own write key. The peer decrypts with the same key, picked
		// by the opposite flag in aeadDecrypt.
		return aead(Cipher.ENCRYPT_MODE, server ? serverWriteKey : clientWriteKey, packet, nonce, additionalData);
	}

	/**
	 * Decrypts with AES-GCM under the peer's write key and checks the tag.
	 */
	protected byte[] aeadDecrypt(byte[] packet, byte[] nonce, byte[] additionalData) throws CryptoException {
		return aead(Cipher.DECRYPT_MODE, server ? clientWriteKey : serverWriteKey, packet, nonce, additionalData);
	}

	private static byte[] aead(int mode, byte[] key, byte[] packet, byte[] nonce, byte[] additionalData) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The nonce is used as the whole GCM IV. With a 128-bit tag, the cipher text of a
			// decryption must end with 16 tag bytes.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
			// Additional data is optional; null means none is authenticated.
			if (null != additionalData)
				cipher.updateAAD(additionalData);
			// On decryption a wrong tag raises AEADBadTagException, a GeneralSecurityException, so
			// it reaches the caller as CryptoException.
			return cipher.doFinal(packet);
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException("AES-GCM " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed: " + e);
		}
	}
}
