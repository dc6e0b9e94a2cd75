package welroren.secsignerext;

/**
 * The SHA3-256 hash algorithm.
 */
public class Sha3_256Hash extends HashAlgorithm {

	public Sha3_256Hash() {
		// SHA3 names put the only hyphen after the 3: "SHA3-256".
		super("SHA3-256");
	}
}
