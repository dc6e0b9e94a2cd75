package welroren.secsignerext;

/**
 * The base class of TLS for AEAD-ciphers.
 *
 */
public abstract class AeadCipherBase extends TlsCipherBase {
	/**
	 * Encrypts data. The 12 byte nonce consists of the 4 byte fixed IV of the writing side followed by the 8 byte explicit nonce.
	 * 
	 * @param packet the data to be encrypted.
	 * @param nonce the 8 byte explicit nonce.
	 * @param additionalData the additional data for encryption
	 * 
	 * @return the encrypted data.
	 * 
	 * @throws CryptoException if the encryption has failed.
	 */
	public byte[] encrypt(byte[] packet, byte[] nonce, byte[] additionalData) throws CryptoException {
		// Layout: bytes 0-3 hold the fixed IV, bytes 4-11 the explicit nonce. Only 4 and 8 bytes
		// are copied, so longer inputs are truncated and shorter ones throw.
		byte[] fullNonce = new byte[12];

		// This side encrypts with its own write IV: the server uses serverFixedIv and the client
		// clientFixedIv.
		System.arraycopy(isServer() ? serverFixedIv : clientFixedIv, 0, fullNonce, 0, 4);
		System.arraycopy(nonce, 0, fullNonce, 4, 8);

		return aeadEncrypt(packet, fullNonce, additionalData);
	}

	/**
	 * Decrypts data. The 12 byte nonce consists of the 4 byte fixed IV of the peer followed by the 8 byte explicit nonce.
	 * 
	 * @param packet the data to be decrypted.
	 * @param nonce the 8 byte explicit nonce.
	 * @param additionalData the additional data for encryption.
	 * 
	 * @return the decrypted data.
	 * 
	 * @throws CryptoException if the decryption has failed.
	 */
	public byte[] decrypt(byte[] packet, byte[] nonce, byte[] additionalData) throws CryptoException {
		byte[] fullNonce = new byte[12];
		
		// The IV choice is mirrored from encrypt, because the data was written by the peer;
		// swapping it makes every decryption fail authentication.
		System.arraycopy(isServer() ? clientFixedIv : serverFixedIv, 0, fullNonce, 0, 4);
		System.arraycopy(nonce, 0, fullNonce, 4, 8);

		return aeadDecrypt(packet, fullNonce, additionalData);
	}

	@Override
	public int getFixedIvLength() {
		// Must match the 4 bytes copied into the nonce in encrypt and decrypt.
		return 4;
	}

	/**
	 * Must match the 8 bytes copied after the fixed IV; 4 + 8 gives the 12-byte nonce.
	 */
	public int getExplicitNonceLength() {
		return 8;
	}
}
