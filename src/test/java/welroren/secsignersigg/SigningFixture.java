package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.EvidenceRecord;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welroren.secsignerext.SecSignerSoapHandler;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Keys and certificates made with Bouncy Castle, CMS checks, and a driver that works the signer's
 * dialogs as a user does (finds components by name, types, presses buttons on the event thread).
 */
final class SigningFixture {
	/**
	 * Password of every key store written here, and the PIN typed in tests.
	 */
	static final String PIN = "123456";

	/**
	 * Self-signed root; trustingCa makes it the trust anchor.
	 */
	final KeyPair caKeys = rsa();
	final X509Certificate caCert = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), true);
	final KeyPair signerKeys = rsa();
	final X509Certificate signerCert = certificate("CN=Erika Mustermann", signerKeys, "CN=Test CA", caKeys.getPrivate(), false);
	final KeyPair tsaKeys = rsa();
	final X509Certificate tsaCert = certificate("CN=Test TSA", tsaKeys, "CN=Test CA", caKeys.getPrivate(), false);
	final KeyPair receiverKeys = rsa();
	/**
	 * Self-signed and outside the test CA, for certificates that must not chain.
	 */
	final X509Certificate receiverCert = certificate("CN=Empfänger", receiverKeys, "CN=Empfänger", receiverKeys.getPrivate(), false);

	private static KeyPair rsa() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean ca) {
		// CA certificates may only sign certificates; end certificates get the uses for signing
		// and key encipherment.
		return certificate(subject, keys, issuer, issuerKey, ca, ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);
	}

	static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean ca, int keyUsage) {
		try {
			// The serial comes from nanoTime, so certificates made in one run differ. Validity
			// runs from a minute ago to a day ahead, so small clock differences do not put it
			// outside its period.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
					new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic());
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			// A time stamping certificate must carry the critical extended key usage for time
			// stamping; only subjects ending in TSA get it.
			if (subject.endsWith("TSA"))
				builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the signer's key store (password PIN) into the folder and returns its path.
	 */
	Path writeKeyStore(Path folder) throws Exception {
		return writeKeyStore(folder, "signer.p12", signerKeys, signerCert);
	}

	/**
	 * Writes a key store (password PIN) with the key and its certificate into the folder.
	 */
	Path writeKeyStore(Path folder, String name, KeyPair keys, X509Certificate cert) throws Exception {
		// Alias "signer" for every such store, with the test CA as the second chain entry.
		return writeKeyStore(folder.resolve(name), "signer", keys.getPrivate(), cert, caCert);
	}

	/**
	 * Writes the keys of the stand-in card (stubs/SmartCardStub.java) into the folder: signer.p12,
	 * card-aut.p12 and card-enc.cer; returns its authentication and decryption certificates.
	 */
	X509Certificate[] writeStandInCard(Path folder) throws Exception {
		writeKeyStore(folder);
		// The authentication and decryption certificates both use the receiver's key, the same key
		// that decrypt uses.
		X509Certificate authCert = certificate("CN=Erika Mustermann (Auth)", receiverKeys, "CN=Test CA", caKeys.getPrivate(), false, KeyUsage.digitalSignature);
		writeKeyStore(folder, "card-aut.p12", receiverKeys, authCert);
		X509Certificate decryptCert = certificate("CN=Erika Mustermann (Enc)", receiverKeys, "CN=Test CA", caKeys.getPrivate(), false, KeyUsage.keyEncipherment);
		Files.write(folder.resolve("card-enc.cer"), decryptCert.getEncoded());
		return new X509Certificate[] { authCert, decryptCert };
	}

	/**
	 * Writes the test CA's key store (password PIN) into the folder, for the stand-in OCSP
	 * responder, and returns its path.
	 */
	Path writeCaKeyStore(Path folder) throws Exception {
		return writeKeyStore(folder.resolve("test-ca.p12"), "ca", caKeys.getPrivate(), caCert);
	}

	private static Path writeKeyStore(Path file, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key, PIN.toCharArray(), chain);
		try (var out = Files.newOutputStream(file)) {
			store.store(out, PIN.toCharArray());
		}
		return file;
	}

	// the stand-in servers of stubs/

	static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket closes on return so that the server can bind
		// the port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts a stand-in server of stubs/ as its README says (a Java source file run with the
	 * program's class path) and waits until it says that it is ready.
	 */
	static Process startStandIn(String file, String... args) throws Exception {
		// Uses the same JDK and class path as the test run; the stubs path is relative to the
		// working directory.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "stubs/" + file));
		command.addAll(List.of(args));
		// Error output shares the stream, so a failed start shows its first line in the assertion
		// message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the server writes a line; the line is null if it exits without one.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertEquals("ready", line, file + " did not start");
		return process;
	}

	/**
	 * @return a signer whose config (given) names this fixture's key store, written into the
	 *         program folder.
	 */
	SecSigner signer(Path folder, Properties config) throws Exception {
		// Changes the given config; only the file name goes in, and the file lies in the folder
		// passed to SecSigner.
		config.setProperty("softKeyStore", writeKeyStore(folder).getFileName().toString());
		return new SecSigner(null, config, folder.toString());
	}

	/**
	 * @return a detached CMS signature of the document by another signer (Max Mustermann), to co-sign.
	 */
	byte[] otherSignature(byte[] document) throws Exception {
		// Self-signed, so this co-signer never chains to the test CA.
		return cms(document, false, receiverKeys, certificate("CN=Max Mustermann", receiverKeys, "CN=Max Mustermann", receiverKeys.getPrivate(), false));
	}

	/**
	 * Checks every signer of the CMS signature against the document and the certificates it
	 * carries, and that the last signer is this fixture's signer.
	 *
	 * @return the signers.
	 */
	List<SignerInformation> verify(byte[] signature, byte[] document, int signers) throws Exception {
		CMSSignedData signed = new CMSSignedData(signature);
		// A detached signature carries no content, so it is read again with the document as its
		// signed content.
		if (null == signed.getSignedContent())
			signed = new CMSSignedData(new CMSProcessableByteArray(document), signature);
		else
			assertArrayEquals(document, (byte[]) signed.getSignedContent().getContent());
		// signers must be at least 1, because list.get(signers - 1) below reads the last signer.
		List<SignerInformation> list = List.copyOf(signed.getSignerInfos().getSigners());
		assertEquals(signers, list.size());
		for (SignerInformation signer : list) {
			@SuppressWarnings("unchecked")
			X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
		// Co-signing appends, so the newest signer is last and must be this fixture's.
		assertTrue(list.get(signers - 1).getSID().match(new X509CertificateHolder(signerCert.getEncoded())));
		return list;
	}

	interface PdfParts {
		void add(PDDocument document) throws IOException;
	}

	/**
	 * @return a PDF with one A4 page per text, the text in Helvetica 12 at (72, 720); parts, when
	 *         not null, adds form fields or bookmarks before the save.
	 */
	static byte[] pdf(PdfParts parts, String... pages) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					content.newLineAtOffset(72, 720);
					content.showText(text);
					content.endText();
				}
			}
			if (null != parts)
				parts.add(document);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Checks that the PDF holds so many detached CMS signatures, each over a byte range that spans
	 * the file but its contents, and each verifying as {@link #verify} with this fixture's signer.
	 *
	 * @return the signer of the last signature.
	 */
	SignerInformation verifyPdf(byte[] pdf, int signatures) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			List<PDSignature> list = document.getSignatureDictionaries();
			assertEquals(signatures, list.size());
			SignerInformation signer = null;
			for (PDSignature signature : list) {
				assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
				assertEquals(0, signature.getByteRange()[0]);
				// Contents is padded after the CMS structure; reading the first ASN.1 object and
				// encoding it again drops the padding.
				signer = verify(new ASN1InputStream(signature.getContents()).readObject().getEncoded(), signature.getSignedContent(pdf), 1).get(0);
			}
			int[] last = list.get(signatures - 1).getByteRange();
			// The last range must end at the file's end: ByteRange [0, 1000, 9000, 500] needs a
			// file of 9500 bytes.
			assertEquals(pdf.length, last[2] + last[3]);
			return signer;
		}
	}

	/**
	 * Sends a SOAP sign request with the record's elements and this fixture's key and certificate
	 * to the handler, works the dialogs and returns the signature of the answer.
	 */
	byte[] soapSign(String record) throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		// A signer with an empty config and no program folder; the key goes in PKCS#8 encoding,
		// the certificate in DER.
		String answer = soap(new SecSigner(null, new Properties(), null), "sign", "<t:SignatureRecord><t:SignatureRecordElem>" + record + "</t:SignatureRecordElem></t:SignatureRecord>"
				+ "<t:SignatureKey>" + b64.encodeToString(signerKeys.getPrivate().getEncoded()) + "</t:SignatureKey>"
				+ "<t:SignatureCert>" + b64.encodeToString(signerCert.getEncoded()) + "</t:SignatureCert><t:Modal>true</t:Modal>", () -> {
					// No PIN is typed, as the key of the request has none.
					signThrough(null);
					return null;
				});
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		// Takes the first Signature element; the MIME decoder allows line breaks in the Base64.
		Matcher signature = Pattern.compile("<Signature>([^<]+)</Signature>").matcher(answer);
		assertTrue(signature.find(), answer);
		return Base64.getMimeDecoder().decode(signature.group(1));
	}

	/**
	 * Sends the SOAP operation with the request's elements to the handler, while the user works
	 * the dialogs when there are any.
	 *
	 * @return the HTTP answer.
	 */
	static String soap(SecSigner signer, String operation, String elements, Callable<Void> user) throws Exception {
		// The request element is the operation's name with Req appended, for example signReq
		// inside sign.
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://welroren.de/ws/SecPKI/\"><s:Body><t:"
				+ operation + "><t:" + operation + "Req>" + elements + "</t:" + operation + "Req></t:" + operation + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Content-Length counts bytes of the UTF-8 body, not characters: an umlaut counts two.
		request.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		request.write(body);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// The handler blocks while its dialogs are open, so it runs in the background while this
		// thread works them.
		Future<Void> done = inBackground(() -> {
			new SecSignerSoapHandler(false).handleRequest(new ByteArrayInputStream(request.toByteArray()), response, "http://localhost:1/", null, null, signer);
			return null;
		});
		if (null != user)
			user.call();
		// Waits at most 60 seconds; an exception from the handler comes out as an
		// ExecutionException.
		done.get(60, TimeUnit.SECONDS);
		return response.toString(StandardCharsets.UTF_8);
	}

	/**
	 * @return the config that names the CA certificate, written into the folder, as trust anchor.
	 */
	Properties trustingCa(Path folder) throws Exception {
		// The config names the file without a folder, so this folder must also be given to
		// SecSigner.
		Files.write(folder.resolve("ca.cer"), caCert.getEncoded());
		Properties config = new Properties();
		config.setProperty("trustAnchors", "ca.cer");
		return config;
	}

	/**
	 * @return a CMS signature of the document by the signer (with its certificate), holding the
	 *         document when attached.
	 */
	byte[] cms(byte[] document, boolean attached, KeyPair keys, X509Certificate cert) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert));
		// Only the signer's own certificate goes in; the CA must come from the trust anchors.
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		return generator.generate(new CMSProcessableByteArray(document), attached).getEncoded();
	}

	/**
	 * @return an RFC 3161 time stamp of the test TSA over the data.
	 */
	byte[] timeStamp(byte[] data) throws Exception {
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// Asks for the TSA certificate in the token, so the check can find it there.
		request.setCertReq(true);
		return tsa().generate(request.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)), BigInteger.ONE, new Date()).getTimeStampToken().getEncoded();
	}

	private TimeStampResponseGenerator tsa() throws Exception {
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2.3.4"));
		generator.addCertificates(new JcaCertStore(List.of(tsaCert)));
		return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED);
	}

	/**
	 * @return an OCSP response of the CA for the certificate: good, or revoked an hour ago.
	 */
	byte[] ocsp(X509Certificate cert, boolean revoked) throws Exception {
		// The responder is named by the CA's key, and the CA signs the response.
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(), new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
		// SHA-1 certificate ID with the test CA as issuer, so it matches only certificates that
		// the test CA issued.
		builder.addResponse(new JcaCertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), caCert, cert.getSerialNumber()),
				revoked ? new RevokedStatus(new Date(System.currentTimeMillis() - 3600000), CRLReason.keyCompromise) : CertificateStatus.GOOD);
		// No certificates go into the response; the verifier must already know the CA's
		// certificate.
		BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()), null, new Date());
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
	}

	/**
	 * @return an evidence record (RFC 4998) of the test TSA over the data.
	 */
	byte[] evidenceRecord(byte[] data) throws Exception {
		// SHA-256 hash tree over a single data object.
		ERSArchiveTimeStampGenerator generator = new ERSArchiveTimeStampGenerator(new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
		generator.addData(new ERSByteData(data));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		request.setCertReq(true);
		// Serial two, unlike the serial one of timeStamp.
		ERSArchiveTimeStamp stamp = generator.generateArchiveTimeStamp(tsa().generate(generator.generateTimeStampRequest(request), BigInteger.TWO, new Date()));
		return new EvidenceRecord(null, null, stamp.toASN1Structure()).getEncoded();
	}

	byte[] decrypt(byte[] enveloped) throws Exception {
		// Takes the first recipient and decrypts with the receiver's key; the message must be for
		// that key.
		RecipientInformation recipient = new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator().next();
		return recipient.getContent(new JceKeyTransEnvelopedRecipient(receiverKeys.getPrivate()));
	}

	static Document xml(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS and for the XML signature API, which look elements up
		// by namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	/**
	 * Checks the document's XML signature with the JDK; its KeyInfo must carry this fixture's
	 * signer.
	 *
	 * @return whether it validates.
	 */
	boolean validXml(Document document) throws Exception {
		Element element = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// Validates with the fixture's public key, not with the key in KeyInfo; KeyInfo is only
		// compared below.
		DOMValidateContext context = new DOMValidateContext(signerCert.getPublicKey(), element);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		// The first entry of the first KeyInfo item must be this fixture's signer certificate.
		assertEquals(signerCert, ((X509Data) signature.getKeyInfo().getContent().get(0)).getContent().get(0));
		return signature.validate(context);
	}

	// the dialog driver

	static <T> Future<T> inBackground(Callable<T> call) {
		// Runs on the common pool; checked exceptions are wrapped, so get throws an
		// ExecutionException carrying the cause.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}

	private static Component find(Container container, String name) {
		for (Component child : container.getComponents()) {
			// Only showing components count, searched depth first in component order; the first
			// match wins.
			if (name.equals(child.getName()) && child.isShowing())
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (null != found)
					return found;
			}
		}
		return null;
	}

	/**
	 * @return the showing component with the name, once a window shows it.
	 */
	static Component waitFor(String name) throws Exception {
		// 400 tries of 50 ms each give about 20 seconds.
		for (int i = 0; i < 400; i++) {
			for (Window window : Window.getWindows()) {
				Component found = window.isShowing() ? find(window, name) : null;
				if (null != found)
					return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No component named " + name + " shows.");
	}

	static void click(String name) throws Exception {
		AbstractButton button = (AbstractButton) waitFor(name);
		// Returns once the click's listeners return; for a button that opens a modal dialog, use
		// chooseFile.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Clicks the component with the mouse (e.g. an option of a side panel).
	 */
	static void clickComponent(String name) throws Exception {
		Component component = waitFor(name);
		// Sends only a click at (5, 5), with no press or release, so only mouseClicked listeners
		// see it.
		SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
	}

	/**
	 * Presses the button, which opens a file chooser, and picks the file in it.
	 */
	static void chooseFile(String button, Path file) throws Exception {
		AbstractButton opener = (AbstractButton) waitFor(button);
		// invokeLater, because invokeAndWait would not return until the modal chooser closed.
		SwingUtilities.invokeLater(opener::doClick);
		for (int i = 0; i < 400; i++) {
			// Looks for a dialog whose content pane has a JFileChooser as its first component.
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
					JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(file.toFile());
						// Both setters, so choosers with single and with multiple selection get
						// the file.
						chooser.setSelectedFiles(new java.io.File[] { file.toFile() });
						chooser.approveSelection();
					});
					return;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("No file chooser shows.");
	}

	static void type(String name, String text) throws Exception {
		JTextComponent field = (JTextComponent) waitFor(name);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	static String text(String name) throws Exception {
		Component component = waitFor(name);
		// Only labels and text components; any other component fails the cast.
		return component instanceof JLabel ? ((JLabel) component).getText() : ((JTextComponent) component).getText();
	}

	/**
	 * Works the signing pages: chooses the key, then signs as {@link #signFromSignPage(String)}.
	 */
	static void signThrough(String pin) throws Exception {
		waitFor("signUnits");
		click("next");
		signFromSignPage(pin);
	}

	/**
	 * On the sign page: types the PIN (when not null) and signs, goes on past the signatures and
	 * finishes on the recipients page.
	 */
	static void signFromSignPage(String pin) throws Exception {
		signOnSignPage(pin);
		click("next");
		waitFor("receivers");
		click("next");
	}

	/**
	 * On the sign page: types the PIN (when not null) and signs; ends on the signatures page.
	 */
	static void signOnSignPage(String pin) throws Exception {
		waitFor("documents");
		// A null PIN leaves the field as it is, for a key without PIN.
		if (null != pin)
			type("pin", pin);
		click("next");
		waitFor("signatures");
	}
}
