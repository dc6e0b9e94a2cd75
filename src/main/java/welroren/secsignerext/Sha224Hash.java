package welroren.secsignerext;

/**
 * The SHA-224 hash algorithm.
 */
public class Sha224Hash extends HashAlgorithm {

	public Sha224Hash() {
		// Spelled "SHA-224" with a hyphen, as in the standard algorithm name.
		super("SHA-224");
	}
}
