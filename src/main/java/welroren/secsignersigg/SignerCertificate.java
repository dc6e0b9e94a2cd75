/*
 * Parses one DER-encoded certificate twice in the constructor: once as a JDK X509Certificate and
 * once as a Bouncy Castle holder. Each accessor then reads from whichever view suits it.
 * Qualification, restriction, subject directory attributes and admission data come from the
 * holder, while the validity start and subject alternative names come from the JDK object. Lookups
 * that find no matching extension return null or false rather than throwing, so callers must check
 * for null.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;

import welroren.secsignerext.Asn1ObjectIdentifier;
import welroren.secsignerext.CertExtension;
import welroren.secsignerext.PublicKeyCertificate;

/**
 * Das Zertifikat eines Unterzeichners oder einer CA seiner Kette, mit den Angaben, die der
 * Pruefbericht zeigt (Namen, qualifiziertes Zertifikat, Beschraenkungen, Admission).
 */
public class SignerCertificate extends PublicKeyCertificate {
	/** Die Beschraenkung (Restriction) nach Common PKI. */
	private static final String RESTRICTION = "1.3.36.8.3.8";

	/**
	 * Both views hold the same bytes and never change after construction, so the two always
	 * describe one certificate.
	 */
	private final X509Certificate x509;
	private final X509CertificateHolder holder;

	public SignerCertificate(byte[] encoded) throws ParseException {
		super(encoded);
		// If either parser rejects the bytes, the error is rethrown as a ParseException with
		// offset 0, because no position within the encoding is known.
		try {
			x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
			holder = new X509CertificateHolder(encoded);
		} catch (CertificateException | java.io.IOException e) {
			throw new ParseException("Cannot read the certificate: " + e.getMessage(), 0);
		}
	}

	public X509Certificate getX509Certificate() {
		return x509;
	}

	/** @return die Erweiterungen mit der OID, oder null, wenn das Zertifikat keine hat. */
	public CertExtension[] getExtensions(Asn1ObjectIdentifier oid) {
		// The result is null rather than an empty array when nothing matches, so callers test for
		// null, not for length zero.
		List<CertExtension> found = new ArrayList<CertExtension>();
		for (CertExtension extension : getExtensions())
			if (extension.getOid().matches(oid.toOidString()))
				found.add(extension);
		return found.isEmpty() ? null : found.toArray(new CertExtension[0]);
	}

	/** @return der Beginn der Gueltigkeit. */
	public Date getValidityDate() {
		return x509.getNotBefore();
	}

	public boolean hasQcStatement() {
		return null != holder.getExtension(Extension.qCStatements);
	}

	/** @return ob ein QC-Statement das Zertifikat als qualifiziert ausweist (QcCompliance). */
	public boolean isQualified() {
		Extension extension = holder.getExtension(Extension.qCStatements);
		if (null == extension)
			return false;
		// The extension value is a sequence of QCStatement entries, and the scan stops at the
		// first QcCompliance entry. An extension holding only other statements makes
		// hasQcStatement true but this method false.
		for (ASN1Encodable statement : ASN1Sequence.getInstance(extension.getParsedValue()))
			if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(QCStatement.getInstance(statement).getStatementId()))
				return true;
		return false;
	}

	public boolean isRestricted() {
		return null != holder.getExtension(new ASN1ObjectIdentifier(RESTRICTION));
	}

	/** @return ob es ein Testzertifikat der Medisign ist (Aussteller Medisign, "TEST" im Namen). */
	public boolean isMedisignTestCertificate() {
		// The issuer name is upper-cased so the match ignores case, and both words may appear
		// anywhere in it; for example, an issuer ending in "Medisign Test CA" matches.
		String issuer = holder.getIssuer().toString().toUpperCase();
		return issuer.contains("MEDISIGN") && issuer.contains("TEST");
	}

	public CertificateInfo getCertificateInfo() {
		// A new CertificateInfo is built on every call; nothing is cached.
		return new CertificateInfo(holder, x509);
	}

	/** @return Geburtsdatum und Geburtsname (Subject Directory Attributes), Titel und Beschreibung, oder null. */
	public SignerDetails getSignerDetails() {
		Date date = null;
		String name = null;
		Extension extension = holder.getExtension(Extension.subjectDirectoryAttributes);
		if (null != extension)
			for (Object attribute : SubjectDirectoryAttributes.getInstance(extension.getParsedValue()).getAttributes()) {
				Attribute attr = (Attribute) attribute;
				// Only the first value of each attribute is read; any further values are ignored.
				ASN1Encodable value = attr.getAttrValues().getObjectAt(0);
				// An unreadable value leaves its field null, and the loop goes on with the
				// remaining attributes.
				try {
					if (BCStyle.DATE_OF_BIRTH.equals(attr.getAttrType()))
						date = ASN1GeneralizedTime.getInstance(value).getDate();
					else if (BCStyle.NAME_AT_BIRTH.equals(attr.getAttrType()))
						name = value.toString();
				} catch (java.text.ParseException | IllegalArgumentException e) {
					// unlesbar: ohne diese Angabe
				}
			}
		String title = CertificateInfo.rdn(holder.getSubject(), BCStyle.T);
		String remark = CertificateInfo.rdn(holder.getSubject(), BCStyle.DESCRIPTION);
		// Returns null only when all four values are missing; if any one is present, the others
		// are passed through as null.
		return null == date && null == name && null == title && null == remark ? null : new SignerDetails(date, name, title, remark);
	}

	/** @return die Registrierungsnummer der Admission (Telematik-ID), oder null. */
	public String getTelematicAddress() {
		Extension extension = holder.getExtension(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.ADMISSION));
		if (null == extension)
			return null;
		AdmissionSyntax admission = AdmissionSyntax.getInstance(extension.getParsedValue());
		// Admissions and their profession infos are walked in encoded order, and the first
		// non-null registration number wins.
		for (org.bouncycastle.asn1.isismtt.x509.Admissions admissions : admission.getContentsOfAdmissions())
			for (org.bouncycastle.asn1.isismtt.x509.ProfessionInfo info : admissions.getProfessionInfos())
				if (null != info.getRegistrationNumber())
					return info.getRegistrationNumber();
		return null;
	}

	/** @return der Verzeichnisname (directoryName) des alternativen Namens, oder null. */
	public String getDirectoryAddress() {
		try {
			// The JDK gives each alternative name as a two-element list of an Integer type tag and
			// a value. The tag is compared as an Integer object, and a parse failure is treated
			// like having no alternative names.
			Collection<List<?>> names = x509.getSubjectAlternativeNames();
			if (null != names)
				for (List<?> name : names)
					if (Integer.valueOf(GeneralName.directoryName).equals(name.get(0)))
						return String.valueOf(name.get(1));
		} catch (CertificateException e) {
			// ohne alternativen Namen
		}
		return null;
	}
}
