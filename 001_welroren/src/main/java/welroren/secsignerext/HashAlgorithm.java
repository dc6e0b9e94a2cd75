package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A hash algorithm that a signature uses, named as the JCA names it. Hashes the JDK does not
 * know (MD4, RIPEMD-160) come from Bouncy Castle.
 */
public abstract class HashAlgorithm {
	private final String name;

	protected HashAlgorithm(String name) {
		this.name = name;
	}


	/**
	 * Returns the hash of the data.
	 */
	public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			md = MessageDigest.getInstance(name, new BouncyCastleProvider());
		}
		return md.digest(data);
	}
}
