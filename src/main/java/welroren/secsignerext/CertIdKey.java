package welroren.secsignerext;

import java.util.Arrays;

/**
 * A byte array used as a map key (an encoded OID, an issuer name, a certificate ID), compared by
 * its contents.
 */
public class CertIdKey implements Comparable<CertIdKey> {
	private final byte[] key;

	/**
	 * The array is stored as given, not copied, so changing its contents after use as a key
	 * changes this key's hash and ordering.
	 */
	public CertIdKey(byte[] key) {
		this.key = key;
	}

	@Override
	public int compareTo(CertIdKey other) {
		return ByteUtil.compare(key, other.key, false);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CertIdKey && ByteUtil.areEqual(key, ((CertIdKey) obj).key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}
}
