package welroren.secsignerext;

/**
 * The SHA-384 hash algorithm.
 */
public class Sha384Hash extends HashAlgorithm {

	public Sha384Hash() {
		// Spelled "SHA-384" with a hyphen, as in the standard algorithm name.
		super("SHA-384");
	}
}
