package welroren.secsignerext;

/**
 * A TLS cipher suite whose pseudo-random function uses SHA-384.
 */
public abstract class Sha384CipherSuite extends CipherSuite {
}
