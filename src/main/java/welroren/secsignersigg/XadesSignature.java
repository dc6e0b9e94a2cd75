/*
 * Finds the XML signature elements of a parsed document and answers questions about each one by
 * index: its signing time, certificates, digest algorithm, signature value and whether it
 * verifies. The constructor collects the elements once, in document order, and marks id attributes
 * so that same-document references resolve. Every other method reads only the element at the given
 * index. Certificates added from outside are kept in one list and offered for every signature,
 * after the certificates the signature carries itself.
 */
package welroren.secsignersigg;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.secsignerext.CryptoException;
import welroren.secsignerext.MessageResources;

/**
 * Die XML-Signaturen (XML-DSig, mit XAdES-Signaturzeit) eines Dokuments, geprueft mit
 * javax.xml.crypto.dsig: der Index waehlt das Signature-Element.
 */
public class XadesSignature extends SignatureContainer {
	private final List<Element> signatures = new ArrayList<Element>();
	private final List<SignerCertificate> addedCertificates = new ArrayList<SignerCertificate>();

	/**
	 * @param nodePath der XPath des Signature-Elements oder des Knotens, in dem es steht, oder null fuer alle
	 *            Signaturen des Dokuments
	 */
	public XadesSignature(Document document, String nodePath) throws Exception {
		// Without a path every ds:Signature in the document counts. With a path, the XPath result
		// must be a node set of elements, each either a Signature or a container that is searched
		// for nested ones.
		NodeList nodes = null == nodePath ? document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature")
				: (NodeList) XPathFactory.newInstance().newXPath().evaluate(nodePath, document, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			// Der Pfad nennt das Signature-Element oder, wie beim Signieren (XmlDSigNodePath), den Knoten, in dem es steht.
			Element node = (Element) nodes.item(i);
			NodeList inside = "Signature".equals(node.getLocalName()) ? null : node.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// The loop runs once for a Signature node and once per nested Signature otherwise, so
			// a container without one adds nothing.
			for (int k = 0; k < (null == inside ? 1 : inside.getLength()); k++)
				signatures.add(null == inside ? node : (Element) inside.item(k));
		}
		// An empty list fails here, so every index-based method can rely on at least one
		// signature.
		if (signatures.isEmpty())
			throw new SecSignerException(MessageResources.getText(10090319));
		// Referenzen auf "#Id" zeigen auf Elemente mit einem Attribut Id, ID oder id.
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			for (String id : new String[] { "Id", "ID", "id" })
				if (((Element) all.item(i)).hasAttribute(id))
					((Element) all.item(i)).setIdAttribute(id, true);
	}

	@Override
	public int getSignatureCount() {
		return signatures.size();
	}

	@Override
	public String getSignatureInfo(int index) {
		return MessageResources.format(10090320, index + 1, getSignatureCount());
	}

	/** @return die XAdES-Signaturzeit (SigningTime), oder null. */
	@Override
	public Date getSigningTime(int index) {
		NodeList times = signatures.get(index).getElementsByTagNameNS("*", "SigningTime");
		if (times.getLength() == 0)
			return null;
		try {
			// Fractional seconds are removed before parsing, e.g. 2021-03-04T10:11:12.345+01:00
			// becomes 2021-03-04T10:11:12+01:00, and XXX also accepts a trailing Z. Only the first
			// SigningTime below the signature counts, and an unparsable value yields null.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(times.item(0).getTextContent().trim().replaceFirst("\\.\\d+", ""));
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public void addSignerCertificate(SignerCertificate certificate) {
		addedCertificates.add(certificate);
	}

	/** @return das erste Zertifikat der KeyInfo, sonst das erste hinzugenommene, oder null. */
	@Override
	public SignerCertificate getSignerCertificate(int index) {
		SignerCertificate[] certificates = getCertificates(index);
		return certificates.length == 0 ? null : certificates[0];
	}

	@Override
	public SignerCertificate[] getCertificates(int index) {
		List<SignerCertificate> certificates = new ArrayList<SignerCertificate>();
		NodeList nodes = signatures.get(index).getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
		for (int i = 0; i < nodes.getLength(); i++)
			try {
				// The MIME decoder skips the line breaks that often split the Base64 text of a
				// certificate.
				certificates.add(new SignerCertificate(Base64.getMimeDecoder().decode(nodes.item(i).getTextContent().trim())));
			} catch (ParseException e) {
				// ein unlesbares Zertifikat hilft keiner Kette
			}
		// Added certificates come after the embedded ones, so getSignerCertificate prefers the
		// KeyInfo certificate.
		certificates.addAll(addedCertificates);
		return certificates.toArray(new SignerCertificate[0]);
	}

	@Override
	public boolean hasEmbeddedContent() {
		return true;
	}

	/** Das signierte XML-Dokument liegt als Baum vor, nicht als Bytes. */
	@Override
	public byte[] getEmbeddedContent() {
		return null;
	}

	/** @return der Hash-Algorithmus der ersten Referenz. */
	@Override
	public MessageDigest getSigningAlgorithm(int index) throws NoSuchAlgorithmException {
		Element method = (Element) signatures.get(index).getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod").item(0);
		String uri = method.getAttribute("Algorithm");
		// Only the end of the URI decides, e.g. ...#sha384 gives SHA-384; any ending other than
		// sha1, sha384 or sha512 falls back to SHA-256.
		return MessageDigest.getInstance(uri.endsWith("sha1") ? "SHA-1" : uri.endsWith("sha384") ? "SHA-384" : uri.endsWith("sha512") ? "SHA-512" : "SHA-256");
	}

	public byte[] getSignatureBytes(int index) throws ParseException {
		return Base64.getMimeDecoder().decode(signatures.get(index).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent().trim());
	}

	/** Prueft die Signatur und ihre Referenzen mit dem Schluessel des Unterzeichnerzertifikats. */
	@Override
	public boolean verify(int index, Date algorithmCheckDate, CertChainValidator validator, boolean ocspCheck, boolean reserved, Vector messages) throws CryptoException {
		final SignerCertificate certificate = getSignerCertificate(index);
		if (null == certificate)
			throw new CryptoException(MessageResources.getText(10090312));
		try {
			// The key selector ignores the KeyInfo and always returns the public key of the signer
			// certificate chosen above, so the signature is checked against that certificate
			// whatever the XML names.
			DOMValidateContext context = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
					return new KeySelectorResult() {
						@Override
						public Key getKey() {
							return certificate.getX509Certificate().getPublicKey();
						}
					};
				}
			}, signatures.get(index));
			// validate checks the SignedInfo signature and the digests of its references. Any
			// failure to unmarshal or resolve becomes a CryptoException with the same message.
			return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return MessageResources.format(10090321, getSignatureCount());
	}
}
