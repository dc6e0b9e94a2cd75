/*
 * Implements the card contract with software keys in one of two modes, chosen by the constructor.
 * In key-store mode the PKCS#12 file is read once without a password to list its key aliases as
 * signing units, and read again by verifyPin with the PIN as password to unlock it. In request
 * mode a PKCS#8 key and its certificate are decoded at once and form a single signing unit with no
 * PIN. In key-store mode, verifyPin must succeed before getCertificate, sign or decrypt work. The
 * PIN can't be activated, deactivated, set or changed here.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Die Software-Karte: ein PKCS#12-Schluesselspeicher, dessen Passwort die PIN ist (jeder Schluessel
 * eine Signiereinheit), oder ein Schluessel mit Zertifikat, die eine Anfrage mitbringt (ohne PIN).
 * Ihre PIN laesst sich hier weder aendern noch abschalten.
 */
public class SoftKeyCard implements Card {
	static {
		// Bouncy Castle is registered once per JVM if absent, because sign asks for its Signature
		// by provider name and would otherwise fail with a GeneralSecurityException.
		if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME))
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Null marks request mode; hasPin, getInfo, verifyPin, getCertificate, decrypt and sign all
	 * branch on it.
	 */
	private final String keyStorePath;
	/**
	 * Stays null until verifyPin has loaded the store successfully, which unlocked() checks.
	 */
	private KeyStore keyStore;
	/**
	 * The verified PIN is also used as the password of each key entry in getKey.
	 */
	private char[] password;
	private PrivateKey requestKey;
	private X509Certificate requestCert;
	private final SignatureUnit[] units;

	/**
	 * Ein PKCS#12-Schluesselspeicher; seine Schluessel-Aliase sind die Signiereinheiten.
	 */
	public SoftKeyCard(String keyStorePath) throws CardException {
		this.keyStorePath = keyStorePath;
		// Opened without a password only to read aliases; entries that aren't key entries, such as
		// trusted certificates, don't become units.
		KeyStore store = load(null);
		List<SignatureUnit> list = new ArrayList<>();
		try {
			for (String alias : Collections.list(store.aliases()))
				if (store.isKeyEntry(alias))
					list.add(new SignatureUnit(alias));
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot read key store " + keyStorePath + ": " + e);
		}
		units = list.toArray(new SignatureUnit[0]);
	}

	/**
	 * Ein Schluessel mit seinem Zertifikat, wie eine SOAP-Anfrage sie bringt.
	 *
	 * @param privateKey der private Schluessel (PKCS#8, DER)
	 * @param certificate das Zertifikat (DER)
	 */
	public SoftKeyCard(byte[] privateKey, byte[] certificate) throws CardException {
		keyStorePath = null;
		try {
			requestCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
			// The key algorithm comes from the certificate's public key, so the PKCS#8 bytes are
			// decoded with the matching KeyFactory, for example "RSA" or "EC".
			String algorithm = requestCert.getPublicKey().getAlgorithm();
			requestKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CardException("Invalid signature key or certificate: " + e);
		}
		// The one unit is named after the certificate subject; getInfo shows this name too.
		units = new SignatureUnit[] { new SignatureUnit(requestCert.getSubjectX500Principal().getName()) };
	}

	private KeyStore load(char[] pin) throws CardException {
		try (InputStream in = new FileInputStream(keyStorePath)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, pin);
			return store;
		} catch (IOException e) {
			// KeyStore.load reports a wrong password as an IOException caused by
			// UnrecoverableKeyException, so that case becomes a PinException with status bytes
			// 0x63, 0xC0 instead of a plain read error.
			if (e.getCause() instanceof UnrecoverableKeyException)
				throw new PinException(0x63, 0xC0, "Wrong PIN for key store " + keyStorePath);
			throw new CardException("Cannot read key store " + keyStorePath + ": " + e);
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot read key store " + keyStorePath + ": " + e);
		}
	}

	@Override
	public CardInfo getInfo() {
		// Shows the file name without its directories, or in request mode the subject name.
		return new CertificateStoreInfo(null != keyStorePath ? new File(keyStorePath).getName() : units[0].getName());
	}

	@Override
	public boolean hasPin() {
		return null != keyStorePath;
	}

	@Override
	public boolean isPinActive() {
		// The PIN is active exactly when there is one; no separate switch is kept.
		return hasPin();
	}

	@Override
	public void activatePin() throws CardException {
		throw new CardException("Not supported by a soft key");
	}

	@Override
	public void deactivatePin() throws CardException {
		throw new CardException("Not supported by a soft key");
	}

	@Override
	public void setPin(byte[] puk, byte[] newPin) throws CardException {
		throw new CardException("Not supported by a soft key");
	}

	@Override
	public void changePin(byte[] oldPin, byte[] newPin) throws CardException {
		throw new CardException("Not supported by a soft key");
	}

	@Override
	public int getRetryCount() {
		return -1;
	}

	@Override
	public int getMaxRetries() {
		return -1;
	}

	@Override
	public SignatureUnit[] getSignUnits() {
		return units;
	}

	@Override
	public void verifyPin(byte[] pin) throws CardException {
		// Request mode has no PIN, so any input is accepted.
		if (null == keyStorePath)
			return;
		// The PIN bytes are read as UTF-8; for example, bytes 31 32 33 34 give the password
		// "1234".
		char[] candidate = new String(pin, StandardCharsets.UTF_8).toCharArray();
		// Fields change only after load succeeds, so a wrong PIN leaves any earlier unlocked store
		// in place.
		keyStore = load(candidate);
		password = candidate;
	}

	private KeyStore unlocked() throws CardException {
		// Reports status bytes 0x69, 0x82 when signing, decrypting or reading a certificate comes
		// before verifyPin.
		if (null == keyStore)
			throw new PinException(0x69, 0x82, "The PIN of key store " + keyStorePath + " has not been verified");
		return keyStore;
	}

	@Override
	public X509Certificate getCertificate(SignatureUnit unit) throws CardException {
		if (null == keyStorePath)
			return requestCert;
		try {
			return (X509Certificate) unlocked().getCertificate(unit.getName());
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot read certificate " + unit.getName() + ": " + e);
		}
	}

	/**
	 * Entschluesselt CMS EnvelopedData mit dem Schluessel der Signiereinheit.
	 *
	 * @return die Daten, oder null, wenn sie nicht fuer diesen Schluessel verschluesselt sind.
	 */
	public byte[] decrypt(SignatureUnit unit, byte[] enveloped) throws CardException, SecSignerException {
		try {
			PrivateKey key = null != keyStorePath ? (PrivateKey) unlocked().getKey(unit.getName(), password) : requestKey;
			return CmsBuilder.decrypt(enveloped, key, getCertificate(unit));
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot decrypt with " + unit.getName() + ": " + e);
		}
	}

	@Override
	public byte[] sign(SignatureUnit unit, byte[] data, String algorithm) throws CardException {
		try {
			// Uses the same key choice as decrypt; the data goes to the Signature as given, so any
			// hashing comes from the algorithm name, such as "SHA256withRSA".
			PrivateKey key = null != keyStorePath ? (PrivateKey) unlocked().getKey(unit.getName(), password) : requestKey;
			Signature signature = Signature.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot sign with " + unit.getName() + ": " + e);
		}
	}
}
