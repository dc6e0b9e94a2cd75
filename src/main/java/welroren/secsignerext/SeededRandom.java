package welroren.secsignerext;

import java.util.Random;

/**
 * A random source of its own, seeded from another one.
 */
public class SeededRandom extends Random {
	private static final long serialVersionUID = 1L;

	/**
	 * @param source the random source that gives the seed
	 */
	public SeededRandom(Random source) {
		// Draws one long from source, which advances it; equal seeds give equal sequences.
		super(source.nextLong());
	}
}
