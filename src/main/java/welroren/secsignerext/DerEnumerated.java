package welroren.secsignerext;

/**
 * The ENUMERATED value that the DER decoder builds.
 */
public class DerEnumerated extends Asn1Enumerated {

	public DerEnumerated(byte[] contents) {
		// Tag 10 from the decoder maps to this class of its own.
		super(contents);
	}
}
