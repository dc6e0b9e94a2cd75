/*
 * Converts object identifiers between their DER contents octets and dotted text, and names the
 * OIDs that other code compares against. Each arc is stored in base 128, with the high bit set on
 * every octet but the last of that arc, and the first two arcs are folded into a single value, 40
 * times the first plus the second. The byte constructor decodes to text, and the string
 * constructor encodes to contents through writeArc. Both set tag 6 and the dotted form, which
 * toOidString, matches and print read, while equalsEncoded compares the whole encoding from
 * getEncoded.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An ASN.1 OBJECT IDENTIFIER, with the dotted forms of the OIDs the program knows. OIDs in the
 * arc 1.3.6.1.4.1.32473 (the IANA documentation enterprise number) stand for vendor OIDs whose
 * real values are not known here; such an extension is then only not recognised.
 */
public class Asn1ObjectIdentifier extends Asn1Value {
	// X.520 / PKCS#9 / RFC 3739 name attributes and other names
	public static final String COMMON_NAME = "2.5.4.3";
	public static final String SURNAME = "2.5.4.4";
	public static final String SERIAL_NUMBER = "2.5.4.5";
	public static final String COUNTRY = "2.5.4.6";
	public static final String LOCALITY = "2.5.4.7";
	public static final String STATE_OR_PROVINCE = "2.5.4.8";
	public static final String STREET_ADDRESS = "2.5.4.9";
	public static final String ORGANIZATION = "2.5.4.10";
	public static final String ORGANIZATIONAL_UNIT = "2.5.4.11";
	public static final String TITLE = "2.5.4.12";
	public static final String DESCRIPTION = "2.5.4.13";
	public static final String GIVEN_NAME = "2.5.4.42";
	public static final String PSEUDONYM = "2.5.4.65";
	public static final String EMAIL_ADDRESS = "1.2.840.113549.1.9.1";
	/**
	 * USER_ID and DOMAIN_COMPONENT share the pilot attribute arc 0.9.2342.19200300.100.1.
	 */
	public static final String USER_ID = "0.9.2342.19200300.100.1.1";
	public static final String DOMAIN_COMPONENT = "0.9.2342.19200300.100.1.25";
	/**
	 * The RFC 3739 personal data attributes are arcs 1 to 4 under 1.3.6.1.5.5.7.9.
	 */
	public static final String DATE_OF_BIRTH = "1.3.6.1.5.5.7.9.1";
	public static final String PLACE_OF_BIRTH = "1.3.6.1.5.5.7.9.2";
	public static final String GENDER = "1.3.6.1.5.5.7.9.3";
	public static final String COUNTRY_OF_CITIZENSHIP = "1.3.6.1.5.5.7.9.4";
	/**
	 * This arc lies in the same Common PKI branch 1.3.36.8.3 as the constants further down.
	 */
	public static final String NAME_AT_BIRTH = "1.3.36.8.3.14";
	public static final String MS_PRINCIPAL_NAME = "1.3.6.1.4.1.311.20.2.3";
	/**
	 * permanentIdentifier is an otherName form under 1.3.6.1.5.5.7.8.
	 */
	public static final String PERMANENT_IDENTIFIER = "1.3.6.1.5.5.7.8.3";
	public static final String PERSON_NAME = "1.3.6.1.4.1.32473.1.1";
	public static final String ZEFIX_ID = "1.3.6.1.4.1.32473.1.2";
	public static final String CZECH_IK_MPSV = "1.3.6.1.4.1.32473.1.3";
	public static final String OID_OTHER_NAME = "1.3.6.1.4.1.32473.1.4";

