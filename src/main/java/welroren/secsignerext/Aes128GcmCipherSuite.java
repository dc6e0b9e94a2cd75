package welroren.secsignerext;

/**
 * The implementation of the {@link CipherSuite} class for the "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" cipher suite.
 *
 */
public class Aes128GcmCipherSuite extends CipherSuite {
	@Override
	public int getKeyLength() {
		// 16-byte key, i.e. AES-128.
		return 16;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	}
	
	@Override
	public int getCipherSuiteId() {
		// 49199 is 0xC02F, the IANA code point of this suite.
		return 49199;
	}
}
