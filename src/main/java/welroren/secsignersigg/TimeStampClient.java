package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

import welroren.secsignerext.TimeStampResponseHolder;

/**
 * Holt Zeitstempel (RFC 3161) ueber HTTP von dem Zeitstempeldienst (TSA), den die Konfiguration
 * nennt (timeStampUrl): fuer ein Dokument oder fuer den Signaturwert einer CMS-Signatur, der er
 * dann als unsigniertes Attribut signatureTimeStampToken beigefuegt wird.
 */
final class TimeStampClient {
	private final String url;

	/**
	 * @param url die Adresse der TSA
	 */
	TimeStampClient(String url) {
		this.url = url;
	}

	/**
	 * Holt einen Zeitstempel ueber das Dokument des Eintrags und legt ihn in dessen timestamp.
	 *
	 * @param document das Dokument des Eintrags; gehasht mit dessen Hash-Algorithmus (null oder
	 *            "autoselect" waehlen SHA-256)
	 * @return die Antwort der TSA.
	 */
	TimeStampResponseHolder stampDocument(SignatureRecord record, byte[] document) throws IOException {
		String hash = record.getHashAlgorithm();
		// Trimmed, and "autoselect" matches in any case.
		hash = null == hash || "autoselect".equalsIgnoreCase(hash.trim()) ? "SHA-256" : hash.trim();
		TimeStampResponseHolder answer = stamp(document, new DefaultDigestAlgorithmIdentifierFinder().find(hash));
		// Only the encoded token is stored in the record, not the whole TSA response.
		record.setTimestamp(encodedToken(answer));
		return answer;
	}

	/**
	 * Holt einen Zeitstempel ueber den Signaturwert des letzten (des neuen) Unterzeichners der
	 * Signatur des Eintrags und fuegt ihn dessen unsignierten Attributen als
	 * signatureTimeStampToken bei.
	 *
	 * @return die Antwort der TSA.
	 */
	TimeStampResponseHolder stampSignature(SignatureRecord record) throws IOException {
		try {
			CMSSignedData signed = new CMSSignedData(record.getSignature());
			List<SignerInformation> signers = new ArrayList<>(signed.getSignerInfos().getSigners());
			// The last signer in the store is taken to be the new one, and it is put back at the
			// end below so it stays last.
			SignerInformation last = signers.remove(signers.size() - 1);
			// The stamp covers the signature value, hashed with that signer's digest algorithm.
			TimeStampResponseHolder answer = stamp(last.getSignature(), last.getDigestAlgorithmID());
			// A signer without unsigned attributes starts from an empty table.
			AttributeTable unsigned = null == last.getUnsignedAttributes() ? new AttributeTable(new Hashtable<>()) : last.getUnsignedAttributes();
			// add appends, so time-stamp tokens already present are kept.
			unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(encodedToken(answer)));
			// The other signers are carried over unchanged.
			signers.add(SignerInformation.replaceUnsignedAttributes(last, unsigned));
			record.setSignature(CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded());
			return answer;
		} catch (CMSException e) {
			throw new IOException("Not a CMS signature: " + e.getMessage(), e);
		}
	}

	private static byte[] encodedToken(TimeStampResponseHolder answer) throws IOException {
		try {
			return answer.getTimeStampToken().getEncoded();
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Schickt der TSA eine Anfrage ueber den Hashwert der Daten und liest ihre Antwort.
	 *
	 * @throws IOException wenn die TSA nicht antwortet, keinen Zeitstempel gibt oder einen ueber
	 *             andere Daten.
	 */
	private TimeStampResponseHolder stamp(byte[] data, AlgorithmIdentifier hashAlgorithm) throws IOException {
		byte[] digest;
		try {
			DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build().get(hashAlgorithm);
			try (OutputStream out = calculator.getOutputStream()) {
				out.write(data);
			}
			digest = calculator.getDigest();
		} catch (Exception e) {
			throw new IOException("Unknown hash algorithm: " + e.getMessage(), e);
		}
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		generator.setCertReq(true);
		byte[] request = generator.generate(hashAlgorithm.getAlgorithm(), digest).getEncoded();

		TimeStampResponseHolder answer;
		try {
			answer = new TimeStampResponseHolder(new ByteArrayInputStream(OcspClient.post(url, "application/timestamp-query", request)));
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
		// A reply whose hash differs from the one sent is rejected, even if the TSA signed it.
		if (!Arrays.equals(digest, answer.getHashedMessage()))
			throw new IOException("The time stamp is not over the data sent.");
		return answer;
	}
}
