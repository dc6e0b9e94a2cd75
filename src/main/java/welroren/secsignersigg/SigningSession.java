package welroren.secsignersigg;

import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFileChooser;

import welroren.secsignerext.Log;
import welroren.secsignerext.WindowDialogFactory;

/**
 * Eine Sitzung des SecSigners mit einer Dialogsequenz: die Einstellungen, die Karte (oder der
 * Software-Schluessel) mit ihren Signiereinheiten, die gewaehlte Einheit, die Attributzertifikate,
 * die Meldungsfenster, und das Ende der Sequenz (fertig oder abgebrochen), auf das der Aufrufer
 * wartet.
 */
public class SigningSession {
	private final SignatureConfig settings;
	private Card card;
	private int signUnitIndex;
	/**
	 * Numbered from 1 in the order they are added.
	 */
	private final Vector<SignUnit> attributeEntries = new Vector<>();
	private final WindowDialogFactory messageDialogs = new WindowDialogFactory();
	private final CountDownLatch end = new CountDownLatch(1);
	private volatile boolean completed;
	private X509Certificate signingCertificate;
	/**
	 * Two null entries by default, so getAddedData()[0] and [1] can always be indexed.
	 */
	private byte[][] addedData = new byte[2][];
	private X509Certificate[] certificates;
	/** The check of the verify pages, or null while signing. */
	private SignatureCheck signatureCheck;

	/**
	 * @param settings die Einstellungen der Sequenz
	 * @param card die Karte, oder null, wenn noch keine bekannt ist
	 */
	public SigningSession(SignatureConfig settings, Card card) {
		this.settings = settings;
		this.card = card;
	}

	public SignatureConfig getSettings() {
		return settings;
	}

	public Card getCard() throws CardException {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		// A new card starts at its first unit, and certificates cached from the old card are
		// dropped.
		signUnitIndex = 0;
		certificates = null;
	}

	/**
	 * @return die Signiereinheiten der Karte; ohne Karte oder bei einem Kartenfehler keine.
	 */
	public SignatureUnit[] getSignUnits() {
		try {
			if (null != card)
				return card.getSignUnits();
		} catch (CardException e) {
			Log.exception(e);
		}
		return new SignatureUnit[0];
	}

	public int getSignUnitIndex() {
		return signUnitIndex;
	}

	public void setSignUnitIndex(int signUnitIndex) {
		this.signUnitIndex = signUnitIndex;
	}

	/**
	 * @return die gewaehlte Signiereinheit, oder null.
	 */
	public SignatureUnit getSelectedSignUnit() {
		SignatureUnit[] units = getSignUnits();
		// The modulo keeps a stored index inside the current card's range; for example index 3
		// with two units selects unit 1.
		return units.length == 0 ? null : units[signUnitIndex % units.length];
	}

	/**
	 * @return ob eine Karte mit einer Signiereinheit bereitsteht.
	 */
	public boolean isReady() {
		return null != getSelectedSignUnit();
	}

	/**
	 * @return die Zertifikate der Karte, sobald sie sich lesen lassen (manche Karten erst nach der
	 *         PIN), sonst null.
	 */
	public X509Certificate[] getCertificates() {
		// Only a successful read is cached; a failure (e.g. before the PIN) is retried on the next
		// call.
		if (null == certificates && null != card)
			try {
				certificates = card.getCertificates();
			} catch (CardException e) {
				Log.info("The card's certificates cannot be read yet: " + e.getMessage());
			}
		return certificates;
	}

	/**
	 * @return das Zertifikat, mit dem zuletzt signiert wurde, oder null.
	 */
	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(X509Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	/**
	 * @return die Daten, die mit jedem Dokument signiert werden, und die, die unsigniert mitkommen
	 *         (jeweils oder null).
	 */
	public byte[][] getAddedData() {
		return addedData;
	}

	public void setAddedData(byte[] signedData, byte[] unsignedData) {
		addedData = new byte[][] { signedData, unsignedData };
	}

	/**
	 * Laesst den Benutzer ein Attributzertifikat (DER) waehlen und nimmt es in die Liste.
	 *
	 * @return der neue Eintrag, oder null, wenn der Benutzer keine Datei waehlt.
	 * @throws SecSignerException mit dem Status 4035, wenn die Datei kein Attributzertifikat ist.
	 */
	public SignUnit readAttributeCertificate() throws SecSignerException {
		JFileChooser chooser = new JFileChooser();
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()))
			return null;
		byte[] encoded;
		try {
			encoded = Files.readAllBytes(chooser.getSelectedFile().toPath());
		} catch (IOException e) {
			throw new SecSignerException(-1, e.toString());
		}
		return addAttributeCertificate(encoded);
	}

	/**
	 * Nimmt ein Attributzertifikat (DER) in die Liste.
	 *
	 * @throws SecSignerException mit dem Status 4035, wenn die Daten kein Attributzertifikat sind.
	 */
	public SignUnit addAttributeCertificate(byte[] encoded) throws SecSignerException {
		try {
			SignUnit entry = new SignUnit(attributeEntries.size() + 1, encoded);
			attributeEntries.add(entry);
			return entry;
		} catch (ParseException | IOException | RuntimeException e) {
			// Runtime parse errors are reported with the same 4035 status as parse and I/O errors.
			throw new SecSignerException(4035, "Not an attribute certificate: " + e);
		}
	}

	public SignUnit getAttributeEntry(int index) {
		return attributeEntries.get(index);
	}

	/**
	 * @return die Eintraege, oder null, wenn es keine gibt.
	 */
	public Vector<SignUnit> getAttributeEntries() {
		// Callers must test for null rather than emptiness; a non-empty list is returned as the
		// live Vector.
		return attributeEntries.isEmpty() ? null : attributeEntries;
	}

	public void removeAttributeEntry(int index) {
		attributeEntries.remove(index);
	}

	public WindowDialogFactory getMessageDialogs() {
		return messageDialogs;
	}

	/**
	 * Beendet die Sequenz als erfolgreich.
	 */
	public void finish() {
		// completed is written before the latch opens, so the woken caller reads true.
		completed = true;
		end.countDown();
	}

	/**
	 * Bricht die Sequenz ab und weckt den Aufrufer, der auf ihr Ende wartet.
	 */
	public void abort() {
		// The latch counts down once: whichever of finish or abort comes first wakes the caller,
		// and later calls change only completed.
		end.countDown();
	}

	/**
	 * Wartet auf das Ende der Sequenz.
	 *
	 * @return ob sie erfolgreich endete (nicht abgebrochen).
	 */
	public boolean waitForEnd() throws InterruptedException {
		// Blocks with no timeout until finish or abort.
		end.await();
		return completed;
	}

	SignatureCheck getSignatureCheck() {
		return signatureCheck;
	}

	void setSignatureCheck(SignatureCheck signatureCheck) {
		this.signatureCheck = signatureCheck;
	}
}
