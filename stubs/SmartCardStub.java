/*
 * Stand-in for a signature smart card in a card reader (a device), and, as SmartCardStub$Connector,
 * for a card behind a connector of the Telematikinfrastruktur (ConnectorCard).
 *
 * SecSigner creates it in place of the soft key when secsigner.properties names it:
 *   cardClass=SmartCardStub                (or SmartCardStub$Connector)
 * and it reads its own settings from the same file (paths relative to the program folder):
 *   cardStub.signatureKeyStore=signer.p12  the signature key (PKCS#12, password = the initial PIN)
 *   cardStub.authKeyStore=card-aut.p12     the authentication key (PKCS#12, same password), optional
 *   cardStub.decryptCert=card-enc.cer      the decryption certificate (DER), optional
 *   cardStub.pin=123456                    the initial PIN; cardStub.puk=12345678 the PUK
 *   cardStub.transportPin=                 a transport PIN: the card starts protected by it (empty: none)
 *   cardStub.utilityPin, cardStub.decryptionPin   the second PINs (default: the initial PIN)
 * stubs/make-test-keys.sh makes the key stores. PINs, PUK and their retry counters live in memory:
 * a wrong PIN counts down, the last wrong try blocks it, the PUK gives it back.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import welroren.secsignersigg.Card;
import welroren.secsignersigg.CardException;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.ChangeablePinCard;
import welroren.secsignersigg.ConnectorCard;
import welroren.secsignersigg.DecryptionPinCard;
import welroren.secsignersigg.InitialisableCard;
import welroren.secsignersigg.PinException;
import welroren.secsignersigg.SignatureUnit;
import welroren.secsignersigg.StartableCard;
import welroren.secsignersigg.TransportPinCard;
import welroren.secsignersigg.UtilityPinCard;

public class SmartCardStub implements Card, UtilityPinCard, DecryptionPinCard, TransportPinCard, InitialisableCard, ChangeablePinCard, StartableCard {
	static {
		if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME))
			Security.addProvider(new BouncyCastleProvider());
	}

	/** The same card behind a connector; its reader is the connector that the config names (connectorUrl). */
	public static class Connector extends SmartCardStub implements ConnectorCard {
		public Connector(Properties config, String programFolder) throws CardException {
			super(config, programFolder);
		}

		@Override
		public CardInfo getInfo() {
			return new CardInfo("Karte am Konnektor (Stand-in)", number, "Konnektor " + config.getProperty("connectorUrl", ""), "1.0");
		}
	}

	/** A PIN (or PUK) of the card with its retry counter. */
	private static final class Pin {
		private final String name;
		private final int maxRetries;
		private byte[] value;
		private int retries;
		private boolean active = true;

		Pin(String name, String value, int maxRetries) {
			this.name = name;
			this.value = value.getBytes(StandardCharsets.UTF_8);
			this.maxRetries = maxRetries;
			retries = maxRetries;
		}

		/** Checks the PIN: a wrong one counts down (63 Cx: x tries left), the last wrong try blocks (69 83). */
		void verify(byte[] candidate) throws PinException {
			if (0 == retries)
				throw new PinException(0x69, 0x83, name + " is blocked");
			if (!Arrays.equals(value, candidate)) {
				if (0 == --retries)
					throw new PinException(0x69, 0x83, "Wrong " + name + ", it is blocked now");
				throw new PinException(0x63, 0xC0 | retries, "Wrong " + name);
			}
			retries = maxRetries;
		}

		void change(byte[] oldValue, byte[] newValue) throws PinException {
			verify(oldValue);
			set(newValue);
		}

		/** Sets the new PIN (an empty one keeps the PIN) and its full retry counter. */
		void set(byte[] newValue) {
			if (newValue.length > 0)
				value = newValue.clone();
			retries = maxRetries;
		}
	}

	protected final Properties config;
	protected final String number;
	private final SignatureUnit[] units;
	private final PrivateKey[] keys;
	private final X509Certificate[] certificates;
	private final Pin pin;
	private final Pin puk;
	private final Pin transportPin;
	private final Pin utilityPin;
	private final Pin decryptionPin;
	private boolean transportPinActive;
	private boolean transportPinChanged;
	private boolean verified;

	public SmartCardStub(Properties config, String programFolder) throws CardException {
		this.config = config;
		String initialPin = config.getProperty("cardStub.pin", "123456");
		pin = new Pin("PIN", initialPin, 3);
		puk = new Pin("PUK", config.getProperty("cardStub.puk", "12345678"), 10);
		String transport = config.getProperty("cardStub.transportPin", "");
		transportPin = new Pin("transport PIN", transport, 3);
		transportPinActive = !transport.isEmpty();
		utilityPin = new Pin("utility PIN", config.getProperty("cardStub.utilityPin", initialPin), 3);
		decryptionPin = new Pin("decryption PIN", config.getProperty("cardStub.decryptionPin", initialPin), 3);

		List<SignatureUnit> unitList = new ArrayList<>();
		List<PrivateKey> keyList = new ArrayList<>();
		List<X509Certificate> certificateList = new ArrayList<>();
		String[][] stores = { { "cardStub.signatureKeyStore", "Signaturschlüssel" }, { "cardStub.authKeyStore", "Authentisierungsschlüssel" } };
		for (String[] store : stores) {
			String name = config.getProperty(store[0], "").trim();
			if (name.isEmpty())
				continue;
			try (InputStream in = Files.newInputStream(resolve(programFolder, name))) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(in, initialPin.toCharArray());
				for (String alias : Collections.list(keyStore.aliases()))
					if (keyStore.isKeyEntry(alias)) {
						unitList.add(new SignatureUnit(store[1]));
						keyList.add((PrivateKey) keyStore.getKey(alias, initialPin.toCharArray()));
						certificateList.add((X509Certificate) keyStore.getCertificate(alias));
						break;
					}
			} catch (IOException | GeneralSecurityException e) {
				throw new CardException("Cannot read the card's key " + name + ": " + e);
			}
		}
		if (unitList.isEmpty())
			throw new CardException("The card has no key (cardStub.signatureKeyStore)");
		String decryptCert = config.getProperty("cardStub.decryptCert", "").trim();
		if (!decryptCert.isEmpty())
			try (InputStream in = Files.newInputStream(resolve(programFolder, decryptCert))) {
				certificateList.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
			} catch (IOException | GeneralSecurityException e) {
				throw new CardException("Cannot read the decryption certificate " + decryptCert + ": " + e);
			}
		units = unitList.toArray(new SignatureUnit[0]);
		keys = keyList.toArray(new PrivateKey[0]);
		certificates = certificateList.toArray(new X509Certificate[0]);
		number = certificates[0].getSerialNumber().toString(16).toUpperCase();
	}

	private static Path resolve(String programFolder, String name) {
		Path path = Path.of(name);
		return path.isAbsolute() || null == programFolder ? path : Path.of(programFolder, name);
	}

	private int indexOf(SignatureUnit unit) throws CardException {
		for (int i = 0; i < units.length; i++)
			if (units[i].getName().equals(unit.getName()))
				return i;
		throw new CardException("No key " + unit.getName() + " on the card");
	}

	@Override
	public CardInfo getInfo() {
		return new CardInfo("Signaturkarte (Stand-in)", number, "Kartenleser (Stand-in)", "1.0");
	}

	@Override
	public boolean hasPin() {
		return true;
	}

	@Override
	public boolean isPinActive() {
		return pin.active;
	}

	@Override
	public void activatePin() {
		pin.active = true;
	}

	/** Switches the PIN off; as on a card, only after the PIN has been verified. */
	@Override
	public void deactivatePin() throws CardException {
		if (!verified)
			throw new PinException(0x69, 0x82, "The PIN has not been verified");
		pin.active = false;
	}

	@Override
	public void setPin(byte[] pukValue, byte[] newPin) throws CardException {
		setPin(pukValue, newPin, pin);
	}

	/** Unblocks the PIN with the PUK and gives it the new value. */
	private void setPin(byte[] pukValue, byte[] newPin, Pin target) throws PinException {
		puk.verify(pukValue);
		target.set(newPin);
	}

	@Override
	public void changePin(byte[] oldPin, byte[] newPin) throws CardException {
		pin.change(oldPin, newPin);
	}

	@Override
	public int getRetryCount() {
		return pin.retries;
	}

	@Override
	public int getMaxRetries() {
		return pin.maxRetries;
	}

	@Override
	public SignatureUnit[] getSignUnits() {
		return units;
	}

	@Override
	public void verifyPin(byte[] candidate) throws CardException {
		verified = false;
		if (transportPinActive)
			throw new PinException(0x69, 0x85, "The card is still protected by its transport PIN");
		if (pin.active)
			pin.verify(candidate);
		verified = true;
	}

	@Override
	public X509Certificate getCertificate(SignatureUnit unit) throws CardException {
		return certificates[indexOf(unit)];
	}

	@Override
	public X509Certificate[] getCertificates() {
		return certificates.clone();
	}

	/**
	 * The key operation runs in this process with Bouncy Castle; on a real card the private key
	 * stays on the card and the card signs.
	 */
	@Override
	public byte[] sign(SignatureUnit unit, byte[] data, String algorithm) throws CardException {
		if (!verified)
			throw new PinException(0x69, 0x82, "The PIN has not been verified");
		try {
			Signature signature = Signature.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(keys[indexOf(unit)]);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new CardException("Cannot sign with " + unit.getName() + ": " + e);
		}
	}

	// the utility PIN

	@Override
	public String getUtilityPinName() {
		return "Utility-PIN";
	}

	@Override
	public boolean isUtilityPinBlocked() {
		return 0 == utilityPin.retries;
	}

	/** @return whether the key behind the PIN is locked by it (the PIN is active and not blocked). */
	@Override
	public boolean isUtilityPinLocked() {
		return utilityPin.active && 0 != utilityPin.retries;
	}

	@Override
	public boolean isUtilityPinActive() {
		return utilityPin.active;
	}

	@Override
	public void enableUtilityPin() {
		utilityPin.active = true;
	}

	@Override
	public void disableUtilityPin() {
		utilityPin.active = false;
	}

	@Override
	public void unblockUtilityPin(byte[] pukValue, byte[] newPin) throws CardException {
		setPin(pukValue, newPin, utilityPin);
	}

	@Override
	public void changeUtilityPin(byte[] oldPin, byte[] newPin) throws CardException {
		utilityPin.change(oldPin, newPin);
	}

	@Override
	public int getUtilityPinRetryCount() {
		return utilityPin.retries;
	}

	@Override
	public int getUtilityPinMaxRetries() {
		return utilityPin.maxRetries;
	}

	// the decryption PIN

	@Override
	public String getDecryptionPinName() {
		return "Entschlüsselungs-PIN";
	}

	@Override
	public boolean isDecryptionPinBlocked() {
		return 0 == decryptionPin.retries;
	}

	/** @return whether the decryption key is locked by its PIN (active and not blocked). */
	@Override
	public boolean isDecryptionPinLocked() {
		return decryptionPin.active && 0 != decryptionPin.retries;
	}

	@Override
	public boolean isDecryptionPinActive() {
		return decryptionPin.active;
	}

	@Override
	public void enableDecryptionPin() {
		decryptionPin.active = true;
	}

	@Override
	public void disableDecryptionPin() {
		decryptionPin.active = false;
	}

	@Override
	public void unblockDecryptionPin(byte[] pukValue, byte[] newPin) throws CardException {
		setPin(pukValue, newPin, decryptionPin);
	}

	@Override
	public void changeDecryptionPin(byte[] oldPin, byte[] newPin) throws CardException {
		decryptionPin.change(oldPin, newPin);
	}

	@Override
	public int getDecryptionPinRetryCount() {
		return decryptionPin.retries;
	}

	@Override
	public int getDecryptionPinMaxRetries() {
		return decryptionPin.maxRetries;
	}

	// the transport PIN

	@Override
	public boolean isTransportPinActive() {
		return transportPinActive;
	}

	/** Checks the transport PIN and makes the new PIN the card's PIN. */
	@Override
	public void changeTransportPin(byte[] current, byte[] newPin) throws CardException {
		if (!transportPinActive)
			throw new CardException("The card has no active transport PIN");
		transportPin.verify(current);
		transportPin.set(newPin);
		pin.set(newPin);
		transportPinChanged = true;
	}

	/** Ends the transport protection; the transport PIN must have been changed first. */
	@Override
	public void unlockTransportPin() throws CardException {
		if (!transportPinChanged)
			throw new PinException(0x69, 0x85, "Change the transport PIN first");
		transportPinActive = false;
	}
}