	// id-ce certificate and CRL extensions
	public static final String SUBJECT_DIRECTORY_ATTRIBUTES = "2.5.29.9";
	/**
	 * The standard extensions sit under 2.5.29; an extension's identifier is tested against them
	 * with matches.
	 */
	public static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
	public static final String KEY_USAGE = "2.5.29.15";
	public static final String PRIVATE_KEY_USAGE_PERIOD = "2.5.29.16";
	public static final String SUBJECT_ALT_NAME = "2.5.29.17";
	public static final String ISSUER_ALT_NAME = "2.5.29.18";
	public static final String BASIC_CONSTRAINTS = "2.5.29.19";
	public static final String CRL_NUMBER = "2.5.29.20";
	/**
	 * REASON_CODE, HOLD_INSTRUCTION_CODE, INVALIDITY_DATE and CERTIFICATE_ISSUER are CRL entry
	 * extensions, whereas CRL_NUMBER, DELTA_CRL_INDICATOR and ISSUING_DISTRIBUTION_POINT apply to
	 * a whole CRL.
	 */
	public static final String REASON_CODE = "2.5.29.21";
	public static final String HOLD_INSTRUCTION_CODE = "2.5.29.23";
	public static final String INVALIDITY_DATE = "2.5.29.24";
	public static final String DELTA_CRL_INDICATOR = "2.5.29.27";
	public static final String ISSUING_DISTRIBUTION_POINT = "2.5.29.28";
	public static final String CERTIFICATE_ISSUER = "2.5.29.29";
	public static final String NAME_CONSTRAINTS = "2.5.29.30";
	public static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";
	public static final String CERTIFICATE_POLICIES = "2.5.29.32";
	/**
	 * anyPolicy is arc 0 below certificatePolicies; since matches tests equality, it matches only
	 * itself and not its parent.
	 */
	public static final String ANY_POLICY = "2.5.29.32.0";
	public static final String POLICY_MAPPINGS = "2.5.29.33";
	public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
	public static final String POLICY_CONSTRAINTS = "2.5.29.36";
	public static final String EXTENDED_KEY_USAGE = "2.5.29.37";
	public static final String FRESHEST_CRL = "2.5.29.46";
	public static final String INHIBIT_ANY_POLICY = "2.5.29.54";
	public static final String NO_REVOCATION_AVAILABLE = "2.5.29.56";

	// PKIX private extensions
	public static final String AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
	/**
	 * All PKIX private extensions share the arc 1.3.6.1.5.5.7.1.
	 */
	public static final String BIOMETRIC_INFO = "1.3.6.1.5.5.7.1.2";
	public static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
	public static final String AUDIT_IDENTITY = "1.3.6.1.5.5.7.1.4";
	public static final String AA_CONTROLS = "1.3.6.1.5.5.7.1.6";
	public static final String SUBJECT_INFO_ACCESS = "1.3.6.1.5.5.7.1.11";
	public static final String LOGOTYPE = "1.3.6.1.5.5.7.1.12";
	public static final String PROXY_CERT_INFO = "1.3.6.1.5.5.7.1.14";

	// OCSP extensions
	public static final String OCSP_NONCE = "1.3.6.1.5.5.7.48.1.2";
	/**
	 * The OCSP extensions are arcs under 1.3.6.1.5.5.7.48.1, whose arc 1 is OCSP_BASIC further
	 * down.
	 */
	public static final String OCSP_CRL_ID = "1.3.6.1.5.5.7.48.1.3";
	public static final String OCSP_RESPONSE_TYPES = "1.3.6.1.5.5.7.48.1.4";
	public static final String OCSP_NO_CHECK = "1.3.6.1.5.5.7.48.1.5";
	public static final String OCSP_ARCHIVE_CUTOFF = "1.3.6.1.5.5.7.48.1.6";
	public static final String OCSP_SERVICE_LOCATOR = "1.3.6.1.5.5.7.48.1.7";

	// ETSI QC statements
	public static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
	/**
	 * QC_COMPLIANCE marks a qualified certificate and QC_SSCD a key held in a qualified signature
	 * creation device.
	 */
	public static final String QC_SSCD = "0.4.0.1862.1.4";
	public static final String QC_PDS = "0.4.0.1862.1.5";
	public static final String QC_TYPE = "0.4.0.1862.1.6";
	/**
	 * The three QcType values are child arcs of QC_TYPE, so each must be compared on its own.
	 */
	public static final String QC_TYPE_ESIGN = "0.4.0.1862.1.6.1";
	public static final String QC_TYPE_ESEAL = "0.4.0.1862.1.6.2";
	public static final String QC_TYPE_WEB = "0.4.0.1862.1.6.3";

	// Netscape
	public static final String NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";
	/**
	 * The Netscape extensions are consecutive arcs under 2.16.840.1.113730.1.
	 */
	public static final String NETSCAPE_BASE_URL = "2.16.840.1.113730.1.2";
	public static final String NETSCAPE_REVOCATION_URL = "2.16.840.1.113730.1.3";
	public static final String NETSCAPE_CA_REVOCATION_URL = "2.16.840.1.113730.1.4";
	public static final String NETSCAPE_RENEWAL_URL = "2.16.840.1.113730.1.7";
	public static final String NETSCAPE_CA_POLICY_URL = "2.16.840.1.113730.1.8";
	public static final String NETSCAPE_SSL_SERVER_NAME = "2.16.840.1.113730.1.12";
	public static final String NETSCAPE_COMMENT = "2.16.840.1.113730.1.13";
	public static final String NETSCAPE_CERT_SEQUENCE = "1.3.6.1.4.1.32473.2.1";
	public static final String NETSCAPE_CERT_RENEWAL_TIME = "1.3.6.1.4.1.32473.2.2";
	public static final String NETSCAPE_REVOCATION_DATE = "1.3.6.1.4.1.32473.2.3";
	public static final String NETSCAPE_POLICY_URL = "1.3.6.1.4.1.32473.2.4";

