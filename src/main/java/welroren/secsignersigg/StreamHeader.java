package welroren.secsignersigg;

import java.util.List;

/**
 * Wie ein Datenstrom zu dekodieren ist: seine Filter (/Filter) und die Parameter des Praediktors
 * aus /DecodeParms.
 */
class StreamHeader {
	/** Die Filter in ihrer Reihenfolge. */
	final List<String> filters;
	/**
	 * Die Parameter des PNG-Praediktors (Predictor &gt;= 10), sonst null: [0] die Bytes einer Zeile
	 * ohne das Kennbyte.
	 */
	byte[] predictorParams;

	/**
	 * The filter list is kept as given; predictorParams stays null until a PNG predictor is set.
	 */
	StreamHeader(List<String> filters) {
		this.filters = filters;
	}
}
