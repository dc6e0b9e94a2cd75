package welroren.secsignerext;

/**
 * The MD5 hash algorithm.
 */
public class Md5Hash extends HashAlgorithm {

	/**
	 * This class adds nothing beyond the name it hands to HashAlgorithm.
	 */
	public Md5Hash() {
		super("MD5");
	}
}
