package welroren.secsignerext;

/**
 * The SHA-512 hash algorithm.
 */
public class Sha512Hash extends HashAlgorithm {

	public Sha512Hash() {
		// Spelled "SHA-512" with a hyphen, as in the standard algorithm name.
		super("SHA-512");
	}
}
