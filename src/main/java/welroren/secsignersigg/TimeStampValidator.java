package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import welroren.secsignerext.AlgorithmIdentifier;
import welroren.secsignerext.Asn1ObjectIdentifier;
import welroren.secsignerext.MessageResources;

/**
 * Prueft einen Zeitstempel (RFC 3161, Bouncy Castle): den Hashwert der gestempelten Daten, die
 * Signatur der TSA und die Kette ihres Zertifikats zur Zeit des Stempels.
 */
public class TimeStampValidator {
	private final TimeStampToken token;

	public TimeStampValidator(welroren.secsignerext.TimeStampToken token) throws ParseException {
		try {
			// The token is read again from its encoding. Any parse error becomes a ParseException
			// at offset 0.
			this.token = new TimeStampToken(new CMSSignedData(token.getEncoded()));
		} catch (Exception e) {
			throw new ParseException("Cannot read the time stamp: " + e.getMessage(), 0);
		}
	}

	/**
	 * @param in ein Zeitstempel (TimeStampToken) oder die Antwort einer TSA (TimeStampResp)
	 */
	public TimeStampValidator(InputStream in) throws IOException, ParseException {
		ASN1Sequence sequence = ASN1Sequence.getInstance(new ASN1InputStream(in).readObject());
		try {
			// TimeStampResp beginnt mit PKIStatusInfo (einer SEQUENCE), ein Token mit einer OID.
			token = sequence.getObjectAt(0) instanceof ASN1Sequence ? new TimeStampResponse(sequence.getEncoded()).getTimeStampToken() : new TimeStampToken(ContentInfo.getInstance(sequence));
		} catch (Exception e) {
			throw new ParseException("Cannot read the time stamp: " + e.getMessage(), 0);
		}
		// A response whose status grants no token yields null here. It is reported now instead of
		// failing later.
		if (null == token)
			throw new ParseException("The time stamp response holds no time stamp.", 0);
	}

	/**
	 * @param data die gestempelten Daten, oder null, wenn digest gegeben ist
	 * @param digest ihr Hashwert, oder null
	 * @param block erhaelt die Meldungen des Berichts
	 * @return ob der Zeitstempel zu den Daten passt, von der TSA stammt und ihre Kette gilt.
	 */
	public boolean validate(byte[] data, byte[] digest, Date now, CertChainValidator validator, Vector messages, Vector paragraphs, Vector extra, Vector block,
			long toleranceSeconds, boolean noContainer, boolean requireBeforeExp) {
		// The stamp time is added first, so the report block shows it even when a later check
		// fails.
		block.add(new VerificationMessage(1001, getTime()));
		try {
			byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
			// A given digest wins. Otherwise the data are hashed with the algorithm named in the
			// token's imprint.
			if (null == digest && null != data)
				digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId()).digest(data);
			// With neither data nor digest, the check fails as a mismatch.
			if (null == digest || !Arrays.equals(imprint, digest)) {
				block.add(new VerificationMessage(6022, MessageResources.getText(10090307)));
				messages.add(MessageResources.getText(10090307));
				return false;
			}
			// The order is imprint, then the TSA signature, then the TSA chain at the stamp's own
			// time.
			X509CertificateHolder tsa = getTsaCertificate();
			if (null == tsa)
				throw new ValidationException(MessageResources.getText(10090308));
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
			Vector<String> ignored = new Vector<String>();
			// Only result 1 counts as valid. The chain validator's messages go to a discarded
			// list, and its report entries go to block.
			return 1 == validator.validate(new SignerCertificate(tsa.getEncoded()), token.getTimeStampInfo().getGenTime(), ignored, ignored, new Vector(), block, false, false, false, null, false);
		} catch (Exception e) {
			// Every failure, including a bad TSA signature, ends as entry 6022 and false, so this
			// method does not throw.
			block.add(new VerificationMessage(6022, e.getMessage()));
			messages.add(e.getMessage());
			return false;
		}
	}

	private X509CertificateHolder getTsaCertificate() {
		// Takes the first certificate in the token that matches the signer ID, or null when the
		// token carries none.
		for (Object certificate : token.getCertificates().getMatches(token.getSID()))
			return (X509CertificateHolder) certificate;
		return null;
	}

	/** @return der Hash-Algorithmus des Stempels. */
	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier(new Asn1ObjectIdentifier(token.getTimeStampInfo().getMessageImprintAlgOID().getId()), null);
	}

	/** @return das Zertifikat der TSA, oder null. */
	public SignerCertificate getSignerCertificate() throws ParseException, IOException {
		X509CertificateHolder tsa = getTsaCertificate();
		return null == tsa ? null : new SignerCertificate(tsa.getEncoded());
	}

	public Date getTime() {
		return token.getTimeStampInfo().getGenTime();
	}
}