	// Common PKI (ISIS-MTT)
	public static final String DATE_OF_CERT_GEN = "1.3.36.8.3.1";
	/**
	 * These Common PKI extensions differ only in the last arc under 1.3.36.8.3.
	 */
	public static final String PROCURATION = "1.3.36.8.3.2";
	public static final String ADMISSION = "1.3.36.8.3.3";
	public static final String MONETARY_LIMIT = "1.3.36.8.3.4";
	public static final String DECLARATION_OF_MAJORITY = "1.3.36.8.3.5";
	public static final String ICCSN = "1.3.36.8.3.6";
	public static final String RESTRICTION = "1.3.36.8.3.8";
	public static final String CERT_HASH = "1.3.36.8.3.13";
	public static final String ADDITIONAL_INFORMATION = "1.3.36.8.3.15";
	/** Common PKI liabilityLimitationFlag, a BOOLEAN */
	public static final String BOOLEAN_EXTENSION = "0.2.262.1.10.12.0";
	public static final String VALIDITY_MODEL = "1.3.6.1.4.1.8301.3.5";

	// others
	public static final String ENTRUST_VERSION = "1.2.840.113533.7.65.0";
	public static final String BOOLEAN_EXTENSION_ALT = "1.3.6.1.4.1.32473.3.1";
	public static final String COMMENT = "1.3.6.1.4.1.32473.3.2";
	public static final String CERT_PROFILE = "1.3.6.1.4.1.32473.3.3";
	public static final String ORGANIZATION_INFO = "1.3.6.1.4.1.32473.3.4";
	public static final String PERSONAL_DATA = "1.3.6.1.4.1.32473.3.5";
	public static final String NTP_TIME = "1.3.6.1.4.1.32473.3.6";
	public static final String TIMING_POLICY = "1.3.6.1.4.1.32473.3.7";
	public static final String DEFAULT_WRAPPER_OID = "1.3.6.1.4.1.32473.3.8";
	/** X.509 attributeCertificate attribute type, which leads a wrapped attribute certificate */
	public static final String OID_ATTR_CERT_V2 = "2.5.4.58";
	/** id-ct-TSTInfo */
	public static final String TST_INFO = "1.2.840.113549.1.9.16.1.4";
	/** CMS content type id-signedData */
	public static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
	/** CMS signing-time attribute */
	public static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
	/** id-pkix-ocsp-basic, the response type of a BasicOCSPResponse */
	public static final String OCSP_BASIC = "1.3.6.1.5.5.7.48.1.1";

	// signature algorithms, named by their hash
	public static final String OID_RSA_PSS = "1.2.840.113549.1.1.10";
	/**
	 * The PKCS#1 signature OIDs differ only in their last arc, for example 11 for SHA-256 with
	 * RSA; for RSA-PSS the hash is given in the algorithm parameters, not in the OID.
	 */
	public static final String OID_MD2 = "1.2.840.113549.1.1.2";
	public static final String OID_MD4 = "1.2.840.113549.1.1.3";
	public static final String OID_MD5 = "1.2.840.113549.1.1.4";
	public static final String OID_SHA1 = "1.2.840.113549.1.1.5";
	public static final String OID_SHA256 = "1.2.840.113549.1.1.11";
	public static final String OID_SHA384 = "1.2.840.113549.1.1.12";
	public static final String OID_SHA512 = "1.2.840.113549.1.1.13";
	public static final String OID_SHA224 = "1.2.840.113549.1.1.14";
	/**
	 * Under 2.16.840.1.101.3.4.3, arcs 13 to 16 are RSA with SHA-3, while arcs 9 to 12, the _ALT
	 * constants further down, are ECDSA with SHA-3.
	 */
	public static final String OID_SHA3_224 = "2.16.840.1.101.3.4.3.13";
	public static final String OID_SHA3_256 = "2.16.840.1.101.3.4.3.14";
	public static final String OID_SHA3_384 = "2.16.840.1.101.3.4.3.15";
	public static final String OID_SHA3_512 = "2.16.840.1.101.3.4.3.16";
	public static final String OID_RIPEMD160 = "1.3.36.3.3.1.2";
	// ECDSA
	public static final String OID_SHA224_ALT = "1.2.840.10045.4.3.1";
	/**
	 * Each _ALT constant pairs ECDSA with the same hash as the RSA constant of the same name.
	 */
	public static final String OID_SHA256_ALT = "1.2.840.10045.4.3.2";
	public static final String OID_SHA384_ALT = "1.2.840.10045.4.3.3";
	public static final String OID_SHA512_ALT = "1.2.840.10045.4.3.4";
	public static final String OID_SHA3_224_ALT = "2.16.840.1.101.3.4.3.9";
	public static final String OID_SHA3_256_ALT = "2.16.840.1.101.3.4.3.10";
	public static final String OID_SHA3_384_ALT = "2.16.840.1.101.3.4.3.11";
	public static final String OID_SHA3_512_ALT = "2.16.840.1.101.3.4.3.12";

