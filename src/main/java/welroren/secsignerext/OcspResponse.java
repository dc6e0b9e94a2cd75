package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * An OCSP response (RFC 6960) read from its DER form: OCSPResponse ::= SEQUENCE {
 * responseStatus ENUMERATED, responseBytes [0] EXPLICIT SEQUENCE { responseType, response
 * OCTET STRING } }, whose response is a BasicOCSPResponse. It gives the time the response was
 * produced and its single responses. Only a successful basic response can be read.
 */
public class OcspResponse {
	private final Date producedAt;
	private final SingleResponse[] responses;
	private final byte[] encoded;
	/** The time for which the response is checked, and the report messages of the check. */
	private Date referenceDate;
	/**
	 * messages may be replaced whole through setMessages; debugMessages is final and changes only
	 * in content.
	 */
	private Vector messages = new Vector();
	private final Vector<String> debugMessages = new Vector<String>();
	private boolean warning;

	public OcspResponse(byte[] encoded) throws ParseException {
		this.encoded = encoded;
		try {
			Asn1Sequence response = (Asn1Sequence) DerDecoder.decodeBytes(encoded);
			// The ENUMERATED bytes are read as a signed big-endian number; only 0, successful,
			// passes.
			int status = new BigInteger(((Asn1Enumerated) response.get(0)).contents).intValue();
			// Only a successful response has responseBytes, so any other status, or a missing
			// second element, is refused.
			if (0 != status || response.size() < 2)
				throw new ParseException("OCSP response status " + status + " carries no response", 0);
			// The [0] EXPLICIT tag wraps the SEQUENCE, which getExplicitObject yields.
			Asn1Sequence responseBytes = (Asn1Sequence) ((Asn1TaggedObject) response.get(1)).getExplicitObject();
			if (!((Asn1ObjectIdentifier) responseBytes.get(0)).matches(Asn1ObjectIdentifier.OCSP_BASIC))
				throw new ParseException("Unknown OCSP response type " + responseBytes.get(0), 0);
			Asn1Sequence basic = (Asn1Sequence) DerDecoder.decodeBytes(((Asn1OctetString) responseBytes.get(1)).getOctets());
			// ResponseData ::= SEQUENCE { version [0] DEFAULT v1, responderID [1] | [2],
			// producedAt, responses, responseExtensions [1] }
			Asn1Sequence data = (Asn1Sequence) basic.get(0);
			// index starts at 1, past the tagged responderID; a [0] first element is the version
			// and shifts everything by one, so producedAt is at 1 or 2.
			int index = 1;
			if (((Asn1TaggedObject) data.get(0)).getTagNumber() == 0)
				index++; // the version
			producedAt = ((DerTime) data.get(index++)).getDate();
			Asn1Sequence singles = (Asn1Sequence) data.get(index);
			responses = new SingleResponse[singles.size()];
			for (int i = 0; i < responses.length; i++)
				responses[i] = new SingleResponse((Asn1Sequence) singles.get(i));
		} catch (IOException | RuntimeException e) {
			throw new ParseException("Cannot read OCSP response: " + e, 0);
		}
	}

	public Date getProducedAt() {
		return producedAt;
	}

	public SingleResponse[] getResponses() {
		// The stored array is returned, so changes by callers show in later calls.
		return responses;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	/**
	 * Returns the first certificate that the response carries, its responder's, or null.
	 */
	public org.bouncycastle.cert.X509CertificateHolder getResponderCertificate() {
		try {
			// The stored bytes are parsed a second time with Bouncy Castle to reach the
			// certificates.
			org.bouncycastle.cert.X509CertificateHolder[] certs = ((org.bouncycastle.cert.ocsp.BasicOCSPResp) new org.bouncycastle.cert.ocsp.OCSPResp(encoded).getResponseObject()).getCerts();
			return certs.length == 0 ? null : certs[0];
		} catch (IOException | org.bouncycastle.cert.ocsp.OCSPException e) {
			// A read error gives null, the same as a response without certificates.
			return null;
		}
	}

	public Date getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
	}

	public Vector getMessages() {
		return messages;
	}

	public void setMessages(Vector messages) {
		this.messages = messages;
	}

	public Vector<String> getDebugMessages() {
		return debugMessages;
	}

	public boolean hasWarning() {
		return warning;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	/**
	 * One status of a BasicOCSPResponse: SingleResponse ::= SEQUENCE { certID CertID,
	 * certStatus, thisUpdate, nextUpdate [0] OPTIONAL, singleExtensions [1] OPTIONAL }.
	 */
	public static class SingleResponse {
		private final CertId certId;

		/**
		 * Only the CertID is read; certStatus, thisUpdate and the optional fields are skipped.
		 */
		SingleResponse(Asn1Sequence sequence) throws ParseException, IOException {
			// CertID ::= SEQUENCE { hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber }
			Asn1Sequence id = (Asn1Sequence) sequence.get(0);
			certId = new CertId(new AlgorithmIdentifier((Asn1Sequence) id.get(0)),
					((Asn1OctetString) id.get(1)).getOctets(), ((Asn1OctetString) id.get(2)).getOctets(),
					((ASN1Integer) id.get(3)).getBigInteger());
		}

		public CertId getCertId() {
			return certId;
		}
	}
}
