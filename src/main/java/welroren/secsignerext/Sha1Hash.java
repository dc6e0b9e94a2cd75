package welroren.secsignerext;

/**
 * The SHA-1 hash algorithm.
 */
public class Sha1Hash extends HashAlgorithm {

	public Sha1Hash() {
		// The standard algorithm name takes a hyphen: "SHA-1", not "SHA1".
		super("SHA-1");
	}
}
