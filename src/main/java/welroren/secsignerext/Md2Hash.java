package welroren.secsignerext;

/**
 * The MD2 hash algorithm.
 */
public class Md2Hash extends HashAlgorithm {

	/**
	 * This class adds nothing beyond the name it hands to HashAlgorithm.
	 */
	public Md2Hash() {
		super("MD2");
	}
}
