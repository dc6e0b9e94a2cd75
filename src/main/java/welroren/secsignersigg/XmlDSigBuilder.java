/*
 * Turns the document bytes of a signature record into a signed XML document. It parses the bytes,
 * finds the parent node, builds a SignedInfo with one whole-document reference, lets the JDK's DOM
 * XML signature implementation sign it and serializes the result. No private key is handled here:
 * a placeholder key satisfies the API, while a custom provider, passed through a signing-context
 * property, sends the bytes to be signed to the card. Card errors raised inside the provider
 * travel wrapped in IllegalStateException and are unwrapped again in sign, so callers see the
 * CardException itself.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.RSAPSSParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welroren.secsignerext.Log;
import welroren.secsignerext.MessageResources;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Baut mit javax.xml.crypto.dsig die XML-Signaturen des SecSigners (Format 4): eine umschlossene
 * Signatur (enveloped) als letztes Kind des Knotens, den der Eintrag nennt, mit dem Zertifikat
 * im KeyInfo und, wenn der Eintrag Filter hat, einer XPath-Filter-2.0-Transformation. Den
 * Signaturwert berechnet die Karte.
 */
final class XmlDSigBuilder {
	/**
	 * Indexed by the filter's transform method: 0 intersect, 1 subtract, 2 union.
	 */
	private static final XPathType.Filter[] FILTERS = { XPathType.Filter.INTERSECT, XPathType.Filter.SUBTRACT, XPathType.Filter.UNION };
	/** Die Digest-Methoden zu den Hash-Namen der Signaturalgorithmen. */
	private static final Map<String, String> DIGESTS = Map.of("SHA1", DigestMethod.SHA1, "SHA224", DigestMethod.SHA224, "SHA256", DigestMethod.SHA256, "SHA384",
			DigestMethod.SHA384, "SHA512", DigestMethod.SHA512);

	private XmlDSigBuilder() {
	}

