package welroren.secsignerext;

/**
 * A TLS cipher suite whose pseudo-random function uses SHA-384.
 */
public abstract class CipherSuite2 extends CipherSuite {
}
