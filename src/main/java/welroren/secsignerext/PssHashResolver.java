/*
 * Maps the dotted string of a hash algorithm OID to a new HashAlgorithm instance through a switch,
 * and raises a ParseException that names any OID it does not list, so callers get a checked error
 * rather than null.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Maps the hash OID of RSA-PSS parameters to its hash algorithm.
 */
public class PssHashResolver {
	/**
	 * Package-private so that PssParameters builds its default SHA-1 OID from the same string that
	 * this switch matches.
	 */
	static final String DIGEST_SHA1 = "1.3.14.3.2.26";

	public static HashAlgorithm resolve(Asn1ObjectIdentifier hashOid) throws ParseException {
		switch (hashOid.toOidString()) {
		case DIGEST_SHA1:
			return new Sha1Hash();
		case "2.16.840.1.101.3.4.2.4":
			return new Sha224Hash();
		case "2.16.840.1.101.3.4.2.1":
			return new Sha256Hash();
		case "2.16.840.1.101.3.4.2.2":
			return new Sha384Hash();
		case "2.16.840.1.101.3.4.2.3":
			return new Sha512Hash();
		case "2.16.840.1.101.3.4.2.7":
			return new Sha3_224Hash();
		case "2.16.840.1.101.3.4.2.8":
			return new Sha3_256Hash();
		case "2.16.840.1.101.3.4.2.9":
			return new Sha3_384Hash();
		case "2.16.840.1.101.3.4.2.10":
			return new Sha3_512Hash();
		case "1.2.840.113549.2.2":
			return new Md2Hash();
		case "1.2.840.113549.2.4":
			return new Md4Hash();
		case "1.2.840.113549.2.5":
			return new Md5Hash();
		case "1.3.36.3.2.1":
			return new Ripemd160Hash();
		default:
			throw new ParseException("Unknown RSA-PSS hash algorithm " + hashOid.toOidString(), 0);
		}
	}
}
