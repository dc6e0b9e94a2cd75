package welroren.secsignerext;

/**
 * The implementation of the {@link Sha384CipherSuite} class for the "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" cipher suite.
 *
 */
public class Aes256GcmCipherSuite extends Sha384CipherSuite {
	@Override
	public int getKeyLength() {
		// 32-byte key, i.e. AES-256.
		return 32;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
	}
	
	@Override
	public int getCipherSuiteId() {
		// 49200 is 0xC030, the IANA code point of this suite.
		return 49200;
	}
}
