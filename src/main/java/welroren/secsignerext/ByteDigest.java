package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 digest over the bytes given, used to build hash codes.
 */
public class ByteDigest {
	private final MessageDigest digest;

	public ByteDigest() {
		try {
			// Every Java platform must provide SHA-256, so this catch is not expected to run.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("JVM does not know SHA-256: " + e.getMessage());
		}
	}

	public void update(byte[] bytes) {
		digest.update(bytes);
	}

	public byte[] digest() {
		// digest() also resets the MessageDigest, so the same object can start a new hash
		// afterwards.
		return digest.digest();
	}
}
