package welroren.secsignerext;

import java.text.ParseException;

/**
 * The key usage extension (2.5.29.15), a BIT STRING: bit 0 digitalSignature, bit 1
 * nonRepudiation.
 */
public class KeyUsageExtension extends WrappedValue {

	public KeyUsageExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		super(oid, critical, value);
	}

	/**
	 * The cast needs the wrapped value to be an Asn1BitString; any other value throws
	 * ClassCastException here.
	 */
	public boolean hasDigitalSignature() {
		return ((Asn1BitString) value).isBitSet(0);
	}

	public boolean hasNonRepudiation() {
		return ((Asn1BitString) value).isBitSet(1);
	}
}
