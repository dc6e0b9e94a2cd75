package welroren.secsignersigg;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Die Namen und Angaben eines Zertifikats, wie sie der Pruefbericht zeigt.
 */
public class CertificateInfo {
	private final X509CertificateHolder holder;
	private final X509Certificate x509;

	CertificateInfo(X509CertificateHolder holder, X509Certificate x509) {
		this.holder = holder;
		this.x509 = x509;
	}

	/** @return der Name des Inhabers (CN, sonst der ganze Name). */
	public String getSubjectName() {
		// Falls back to the whole subject name when there is no CN.
		String cn = getCommonName();
		return null != cn ? cn : getSubjectDn();
	}

	/**
	 * @param withIssuer ob der Aussteller dazugehoert
	 * @return Inhaber, Seriennummer und Gueltigkeit in einer Zeile.
	 */
	public String getDescription(boolean withIssuer) {
		// A new format per call, because SimpleDateFormat keeps state. It uses the default time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		return getSubjectName() + " (" + getSerialNumber() + ", " + format.format(x509.getNotBefore()) + " - " + format.format(x509.getNotAfter()) + ")"
				+ (withIssuer ? ", " + getIssuerDn() : "");
	}

	public String getSubjectDn() {
		return holder.getSubject().toString();
	}

	public String getIssuerDn() {
		return holder.getIssuer().toString();
	}

	public String getSerialNumber() {
		// Uppercase hexadecimal, for example 255 gives "FF".
		return holder.getSerialNumber().toString(16).toUpperCase();
	}

	/** @return die OIDs der Zertifikatsrichtlinien, oder null. */
	public String getCertificatePolicies() {
		Extension extension = holder.getExtension(Extension.certificatePolicies);
		if (null == extension)
			return null;
		StringBuilder policies = new StringBuilder();
		// The policy OIDs are joined with ", ".
		for (PolicyInformation policy : CertificatePolicies.getInstance(extension.getParsedValue()).getPolicyInformation())
			policies.append(policies.length() == 0 ? "" : ", ").append(policy.getPolicyIdentifier().getId());
		return policies.toString();
	}

	public String getCountry() {
		return rdn(holder.getSubject(), BCStyle.C);
	}

	public String getOrganization() {
		return rdn(holder.getSubject(), BCStyle.O);
	}

	public String getCommonName() {
		return rdn(holder.getSubject(), BCStyle.CN);
	}

	public String getEmail() {
		return rdn(holder.getSubject(), BCStyle.EmailAddress);
	}

	/** @return der erste Wert des Attributs im Namen, oder null. */
	static String rdn(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		// Only the first RDN of the type, and only its first value, is used. valueToString escapes
		// special characters, for example a comma as "\,".
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}
}