	/**
	 * Both constructors set this field, the byte constructor from the decoded octets and the
	 * string constructor from the caller's text.
	 */
	private final String dotted;

	/**
	 * Decodes the contents octets of an OBJECT IDENTIFIER.
	 */
	public Asn1ObjectIdentifier(byte[] contents) throws ParseException {
		tagNo = 6;
		setContents(contents);
		// Empty contents, or a last octet that still has its continuation bit, would leave the
		// final arc unfinished, so both are rejected; the ParseException offset is always 0.
		if (0 == contents.length || (contents[contents.length - 1] & 0x80) != 0)
			throw new ParseException("Truncated object identifier " + HexUtil.toHex(contents), 0);
		StringBuilder sb = new StringBuilder();
		// A BigInteger holds the arc being built, since a single arc may exceed 64 bits.
		BigInteger arc = BigInteger.ZERO;
		// Example: contents 2A 86 48 86 F7 0D 01 01 0B. The octets 86 48 give 6*128+72 = 840, and
		// 86 F7 0D give 6*16384+119*128+13 = 113549, so the text is 1.2.840.113549.1.1.11.
		for (byte b : contents) {
			// Each octet adds its low seven bits below the bits already gathered, and an octet
			// with the high bit clear ends the arc.
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			if ((b & 0x80) == 0) {
				if (0 == sb.length()) {
					// The first value carries two arcs. Below 80 it splits into value/40 and
					// value%40; from 80 up the first arc is 2 and the second is the value minus
					// 80. So 0x2A = 42 gives 1.2, and 0x55 = 85 gives 2.5.
					int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
					sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
				} else {
					sb.append('.').append(arc);
				}
				// Without this reset, the bits of the finished arc would shift into the next one.
				arc = BigInteger.ZERO;
			}
		}
		this.dotted = sb.toString();
	}

	/**
	 * Builds the OID from its dotted form, as in the constants of this class.
	 */
	public Asn1ObjectIdentifier(String dotted) {
		tagNo = 6;
		// The text is kept exactly as given, so an arc written with a leading zero encodes the
		// same but no longer equals the constant in matches.
		this.dotted = dotted;
		// The text needs at least two numeric arcs; with fewer, arcs[1] is out of bounds, and a
		// non-digit arc throws NumberFormatException.
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
		for (int i = 2; i < arcs.length; i++)
			writeArc(out, new BigInteger(arcs[i]));
		setContents(out.toByteArray());
	}

	private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
		// This is the number of seven-bit groups, rounded up and at least one, so arc 0 still
		// writes the single octet 00; 840 has 10 bits, and (10+6)/7 = 2 groups.
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		// Groups are written highest first with 0x80 on all but the last, so 840 becomes 86 48 and
		// 113549 becomes 86 F7 0D.
		for (int i = groups - 1; i >= 0; i--) {
			int b = arc.shiftRight(7 * i).intValue() & 0x7F;
			out.write(i > 0 ? b | 0x80 : b);
		}
	}

	public String toOidString() {
		return dotted;
	}

	/**
	 * Tells whether this OID is the one given in dotted form.
	 */
	public boolean matches(String oid) {
		// This is string equality, not a prefix test, so 2.5.29.32.0 does not match 2.5.29.32.
		return dotted.equals(oid);
	}

	/**
	 * Tells whether this OID has the given full DER encoding.
	 */
	public boolean equalsEncoded(byte[] encoded) {
		return ByteUtil.areEqual(getEncoded(), encoded);
	}

	@Override
	public byte[] getEncoded() {
		// The base encoding declares IOException; wrapping it in an unchecked exception lets
		// equalsEncoded and other callers use the encoding without a throws clause.
		try {
			return super.getEncoded();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot encode " + dotted + ": " + e.getMessage());
		}
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + dotted;
	}
}
