package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.MessageResources;
import welroren.secsignerext.OcspResponse;

/**
 * Prueft eine gegebene OCSP-Antwort (RFC 6960) fuer ein Zertifikat: die Signatur des Responders
 * (der Aussteller selbst oder ein von ihm beauftragter Responder), die Antwort fuer genau dieses
 * Zertifikat und seinen Status zum Bezugszeitpunkt der Antwort. Die Meldungen gehen in die
 * Meldungen der Antwort.
 */
public class RevocationChecker {
	/**
	 * @param responderCert das Zertifikat, das die Antwort mitbringt, oder null
	 * @param responderCertBytes ein Responder-Zertifikat (DER) anstelle dessen, oder null
	 * @param online ob eine Antwort online geholt wurde
	 * @throws ValidationException mit dem Code 308, wenn das Zertifikat zum Bezugszeitpunkt gesperrt
	 *             ist; ohne Code, wenn die Antwort nicht gilt oder den Status nicht kennt.
	 */
	public void checkOcspResponse(CertificateBase certificate, SignerCertificate issuer, X509CertificateHolder responderCert, OcspResponse response, CertChainValidator validator,
			byte[] responderCertBytes, boolean online) throws ValidationException {
		try {
			// A response that is not a basic OCSP response fails here or later and ends in the
			// generic catch as a ValidationException without code.
			BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response.getEncoded()).getResponseObject();
			X509CertificateHolder issuerHolder = new X509CertificateHolder(issuer.getEncoded());
			// Responder certificate bytes take precedence over the certificate that the response
			// brings.
			X509CertificateHolder responder = null != responderCertBytes ? new X509CertificateHolder(responderCertBytes) : responderCert;
			// With no responder certificate, or the issuer's own, the issuer must have signed the
			// response. A delegated responder must be signed by the issuer and carry the OCSP
			// signing key purpose.
			if (null == responder || responder.equals(issuerHolder))
				responder = issuerHolder;
			else if (!responder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerHolder)) || null == responder.getExtensions()
					|| !org.bouncycastle.asn1.x509.ExtendedKeyUsage.fromExtensions(responder.getExtensions()).hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning))
				throw new ValidationException(MessageResources.getText(10090303));
			if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder)))
				throw new ValidationException(MessageResources.getText(10090304));
			BigInteger serial = certificate.getSerialNumber();
			// Only the first entry matching both serial and issuer decides; the other entries are
			// skipped.
			for (SingleResp single : basic.getResponses()) {
				// Die CertID kann mit SHA-1 oder einem anderen Hash-Algorithmus gebildet sein.
				if (!single.getCertID().getSerialNumber().equals(serial) || !single.getCertID().matchesIssuer(issuerHolder, new JcaDigestCalculatorProviderBuilder().build()))
					continue;
				// Without a reference date the current time is used.
				Date reference = null == response.getReferenceDate() ? new Date() : response.getReferenceDate();
				// The warning flags a response produced before the reference time.
				response.setWarning(basic.getProducedAt().before(reference));
				Object status = single.getCertStatus();
				// Revocation at or before the reference time counts. A later revocation falls
				// through and is reported as good.
				if (status instanceof RevokedStatus && !((RevokedStatus) status).getRevocationTime().after(reference)) {
					response.getMessages().add(new VerificationMessage(6026, ((RevokedStatus) status).getRevocationTime()));
					throw new ValidationException(ValidationException.REVOKED, MessageResources.getText(60006026));
				}
				if (status instanceof UnknownStatus)
					throw new ValidationException(MessageResources.getText(10090305));
				response.getMessages().add(new VerificationMessage(4004, basic.getProducedAt()));
				response.getDebugMessages().add("OCSP: " + serial.toString(16) + " good, produced at " + basic.getProducedAt());
				return;
			}
			throw new ValidationException(MessageResources.getText(10090306));
		} catch (ValidationException e) {
			// A revocation already carries message 6026, so 6022 is added only for the other
			// failures.
			if (e.getErrorCode() != ValidationException.REVOKED)
				response.getMessages().add(new VerificationMessage(6022, e.getMessage()));
			throw e;
		} catch (Exception e) {
			response.getMessages().add(new VerificationMessage(6022, e.getMessage()));
			throw new ValidationException(e.toString());
		}
	}
}
