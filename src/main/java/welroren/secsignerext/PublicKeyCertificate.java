/*
 * Parses a DER certificate into the CertificateBase fields, the subject, the public key algorithm,
 * an RSA modulus and exponent, and the extensions. Both constructors store the sequence and run
 * parse once, and getSequence hands back that same sequence as it was read. print renders the
 * parsed fields as an indented text block.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * An X.509 public key certificate, parsed from its DER form:
 * Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue BIT STRING }.
 * It re-encodes to the bytes it was read from.
 */
public class PublicKeyCertificate extends CertificateBase {
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

	private final Asn1Sequence certSequence;
	private X500Name subject;
	private AlgorithmIdentifier publicKeyAlgorithm;
	private ASN1Integer modulus;
	private ASN1Integer exponent;

	public PublicKeyCertificate(byte[] certBytes) throws ParseException {
		this(toSequence(DerDecoder.decodeBytes(certBytes)));
	}

	public PublicKeyCertificate(Asn1Sequence certSequence) throws ParseException {
		this.certSequence = certSequence;
		parse();
	}

	/**
	 * The type is checked before the cast, so DER input whose top value is not a SEQUENCE gives a
	 * ParseException naming the decoded class instead of a ClassCastException.
	 */
	private static Asn1Sequence toSequence(Asn1Value value) throws ParseException {
		if (!(value instanceof Asn1Sequence))
			throw new ParseException("Invalid certificate class: " + value.getClass().getName(), 0);
		return (Asn1Sequence) value;
	}

	/**
	 * TBSCertificate ::= SEQUENCE { version [0] DEFAULT v1, serialNumber, signature, issuer,
	 * validity, subject, subjectPublicKeyInfo, issuerUniqueID [1], subjectUniqueID [2],
	 * extensions [3] }
	 */
	private void parse() throws ParseException {
		Asn1Sequence tbs = (Asn1Sequence) certSequence.get(0);
		int index = 0;
		// version defaults to zero (v1) when no tagged element comes first, and index then starts
		// at the serial number. Every later field shifts by one: with the [0] version present,
		// serialNumber is tbs element 1, and without it, element 0.
		version = BigInteger.ZERO;
		if (tbs.get(0) instanceof Asn1TaggedObject) {
			version = ((ASN1Integer) ((Asn1TaggedObject) tbs.get(0)).getExplicitObject()).getBigInteger();
			index++;
		}
		serialNumber = ((ASN1Integer) tbs.get(index++)).getBigInteger();
		index++; // the signature algorithm, read from the outer sequence below
		issuer = new X500Name((Asn1Sequence) tbs.get(index++));
		Asn1Sequence validity = (Asn1Sequence) tbs.get(index++);
		validFrom = (DerTime) validity.get(0);
		validUntil = (DerTime) validity.get(1);
		subject = new X500Name((Asn1Sequence) tbs.get(index++));
		Asn1Sequence publicKeyInfo = (Asn1Sequence) tbs.get(index++);
		publicKeyAlgorithm = new AlgorithmIdentifier((Asn1Sequence) publicKeyInfo.get(0));
		// Only RSA keys are unpacked, because their BIT STRING content is itself DER holding the
		// modulus and the exponent. For other algorithms both fields stay null, which getModulus,
		// getExponent and print test for.
		if (publicKeyAlgorithm.getAlgorithm().matches(RSA_ENCRYPTION)) {
			byte[] key = ((Asn1BitString) publicKeyInfo.get(1)).getBytes();
			Asn1Sequence rsaKey = (Asn1Sequence) DerDecoder.decodeBytes(key);
			modulus = (ASN1Integer) rsaKey.get(0);
			exponent = (ASN1Integer) rsaKey.get(1);
		}
		extensions = new LinkedList<CertExtension>();
		// The remaining elements are all cast to tagged objects, and only tag 3 holds extensions.
		// An IOException from CertExtension.parse becomes a ParseException whose offset is the
		// extension's position in the list.
		for (; index < tbs.size(); index++) {
			Asn1TaggedObject tagged = (Asn1TaggedObject) tbs.get(index);
			if (3 != tagged.getTagNumber())
				continue; // unique IDs are not read
			Asn1Sequence extSeq = (Asn1Sequence) tagged.getExplicitObject();
			for (int i = 0; i < extSeq.size(); i++) {
				try {
					extensions.add(CertExtension.parse((Asn1Sequence) extSeq.get(i)));
				} catch (IOException e) {
					throw new ParseException("Cannot parse certificate extension: " + e.getMessage(), i);
				}
			}
		}
		// The signature algorithm is read from the outer Certificate sequence. isVersion2 is set
		// when that AlgorithmIdentifier holds more than one element.
		AlgorithmIdentifier algId = new AlgorithmIdentifier((Asn1Sequence) certSequence.get(1));
		signatureAlgorithm = algId.getAlgorithm();
		isVersion2 = (algId.size() > 1);
		signatureValue = ((Asn1BitString) certSequence.get(2)).getBytes();
	}

	@Override
	protected Asn1Sequence getSequence() {
		return certSequence;
	}

	public X500Name getSubject() {
		return subject;
	}

	public List<CertExtension> getExtensions() {
		return extensions;
	}

	/**
	 * Returns the RSA modulus, or null for a key of another type.
	 */
	public BigInteger getModulus() {
		return null == modulus ? null : modulus.getBigInteger();
	}

	public BigInteger getExponent() {
		return null == exponent ? null : exponent.getBigInteger();
	}

	/**
	 * Returns the RSA modulus as encoded, with a leading 0 byte when its top bit is set.
	 */
	public byte[] getModulusBytes() {
		return null == modulus ? null : modulus.contents;
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		final String s1 = indent + "    ";
		final String s2 = indent + "        ";
		StringBuffer sb = new StringBuffer();
		if (indentFirst)
			sb.append(indent);
		sb.append("{\n");
		// The version is stored zero-based, as encoded, so adding one prints the usual name: 2
		// becomes "v3".
		sb.append(s1 + "version = v" + (version.intValue() + 1) + '\n');
		sb.append(s1 + "serialNumber = " + serialNumber.toString(10) + '\n');
		sb.append(s1 + "issuer =\n" + issuer.print(s1, true) + '\n');
		sb.append(s1 + "valid not before = " + validFrom + '\n');
		sb.append(s1 + "valid not after = " + validUntil + '\n');
		sb.append(s1 + "subject =\n" + subject.print(s1, true) + '\n');
		sb.append(s1 + "public key algorithm = " + publicKeyAlgorithm.getAlgorithm() + '\n');
		if (null != modulus)
			sb.append(s1 + "modulus = " + HexUtil.toHex(getModulusBytes()) + '\n' + s1 + "exponent = " + exponent + '\n');
		sb.append(s1 + "extensions =\n" + s1 + "{\n");
		// Each extension starts on its own line with its OID indented by s2, then " (critical)"
		// when set. The extension's own printing follows on the same line because indentFirst is
		// false.
		for (CertExtension extension : extensions) {
			sb.append(extension.getOid().print(s2, true));
			sb.append(extension.critical ? " (critical) = " : " = ");
			sb.append(extension.print(s2, false) + '\n');
		}
		sb.append(s1 + "}\n");
		sb.append(s1 + "signatureAlgorithm = " + signatureAlgorithm + '\n');
		sb.append(s1 + "signatureValue =");
		writeSignatureValue(signatureValue, sb, s2, false);
		sb.append('\n' + indent + "}");
		return sb.toString();
	}
}
