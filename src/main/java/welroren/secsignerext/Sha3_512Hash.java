package welroren.secsignerext;

/**
 * The SHA3-512 hash algorithm.
 */
public class Sha3_512Hash extends HashAlgorithm {

	public Sha3_512Hash() {
		// SHA3 names put the only hyphen after the 3: "SHA3-512".
		super("SHA3-512");
	}
}
