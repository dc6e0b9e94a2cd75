package welroren.secsignerext;

/**
 * What a retrieval of a URL shares between its attempts: the random source that spaces them out.
 */
public class RetrievalContext {
	private final SeededRandom random;

	public RetrievalContext(SeededRandom random) {
		this.random = random;
	}

	/**
	 * @return the time to wait before the next attempt, 0.5 to 1.5 seconds.
	 */
	long nextPause() {
		// With nextInt(1000) giving 0 to 999, a draw of 237 gives a 737 ms pause.
		return 500 + random.nextInt(1000);
	}
}
