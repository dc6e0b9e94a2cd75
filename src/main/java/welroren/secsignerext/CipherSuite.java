package welroren.secsignerext;

/**
 * A TLS cipher suite: its IANA code point and the length of its write keys.
 */
public abstract class CipherSuite {
	/**
	 * @return the length of each write key in bytes.
	 */
	public abstract int getKeyLength();

	/**
	 * @return the IANA code point of the suite.
	 */
	public abstract int getCipherSuiteId();
}
