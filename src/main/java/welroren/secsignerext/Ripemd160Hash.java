package welroren.secsignerext;

/**
 * The RIPEMD160 hash algorithm.
 */
public class Ripemd160Hash extends HashAlgorithm {

	/**
	 * Hands "RIPEMD160" to HashAlgorithm as the algorithm name.
	 */
	public Ripemd160Hash() {
		super("RIPEMD160");
	}
}
