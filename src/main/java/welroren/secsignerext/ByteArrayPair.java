package welroren.secsignerext;

/**
 * A class for associating two byte arrays.
 *
 */
class ByteArrayPair {
	private byte[] first;
	private byte[] second;
	
	/**
	 * Constructor of {@code ByteArrayPair}.
	 * 
	 * @param first the first array of the pair.
	 * @param second the second array of the pair.
	 */
	public ByteArrayPair(byte[] first, byte[] second) {
		// The arrays are stored by reference, so changes the caller makes later show through the
		// getters.
		this.first = first;
		this.second = second;
	}
	
	/**
	 * Obtains the first array of the pair.
	 * 
	 * @return The first array of the pair.
	 */
	public byte[] getFirst() {
		return first;
	}
	
	/**
	 * Obtains the second array of the pair.
	 * 
	 * @return The second array of the pair.
	 */
	public byte[] getSecond() {
		return second;
	}
}
