package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * RSASSA-PSS-params ::= SEQUENCE { hashAlgorithm [0] AlgorithmIdentifier DEFAULT sha1,
 * maskGenAlgorithm [1], saltLength [2], trailerField [3] }. Only the hash is read; the
 * parameters are kept for re-encoding.
 */
public class PssParameters extends Asn1Value {
	private final Asn1Sequence params;
	private final Asn1ObjectIdentifier hashOid;

	/**
	 * @param params the parameters, may be null or empty
	 * @param inheritedHashOid the hash to use when the parameters name none, null for the
	 *        default SHA-1
	 */
	public PssParameters(Asn1Sequence params, Asn1ObjectIdentifier inheritedHashOid) throws ParseException {
		// Null parameters become an empty sequence, so writeTo and print always have a value to
		// work on.
		this.params = null != params ? params : new Asn1Sequence(true);
		// Precedence: a [0] hash in the parameters beats the inherited hash, and the inherited
		// hash beats SHA-1.
		Asn1ObjectIdentifier hash = null != inheritedHashOid ? inheritedHashOid
				: new Asn1ObjectIdentifier(PssHashResolver.DIGEST_SHA1);
		for (int i = 0; i < this.params.size(); i++) {
			Asn1Value element = this.params.get(i);
			// Only [0] is read. The mask generation, salt and trailer elements are skipped, and if
			// [0] repeats, the last one wins.
			if (element instanceof Asn1TaggedObject && 0 == ((Asn1TaggedObject) element).getTagNumber()) {
				Asn1Value algId = ((Asn1TaggedObject) element).getExplicitObject();
				// The [0] content must be an AlgorithmIdentifier sequence, or the cast throws.
				hash = new AlgorithmIdentifier((Asn1Sequence) algId).getAlgorithm();
			}
		}
		this.hashOid = hash;
	}

	public Asn1ObjectIdentifier getHashOid() {
		return hashOid;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		params.writeTo(out);
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		return params.print(indent, indentFirst);
	}
}
