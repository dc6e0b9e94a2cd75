package welroren.secsignerext;

/**
 * The SHA3-224 hash algorithm.
 */
public class Sha3_224Hash extends HashAlgorithm {

	public Sha3_224Hash() {
		// SHA3 names put the only hyphen after the 3: "SHA3-224".
		super("SHA3-224");
	}
}
