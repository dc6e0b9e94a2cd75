package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ein Schritt beim Dekodieren eines Datenstroms.
 */
abstract class FilterDecoder {
	/** Der Typ des Werts, den {@link #decodeValue} liefert. */
	final Class<?> valueType;

	/**
	 * valueType records the class that decodeValue returns, so callers can check the result before
	 * casting.
	 */
	FilterDecoder(Class<?> valueType) {
		this.valueType = valueType;
	}

	/**
	 * @return der Datenstrom mit diesem Schritt dekodiert.
	 */
	abstract InputStream decode(String filterName, InputStream inputStream, long streamLength, StreamHeader streamHeader, byte[] previousFilterOutput, int options) throws IOException;

	/**
	 * @return der Wert, den dieser Schritt aus dem Kopf liest.
	 */
	abstract Object decodeValue(StreamHeader streamHeader, InputStream inputStream);
}
