package welroren.secsignerext;

/**
 * The SHA3-384 hash algorithm.
 */
public class Sha3_384Hash extends HashAlgorithm {

	public Sha3_384Hash() {
		// SHA3 names put the only hyphen after the 3: "SHA3-384".
		super("SHA3-384");
	}
}
