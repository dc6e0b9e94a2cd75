package welroren.secsignerext;

/**
 * The MD4 hash algorithm.
 */
public class Md4Hash extends HashAlgorithm {

	/**
	 * This class adds nothing beyond the name it hands to HashAlgorithm.
	 */
	public Md4Hash() {
		super("MD4");
	}
}
