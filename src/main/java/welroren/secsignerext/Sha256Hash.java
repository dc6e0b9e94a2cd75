package welroren.secsignerext;

/**
 * The SHA-256 hash algorithm.
 */
public class Sha256Hash extends HashAlgorithm {

	public Sha256Hash() {
		// Spelled "SHA-256" with a hyphen, as in the standard algorithm name.
		super("SHA-256");
	}
}
