package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;

/**
 * The signed attributes of a CMS SignerInfo: SET OF Attribute, each an OID with a SET of values.
 * The values are read as AttrCertificate.parseAttributes reads the attributes of an attribute
 * certificate.
 */
public class SignedAttributes extends Asn1Value {
	private final Asn1Sequence set;
	private final HashMap<Asn1ObjectIdentifier, CertExtension[]> attributes;

	public SignedAttributes(Asn1Sequence set) throws ParseException {
		this.set = set;
		this.attributes = AttrCertificate.parseAttributes(set);
	}

	/**
	 * Returns the first value of the attribute with the given OID, or null if there is none.
	 */
	public Asn1Value getAttributeValue(String oid) {
		// Wrapping the string makes the lookup use Asn1ObjectIdentifier equality, the key type of
		// the map.
		CertExtension[] values = attributes.get(new Asn1ObjectIdentifier(oid));
		// Only the first value is returned; further values of the attribute are not reachable
		// through this method.
		return (null == values) ? null : values[0].value;
	}

	/**
	 * The SET as it was read; a signature covers the attributes in this encoding.
	 */
	@Override
	public byte[] getEncoded() {
		return set.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		String ind1 = indent + "    ";
		// The attribute text is trimmed, and each of its lines is indented one level below the
		// braces.
		return (indentFirst ? indent : "") + "{\n"
				+ ind1 + AttrCertificate.attributesToString(attributes).trim().replace("\n", "\n" + ind1) + '\n'
				+ indent + "}";
	}
}