	/**
	 * Signiert das XML-Dokument des Eintrags mit der Einheit der Karte.
	 *
	 * @return das Dokument mit der Signatur.
	 * @throws SecSignerException wenn das Dokument kein XML ist (Text 94000205), als Datenstrom
	 *             kommt (10010008) oder den Knoten nicht hat (10090200).
	 */
	static byte[] sign(Card card, SignatureUnit unit, X509Certificate cert, SignatureRecord record) throws CardException, SecSignerException {
		// A record that has only a stream is refused with its own message before the
		// missing-document check below.
		if (null == record.getDocument() && null != record.getDocumentStream())
			throw new SecSignerException(-1, MessageResources.format(10010008, "XML-DSig"));
		if (null == record.getDocument())
			throw new SecSignerException(-1, "No document to sign.");
		Document document = parse(record.getDocument());
		Element parent = document.getDocumentElement();
		String nodePath = record.getXmlDSigNodePath();
		try {
			// A null or empty path keeps the root element as parent. A failing XPath or a
			// non-element result leaves parent null, which is reported below with the path.
			if (null != nodePath && !nodePath.isEmpty())
				parent = (Element) XPathFactory.newInstance().newXPath().evaluate(nodePath, document, XPathConstants.NODE);
		} catch (Exception e) {
			parent = null;
		}
		if (null == parent)
			throw new SecSignerException(-1, MessageResources.format(10090200, nodePath));

		String algorithm = CmsBuilder.signatureAlgorithm(cert, record.getHashAlgorithm(), record.isPssPadding());
		// The hash name is the part before "with", e.g. SHA256withECDSA gives SHA256; it serves
		// both the digest lookup and the method URI.
		String hash = algorithm.substring(0, algorithm.indexOf("with"));
		try {
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transforms = new ArrayList<>();
			// The enveloped transform comes first so that the digest leaves out the Signature
			// element about to be added under the signed node; the optional XPath filter then
			// narrows what remains.
			transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			XPathTransformFilter[] filters = record.getXmlDSigTransformFilter();
			if (null != filters && filters.length > 0) {
				List<XPathType> paths = new ArrayList<>();
				for (XPathTransformFilter filter : filters) {
					Map<String, String> prefixes = new HashMap<>();
					if (null != filter.getNameSpacePrefixDefs())
						for (XmlNameSpaceDef def : filter.getNameSpacePrefixDefs())
							prefixes.put(def.getPrefix(), def.getUri());
					// A method outside 0 to 2 aborts the signing instead of picking a filter.
					if (filter.getTransformMethod() < 0 || filter.getTransformMethod() >= FILTERS.length)
						throw new SecSignerException(-1, "Unknown XPath transform method " + filter.getTransformMethod());
					paths.add(new XPathType(filter.getXPathExpression(), FILTERS[filter.getTransformMethod()], prefixes));
				}
				transforms.add(factory.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(paths)));
			}
			String digest = DIGESTS.get(hash);
			if (null == digest)
				throw new SecSignerException(-1, "Hash algorithm " + hash + " is not supported for XML signatures.");
			SignatureMethod signatureMethod;
			// For PSS, e.g. SHA256withRSAandMGF1, the JCA name becomes SHA-256, the salt length
			// equals the digest length (32 bytes) and the trailer field is 1.
			if (algorithm.endsWith("withRSAandMGF1")) {
				String jcaHash = hash.replace("SHA", "SHA-");
				int saltLength = MessageDigest.getInstance(jcaHash).getDigestLength();
				signatureMethod = factory.newSignatureMethod(SignatureMethod.RSA_PSS,
						new RSAPSSParameterSpec(new PSSParameterSpec(jcaHash, "MGF1", new MGF1ParameterSpec(jcaHash), saltLength, 1)));
			} else
				signatureMethod = factory.newSignatureMethod("SHA1withRSA".equals(algorithm) ? SignatureMethod.RSA_SHA1
						: "http://www.w3.org/2001/04/xmldsig-more#" + (algorithm.endsWith("withECDSA") ? "ecdsa-" : "rsa-") + hash.toLowerCase(Locale.ROOT), null);
			// The reference URI "" covers the whole document, which is why the enveloped transform
			// is needed.
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), signatureMethod,
					Collections.singletonList(factory.newReference("", factory.newDigestMethod(digest, null), transforms, null, null)));
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			// With parent as the context's parent node, the Signature is appended as its last
			// child.
			DOMSignContext context = new DOMSignContext(new CardKey(cert.getPublicKey().getAlgorithm()), parent);
			// This property makes the JDK implementation take its Signature engine from
			// CardProvider, so the card, not CardKey, produces the value.
			context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", new CardProvider(card, unit, cert, algorithm));
			factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(cert)))), null,
					record.getSignatureID(), null).sign(context);
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			// CardSignature wraps card errors in IllegalStateException; walking the cause chain
			// gives the caller the CardException back.
			for (Throwable cause = e; null != cause; cause = cause.getCause())
				if (cause instanceof CardException)
					throw (CardException) cause;
			throw new SecSignerException(-1, "Cannot build the XML signature: " + e);
		}
		Log.info("Signed an XML document of " + record.getDocument().length + " bytes with " + algorithm + ".");
		return serialize(document);
	}

	/**
	 * @throws SecSignerException (Text 94000205) wenn die Daten kein XML sind oder eine
	 *             Dokumenttyp-Deklaration haben (damit auch keine externen Entitaeten).
	 */
	private static Document parse(byte[] data) throws SecSignerException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Namespace awareness is needed for the DSig namespace lookups. Because doctype
			// declarations are disallowed, any document carrying one fails to parse and gets the
			// same message as non-XML input.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			Log.error("Cannot parse the XML document: " + e);
			throw new SecSignerException(-1, MessageResources.getText(94000205));
		}
	}

	/**
	 * @return das Dokument in seiner Kodierung (sonst UTF-8).
	 */
	private static byte[] serialize(Document document) throws SecSignerException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Keeps the encoding declared by the input, e.g. ISO-8859-1, for the output; without a
			// declaration UTF-8 is used.
			transformer.setOutputProperty(OutputKeys.ENCODING, null == document.getXmlEncoding() ? "UTF-8" : document.getXmlEncoding());
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new SecSignerException(-1, "Cannot write the XML document: " + e);
		}
	}

	/**
	 * Steht in XMLSignature.sign fuer den Schluessel der Karte, der sie nicht verlaesst.
	 */
	private static final class CardKey implements PrivateKey {
		private static final long serialVersionUID = 1L;
		private final String keyAlgorithm;

		CardKey(String keyAlgorithm) {
			this.keyAlgorithm = keyAlgorithm;
		}

		@Override
		public String getAlgorithm() {
			// Returns the algorithm of the certificate's public key, e.g. RSA or EC. No key
			// material is held, so format and encoding are null.
			return keyAlgorithm;
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	/**
	 * Gibt XMLSignature.sign fuer jeden Signaturalgorithmus die Signatur mit der Karte; die
	 * Parameter (PSS) stecken schon im Namen des Algorithmus fuer die Karte.
	 */
	private static final class CardProvider extends Provider {
		private static final long serialVersionUID = 1L;
		private final transient Card card;
		private final transient SignatureUnit unit;
		private final transient X509Certificate cert;
		private final String algorithm;

		CardProvider(Card card, SignatureUnit unit, X509Certificate cert, String algorithm) {
			super("SecSignerCard", "1.0", "Signatur mit der Karte");
			this.card = card;
			this.unit = unit;
			this.cert = cert;
			this.algorithm = algorithm;
		}

		@Override
		public Service getService(String type, String name) {
			// Every request, whatever its type or name, gets a CardSignature service. The
			// requested name matters only for the P1363 check, since the card always receives the
			// algorithm given to the constructor.
			return new Service(this, type, name, CardSignature.class.getName(), null, null) {
				@Override
				public Object newInstance(Object parameter) {
					// Names ending in inP1363Format ask for r||s instead of DER.
					return new CardSignature(name.endsWith("inP1363Format"));
				}
			};
		}

		private final class CardSignature extends SignatureSpi {
			private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
			/** Ob XMLSignature die ECDSA-Signatur als r||s (P1363) will; die Karte gibt sie in DER. */
			private final boolean plain;

			CardSignature(boolean plain) {
				this.plain = plain;
			}

			@Override
			protected void engineInitSign(PrivateKey key) {
				// Starting a signature clears the buffer, so bytes from an earlier use are not
				// signed again.
				toBeSigned.reset();
			}

			/**
			 * Parameters set by the JDK, such as PSS ones, are ignored because the algorithm name
			 * given to the card already carries them.
			 */
			@Override
			protected void engineSetParameter(AlgorithmParameterSpec params) {
			}

			@Override
			protected void engineUpdate(byte b) {
				// Collects the canonical SignedInfo bytes without hashing them; engineSign passes
				// the whole buffer to the card.
				toBeSigned.write(b);
			}

			@Override
			protected void engineUpdate(byte[] b, int off, int len) {
				toBeSigned.write(b, off, len);
			}

			@Override
			protected byte[] engineSign() {
				try {
					byte[] signature = card.sign(unit, toBeSigned.toByteArray(), algorithm);
					if (!plain)
						return signature;
					// The card answers in DER. For P1363 the pair is decoded with the curve order
					// and re-encoded as fixed-length r||s, e.g. 64 bytes for a 256-bit order.
					BigInteger order = ((ECPublicKey) cert.getPublicKey()).getParams().getOrder();
					BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(order, signature);
					return PlainDSAEncoding.INSTANCE.encode(order, rs[0], rs[1]);
				} catch (CardException | IOException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			protected void engineInitVerify(PublicKey key) {
				// The provider only signs; any use for verification fails at once.
				throw new UnsupportedOperationException();
			}

			@Override
			protected boolean engineVerify(byte[] signature) {
				throw new UnsupportedOperationException();
			}

			@Override
			@Deprecated
			protected void engineSetParameter(String param, Object value) {
				throw new UnsupportedOperationException();
			}

			@Override
			@Deprecated
			protected Object engineGetParameter(String param) {
				throw new UnsupportedOperationException();
			}
		}
	}
}
