package welroren.secsignerext;

/**
 * A hash algorithm that a signature uses, named as the JCA names it.
 */
public abstract class HashAlgorithm {
	private final String name;

	/**
	 * Subclasses pass the JCA name, such as "SHA-256", and toString returns it unchanged.
	 */
	protected HashAlgorithm(String name) {
		this.name = name;
	}


	/**
	 * Returns the JCA name of the algorithm.
	 */
	@Override
	public String toString() {
		return name;
	}
}
