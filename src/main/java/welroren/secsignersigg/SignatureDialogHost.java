/*
 * Drives the signing and verification wizard. loadSignatureRecords builds the shared
 * SigningContext, fills in missing document and signature bytes from their URLs or file names,
 * then picks the first panel and displays it. showDialog maps each panel ID to a factory method.
 * That method wires a dialog to this host and the shared context, attaches a SignOptionsPanel from
 * createSigningPanel, and sets the Next and Previous panel IDs that chain the wizard steps. The
 * signType field and the fileTbsLoaded flag carry state from one factory call to later ones. Every
 * factory reads signingContext, so loadSignatureRecords must run before any dialog is built.
 */
package welroren.secsignersigg;

import welroren.secsignerext.MessageResources;
import welroren.secsignerext.Log;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog-Host fuer die Signatur-Dialogsequenz. Diese Klasse enthaelt den Aufbau der Panels fuer jeden Dialog.
 */
public final class SignatureDialogHost extends BaseDialogHost {
	/**
	 * Created by loadSignatureRecords and handed to every dialog and sign options panel; it stays
	 * null until then.
	 */
	private SigningContext signingContext = null;

	/**
	 * Set once the load-file dialog has been built, so the signer init dialog then offers
	 * LoadFileTBS as its Previous step; nothing in this class clears it again.
	 */
	private boolean fileTbsLoaded = false;

	/**
	 * Format last chosen by createSignDialog (0 for DlgSignDoc, 3 for DlgSignPdf, 1 for DlgSignId,
	 * 2 for DlgSignUt); createShowSignatureDialog reuses it so the result view matches the signing
	 * step.
	 */
	private int signType;

	public SignatureDialogHost(JDialog dlg) {
		super(dlg);
	}

	public SignatureDialogHost(JFrame frame) {
		super(frame);
	}

	public SignatureDialogHost(Window frame, JPanel glassPane) {
		super(frame, glassPane);
	}

	/**
	 * Erzeugt den Dialog zur angegebenen Panel-ID.
	 *
	 * @param panelID die Panel-ID.
	 */
	@Override
	public Dialog showDialog(String panelID) {
		Dialog nextDlg = null;
		// Cleared only for the OCSP and Info dialogs, so those are not stored as lastPanelId;
		// every other known ID is.
		boolean remember = true;

		// A null ID builds nothing and returns null without touching lastPanelId.
		if (null != panelID) {
			// Each ID maps to one factory; the four sign IDs differ only by the format number
			// passed to createSignDialog, and an unknown ID throws a NullPointerException naming
			// that ID.
			if (panelID.equals("LoadFileTBS")) {
				nextDlg = createLoadFileDialog();
			} // Start und Dokument/TBS-Daten laden
			else if (panelID.equals("DlgInitSigner"))
				nextDlg = createInitSignerDialog();
			else if (panelID.equals("DlgSelectSigner"))
				nextDlg = createSelectSignerDialog();
			else if (panelID.equals("DlgShowDokumentSelectSigner"))
				nextDlg = createDocumentSelectDialog();
			else if (panelID.equals("DlgVerifySignature"))
				nextDlg = createVerifySignatureDialog();
			else if (panelID.equals("VerifySigDetail"))
				nextDlg = createVerifySigDetailDialog();
			else if (panelID.equals("DlgShowDocument"))
				nextDlg = createShowDocumentDialog();
			else if (panelID.equals("DlgAttributeCert"))
				nextDlg = createAttributeCertDialog();
			else if (panelID.equals("DlgSignDoc"))
				nextDlg = createSignDialog(0);
			else if (panelID.equals("DlgSignPdf"))
				nextDlg = createSignDialog(3);
			else if (panelID.equals("DlgSignId"))
				nextDlg = createSignDialog(1);
			else if (panelID.equals("DlgSignUt"))
				nextDlg = createSignDialog(2);
			else if (panelID.equals("DlgShowSignature"))
				nextDlg = createShowSignatureDialog();
			else if (panelID.equals("DlgShowEncrRcv"))
				nextDlg = createShowEncrRcvDialog();
			else if (panelID.equals("DlgTimeStampRFC3161"))
				nextDlg = createTimeStampDialog(false);
			else if (panelID.equals("DlgTimeStampRFC3161Sig"))
				nextDlg = createTimeStampDialog(true);
			else if (panelID.equals("DlgTimeStampChoice"))
				nextDlg = createTimeStampChoiceDialog(true);
			else if (panelID.equals("DlgOCSP")) {
				remember = false;
				nextDlg = createOcspDialog();
			} else if (panelID.equals("Info")) {
				remember = false;
				nextDlg = createInfoDialog();
			} else if (panelID.equals("DlgPDFAnnotation"))
				nextDlg = createPdfAnnotationDialog();
			else if (panelID.equals("DlgConnectorConfig"))
				nextDlg = createConnectorConfigDialog();
			else
				throw new NullPointerException("Dialog-ID '" + panelID + "' not defined in " + this);
			if (remember)
				lastPanelId = panelID;
		}
		return nextDlg;
	}

	
	/**
	 * Builds the shared button and sign-unit panel: showSign, showPrevious and showNext choose
	 * which controls appear, the unit count is zero when the session has no sign units, and the
	 * unit at getSignUnitIndex() is preselected. The host and context are attached before
	 * buildPanel runs.
	 */
	private final DialogPanel createSigningPanel(boolean showSign, boolean showPrevious, boolean showNext) {
		SignatureUnit[] signUnits = signingContext.getSession().getSignUnits();
		int signUnitCount = 0;
		if (null != signUnits)
			signUnitCount = signUnits.length;

		SignOptionsPanel signOpts = new SignOptionsPanel(showSign, signUnitCount, showPrevious, showNext);
		signOpts.attachHost(this);
		signOpts.attachContext(signingContext);
		signOpts.buildPanel();
		signOpts.selectSignUnit(getSignUnitIndex());
		return signOpts;
	}

	/**
	 * Erzeugt den SelectSignerDialog.
	 */
	private final Dialog createSelectSignerDialog() {
		SelectSignerDialog selectSignerDialog = new SelectSignerDialog();
		selectSignerDialog.setHost(this);
		selectSignerDialog.setInitialMode(true);
		selectSignerDialog.setSigningContext(signingContext);
		selectSignerDialog.initComponents();
		// Fallback Next target, used when selectDialogId throws; that exception is only logged.
		String nextDialogId = "DlgInitSigner";
		try {
			// Besides returning the ID, selectDialogId may change the selected record in the
			// context.
			nextDialogId = selectDialogId(signingContext.getSession(), signingContext.getSignatureRecords(), false);
		} catch (SecSignerException e) {
			Log.exception(e);
		}
		selectSignerDialog.setSignPanel(createSigningPanel(true, false, false));
		// In verify mode the computed ID is ignored and Next always leads to signature
		// verification.
		selectSignerDialog.setNextPanelId(signingContext.getSession().getSettings().isVerifyMode() ? "DlgVerifySignature" : nextDialogId);
		selectSignerDialog.setPreviousPanelId(null);
		selectSignerDialog.setStep(0);
		return selectSignerDialog;
	}

	/**
	 * Erzeugt den VerifySignatureDialog.
	 */
	private final Dialog createVerifySignatureDialog() {
		VerifySignatureDialog verifySignatureDialog = new VerifySignatureDialog();
		verifySignatureDialog.setHost(this);
		verifySignatureDialog.setSigningContext(signingContext);
		verifySignatureDialog.initComponents();
		verifySignatureDialog.setSignPanel(createSigningPanel(true, false, false));
		verifySignatureDialog.setNextPanelId("");
		verifySignatureDialog.setPreviousPanelId("DlgSelectSigner");
		verifySignatureDialog.setStep(0);
		return verifySignatureDialog;
	}

	/**
	 * Erzeugt den Dialog mit den Signaturdetails.
	 */
	private final Dialog createVerifySigDetailDialog() {
		SignatureDetailDialog verifyDialog = new SignatureDetailDialog(70, 40);
		verifyDialog.setHost(this);
		verifyDialog.setSigningContext(signingContext);
		verifyDialog.initComponents();
		verifyDialog.setTitleText(getText(91000053));
		verifyDialog.setSignPanel(createSigningPanel(true, false, false));
		verifyDialog.setNextPanelId(null);
		verifyDialog.setPreviousPanelId("DlgVerifySignature");
		verifyDialog.setStep(1);
		return verifyDialog;
	}

	/**
	 * Erzeugt den Dokument-Dialog zur Signaturauswahl.
	 */
	private final Dialog createDocumentSelectDialog() {
		DocumentDialog selectDocument = new DocumentDialog();
		selectDocument.setHost(this);
		selectDocument.setSigningContext(signingContext);
		selectDocument.initComponents();
		selectDocument.setTitleText(getText(10270013));
		selectDocument.setSignPanel(createSigningPanel(true, false, false));
		selectDocument.setNextPanelId(null);
		selectDocument.setPreviousPanelId("DlgSelectSigner");
		selectDocument.setStep(2);
		return selectDocument;
	}

	private final Dialog createShowDocumentDialog() {
		DocumentDialog showDocumentDialog = new DocumentDialog();
		showDocumentDialog.setHost(this);
		showDocumentDialog.setSigningContext(signingContext);
		showDocumentDialog.initComponents();
		showDocumentDialog.setSignPanel(createSigningPanel(true, false, false));
		showDocumentDialog.setNextPanelId(null);
		showDocumentDialog.setPreviousPanelId("DlgVerifySignature");
		showDocumentDialog.setStep(0);
		return showDocumentDialog;
	}
	
	/**
	 * Erzeugt den TimeStampDialog.
	 */
	private final Dialog createTimeStampDialog(boolean inline) {
		// Label of the selected signature, or null when none is selected; it is handed to the
		// dialog together with the inline flag.
		String sigName = null;
		if (signingContext.getSelectedSignature() != null)
			sigName = signingContext.getSelectedSignature().getLabel();
		TimeStampDialog timeStampDialog = new TimeStampDialog(sigName, inline);
		timeStampDialog.setHost(this);
		timeStampDialog.setSigningContext(signingContext);
		timeStampDialog.initComponents();
		timeStampDialog.setTitleText(getText(10000007));
		timeStampDialog.setSignPanel(createSigningPanel(true, false, false));
		timeStampDialog.setNextPanelId("DlgShowEncrRcv");
		timeStampDialog.setPreviousPanelId("DlgShowSignature");
		timeStampDialog.setStep(5);
		return timeStampDialog;
	}
	
	/**
	 * Erzeugt den TimeStampChoiceDialog.
	 */
	private final Dialog createTimeStampChoiceDialog(boolean inline) {
		TimeStampChoiceDialog timeStampDialogChoice = new TimeStampChoiceDialog();
		timeStampDialogChoice.setHost(this);
		timeStampDialogChoice.setSigningContext(signingContext);
		timeStampDialogChoice.initComponents();
		timeStampDialogChoice.setTitleText(getText(10000007));
		timeStampDialogChoice.setSignPanel(createSigningPanel(true, false, false));
		// Both time stamp dialogs lead on to the encryption receiver step and back to the
		// signature view.
		timeStampDialogChoice.setNextPanelId("DlgShowEncrRcv");
		timeStampDialogChoice.setPreviousPanelId("DlgShowSignature");
		timeStampDialogChoice.setStep(5);
		return timeStampDialogChoice;
	}
	
	/**
	 * Erzeugt den OCSPDialog.
	 */
	private final Dialog createOcspDialog() {
		OcspDialog ocspDialog = new OcspDialog();
		ocspDialog.setHost(this);
		ocspDialog.setSigningContext(signingContext);
		ocspDialog.initComponents();
		ocspDialog.setTitleText(getText(91000054));
		ocspDialog.setSignPanel(createSigningPanel(true, false, false));
		ocspDialog.setNextPanelId(null);
		ocspDialog.setPreviousPanelId("DlgVerifySignature");
		ocspDialog.setStep(3);
		return ocspDialog;
	}
	
	/**
	 * Erzeugt den LoadFileDialog.
	 */
	private final Dialog createLoadFileDialog() {
		// Set before building, so any InitSigner dialog created later links back to this step.
		fileTbsLoaded = true;
		LoadFileDialog loadFileDialog = new LoadFileDialog();
		loadFileDialog.setHost(this);
		loadFileDialog.setSigningContext(signingContext);
		loadFileDialog.initComponents();
		loadFileDialog.setTitleText(getText(10000013));
		loadFileDialog.setSignPanel(createSigningPanel(true, false, false));
		// Verify mode skips signer init and goes to signer selection once the file is loaded.
		loadFileDialog.setNextPanelId(signingContext.getSession().getSettings().isVerifyMode() ? "DlgSelectSigner" : "DlgInitSigner");
		loadFileDialog.setPreviousPanelId(null);
		loadFileDialog.setStep(1);
		return loadFileDialog;
	}

	/**
	 * Erzeugt den InitSignerDialog.
	 */
	private final Dialog createInitSignerDialog() {
		InitSignerDialog signDocDialog = new InitSignerDialog();
		signDocDialog.setHost(this);
		signDocDialog.setSigningContext(signingContext);
		signDocDialog.initComponents();
		signDocDialog.setTitleText(getText(10000009));
		// This is the only dialog whose sign options panel shows the Previous button.
		signDocDialog.setSignPanel(createSigningPanel(true, true, true));
		signDocDialog.setNextPanelId("DlgSignDoc");
		// Previous is null unless a load-file dialog was built earlier by this host.
		signDocDialog.setPreviousPanelId(fileTbsLoaded ? "LoadFileTBS" : null);
		signDocDialog.setStep(1);
		return signDocDialog;
	}

	/**
	 * Erzeugt den PdfAnnotationDialog.
	 */
	private final Dialog createPdfAnnotationDialog() {
		PdfAnnotationDialog pdfAnnotDialog = new PdfAnnotationDialog();
		pdfAnnotDialog.setHost(this);
		pdfAnnotDialog.setSigningContext(signingContext);
		pdfAnnotDialog.initComponents();
		pdfAnnotDialog.setTitleText(getText(10000016));
		pdfAnnotDialog.setSignPanel(createSigningPanel(true, false, false));
		pdfAnnotDialog.setNextPanelId("DlgSignPdf");
		pdfAnnotDialog.setPreviousPanelId("DlgInitSigner");
		pdfAnnotDialog.setStep(1);
		return pdfAnnotDialog;
	}

	/**
	 * Erzeugt den AttributeCertificateDialog.
	 */
	private final Dialog createAttributeCertDialog() {
		SignatureListDialog attrCertDialog = new SignatureListDialog();
		attrCertDialog.setHost(this);
		attrCertDialog.setSigningContext(signingContext);
		attrCertDialog.initComponents();
		attrCertDialog.setTitleText(getText(10000010));
		attrCertDialog.setSignPanel(createSigningPanel(true, false, false));
		attrCertDialog.setNextPanelId("DlgSignDoc");
		attrCertDialog.setPreviousPanelId("DlgInitSigner");
		attrCertDialog.setStep(2);
		return attrCertDialog;
	}

	/**
	 * Erzeugt den SignatureDialog.
	 */
	private final Dialog createSignDialog(int sigType) {
		// Stored in the field before use, so createShowSignatureDialog can build the matching view
		// later.
		signType = sigType;
		SignDialog signDialog = new SignDialog(signType);
		signDialog.setHost(this);
		signDialog.setSigningContext(signingContext);
		signDialog.initComponents();
		signDialog.setTitleText(getText(91000048));
		// The sign button is hidden for formats 1 and 2 (DlgSignId, DlgSignUt); for example,
		// DlgSignPdf passes 3, which gives showSign true.
		signDialog.setSignPanel(createSigningPanel((signType != 1) &&
		        (signType != 2), false, true));
		signDialog.setNextPanelId("DlgShowSignature");
		signDialog.setPreviousPanelId("DlgInitSigner");
		signDialog.setStep(3);
		return signDialog;
	}

	/**
	 * Erzeugt den ShowSignatureDialog.
	 */
	private final Dialog createShowSignatureDialog() {
		ShowSignatureDialog signDialog = new ShowSignatureDialog(signType);
		signDialog.setHost(this);
		signDialog.setSigningContext(signingContext);
		signDialog.initComponents();
		signDialog.setTitleText(getText(91000049));
		signDialog.setSignPanel(createSigningPanel((signType != 1) &&
		        (signType != 2), false, false));
		// With a time stamp URL configured, the user is offered the time stamp choice next;
		// otherwise the step goes straight to the encryption receivers.
		signDialog.setNextPanelId(null != signingContext.getSession().getSettings().getTimeStampUrl() ? "DlgTimeStampChoice" : "DlgShowEncrRcv");
		signDialog.setPreviousPanelId("DlgSignDoc");
		signDialog.setStep(4);
		return signDialog;
	}
	
	/**
	 * Erzeugt den ShowEncrRcv Dialog.
	 */
	private final Dialog createShowEncrRcvDialog() {
		EncryptionReceiverDialog erDialog = new EncryptionReceiverDialog();
		erDialog.setHost(this);
		erDialog.setSigningContext(signingContext);
		erDialog.initComponents();
		erDialog.setTitleText(getText(10000014));
		// No sign button is shown on this step.
		erDialog.setSignPanel(createSigningPanel(false, false, false));
		erDialog.setNextPanelId("");
		erDialog.setPreviousPanelId("DlgShowSignature");
		erDialog.setStep(4);
		return erDialog;
	}

	private final Dialog createInfoDialog() {
		InfoDialog infoDialog = new InfoDialog(30, 30);
		infoDialog.setHost(this);
		infoDialog.setSigningContext(signingContext);
		infoDialog.initComponents();
		infoDialog.setSignPanel(createSigningPanel(true, false, false));
		infoDialog.setNextPanelId(null);
		// Returns to the panel the base host reports as previous rather than to a fixed ID, so
		// Info can be reached from different steps.
		infoDialog.setPreviousPanelId(getPreviousPanelId());
		infoDialog.setStep(-1);
		return infoDialog;
	}

	public Dialog createConnectorConfigDialog() {
		ConnectorConfigDialog connCfgDialog = new ConnectorConfigDialog();
		connCfgDialog.setHost(this);
		connCfgDialog.setSigningContext(signingContext);
		connCfgDialog.initComponents();
		connCfgDialog.setSignPanel(createSigningPanel(false, false, false));
		connCfgDialog.setNextPanelId(null);
		// The title is a fixed literal rather than a message resource.
		connCfgDialog.setTitleText("Konnektor-Konfiguration");
		connCfgDialog.setPreviousPanelId(getPreviousPanelId());
		connCfgDialog.setStep(0);
		return connCfgDialog;
	}
	
	/**
	 * Entry point of the wizard. It stores the session and builds the shared SigningContext from
	 * all arguments. For each record lacking content, it loads the document and signature from
	 * disk. Finally it shows the first panel and calls display(). A SecSignerException from
	 * context initialisation or from selectDialogId propagates to the caller.
	 */
	public void loadSignatureRecords(SigningSession session, SignatureConfig signCfg, SignatureRecord[] sigRecords, byte[][] oldSigRecords, byte[] tbsData,
	        byte[] oldValidationIssues, byte[][] certificates) throws SecSignerException {
		super.setSession(session);
		signingContext = new SigningContext(getOwnerWindow());
		signingContext.initialize(session, signCfg, sigRecords, oldSigRecords, tbsData, oldValidationIssues, certificates);
		final boolean streamIO = session.getSettings().isStreamInput();
		// Records are processed from last to first, each one independently of the others.
		for (int i = sigRecords.length - 1; i >= 0; i--) {
			SignatureRecord sigRecord = sigRecords[i];
			String url;
			// A record that already holds bytes or a stream is left as it is. Otherwise the
			// document URL is used, falling back to the file name; with neither, the record stays
			// empty.
			if (null == sigRecord.getDocument() && null == sigRecord.getDocumentStream()) {
				url = sigRecord.getDocumentUrl();
				if (null == url)
					url = sigRecord.getDocumentFileName();
				if (null != url)
					try {
						final int docFormat = sigRecord.getSignatureFormatType();
						// In stream input mode, PDF (3) and XML-DSig (4) documents are refused
						// with a SecSignerException naming the format; other formats get an open
						// FileInputStream, which the record now holds.
						if (streamIO) {
							final String reportName = docFormat == 3 ? "PDF" : null;
							if (null != reportName)
								throw new SecSignerException(-1, MessageResources.format(10010008, reportName));

							final String xmlDsigReportName = docFormat == 4 ?
							        "XML-DSig" : null;
							if (null != xmlDsigReportName)
								throw new SecSignerException(-1, MessageResources.format(10010008, xmlDsigReportName));

							sigRecord.setDocumentStream(new FileInputStream(url));
							Log.info("Sign document stream from file '" + url + "'.");
						} else {
							// Non-stream mode reads the whole file. PDF and XML formats are then
							// checked by content and rejected with a message resource error,
							// logging at most the first 20 bytes as a preview (a 1000-byte file
							// logs bytes 0 to 19) or "empty".
							byte[] newDoc = FileUtil.readBytes(url);
							if (null != newDoc) {
								if (docFormat == 3) {
									if (false == StringEncoding.isPdf(newDoc)) {
										Log.error("Document is not a " + "pdf" + " document: " + ((newDoc.length < 1) ?
										        "empty" :
										        ((newDoc.length > 20) ? new String(newDoc, 0, 20) : new String
										                (newDoc))));
										throw new SecSignerException(-1, MessageResources.getText(94000204));
									}
								}
								if (docFormat == 4) {
									if (false == StringEncoding.isXml(newDoc, null)) {
										Log.error("Document is not a " + "xml" + " document: " + ((newDoc.length < 1) ?
										        "empty" :
										        ((newDoc.length > 20) ? new String(newDoc, 0, 20) : new String
										                (newDoc))));
										throw new SecSignerException(-1, MessageResources.getText(94000205));
									}
								}
							}
							sigRecord.setDocument(newDoc);
							Log.info("Successfully read document from file '" + url + "'.");
						}
					} catch (IOException e) {
						// A read failure is only logged and the record keeps no document; if that
						// was record 0, the check below then routes to LoadFileTBS.
						Log.info("Could not read document from file '" + url + "': " + e);
					}
			}
			// A signature is loaded only when the record has none and the file exists; a missing
			// file is logged, not treated as an error.
			if (null == sigRecord.getSignature()) {
				url = sigRecord.getSignatureUrl();
				if (null == url)
					url = sigRecord.getSignatureFileName();
				if (null != url) {
					if (FileUtil.exists(url))
						try {
							sigRecord.setSignature(FileUtil.readBytes(url));
							Log.info("Successfully read signature from file '" + url + "'.");
						} catch (IOException e) {
							Log.info("Could not read signature from file '" + url + "': " + e);
						}
					else
						Log.info("Signature file '" + url + "' does not exist.");
				}
			}
		}
		// Only the first record decides the opening panel. No document leads to LoadFileTBS, and
		// an old or new signature in verify mode leads to signer selection; any other case is left
		// to selectDialogId.
		SignatureRecord sigRecord = sigRecords[0];
		boolean isVerifying = session.getSettings().isVerifyMode();
		if (null == sigRecord.getDocument() && null == sigRecord.getDocumentStream())
			showPanel("LoadFileTBS");
		else if ((null != sigRecord.getOldSignature() || null != sigRecord.getSignature()) && isVerifying) {
			showPanel("DlgSelectSigner");
		} else {
			showPanel(selectDialogId(session, sigRecords, isVerifying));
		}
		display();
	}

	/**
	 * Scans all records to pick the dialog that follows document loading. The local signType is
	 * separate from the field. It ends as the format of the last record with format 1, 2 or 3 (or
	 * 4 in verify mode) and stays 0 otherwise. Some records end the scan early with
	 * DlgSelectSigner. Example: one format 1 record, not verifying, direct sign on, session ready,
	 * no eIDAS settings; signType becomes 1 and the result is DlgSignId.
	 */
	private final String selectDialogId(SigningSession session, SignatureRecord[] sigRecords, boolean isVerifying) throws SecSignerException {
		int signType = 0;
		boolean bPdfAnnotation = session.getSettings().isPdfAnnotationDialog();
		boolean bPdfSigPosition = false;
		// A null array counts as zero records and goes straight to the final decision.
		int sigCount = null == sigRecords ? 0 : sigRecords.length;
		for (int i = 0; i < sigCount; i++) {
			SignatureRecord sigRecord = sigRecords[i];
			int sigType = sigRecord.getSignatureFormatType();

			// Outside verify mode, format 4 does not enter the XML branch; a PDF (format 3) is
			// checked in both modes, and only in verify mode goes to signer selection.
			if (!isVerifying || sigType != 4) {
				if (sigType != 3) {
					if (sigType == 1 || sigType == 2)
						signType = sigType;
				}
				else {
					signType = 3;
					byte[] pdfBuf = sigRecord.getDocument();
					boolean bAlreadySigned = false;
					try {
						// A parse or form field error is logged, and the PDF is then treated as
						// unsigned.
						PdfDocument pdf = new PdfDocument(pdfBuf);
						// the PDF document already contains signatures
						bAlreadySigned = pdf.getSignatureCount() > 0;
					} catch (ParseException ex) {
						Log.exception(ex);
						Log.warn("Could not determine whether the PDF document is signed: " + ex.getMessage());
					} catch (FormFieldException ex) {
						Log.exception(ex);
						Log.warn("Could not determine whether the PDF document is signed: " + ex.getMessage());						
					}
					// An already signed PDF in verify mode stops the scan and selects this record
					// for signer selection.
					if (bAlreadySigned && isVerifying) {
						signingContext.setSelectedRecord(i);
						return "DlgSelectSigner";
					} else if (bPdfAnnotation && null != sigRecord.getPDFAnnotation()) {
						int iSigPos = sigRecord.getPDFAnnotation().getPdfSigPosition();
						if (iSigPos != 0) {
							if (!bPdfSigPosition) {
								signingContext.setSelectedRecord(i);
							}
							bPdfSigPosition = true; // just take first position, ignore further ones
						}
					} else if (!bPdfAnnotation && null == sigRecord.getPDFAnnotation())
						sigRecord.setPDFAnnotation(signingContext.getPdfAnnotationDefaults());
				}
			} else {
				signType = 4;
				// For a verify-mode XML record without a parsed XML document in the context, the
				// record is skipped. Otherwise signer selection follows, and this record is
				// selected only when there are several. An exception during the check is logged
				// and the scan goes on.
				if (null != sigRecord.getDocument()) {
					try {
						if (null == signingContext.getXmlDocument())
							continue;
						if (sigCount > 1)
							signingContext.setSelectedRecord(i);
						return "DlgSelectSigner";
					} catch (Exception xmlEx) {
						Log.info("Cannot parse XML document: " + xmlEx);
					}
				}
			}
		}
		// An eIDAS identity and provider both set take precedence over direct signing.
		if (session.getSettings().getEidasIdentity() != null && session.getSettings().getEidasProvider() != null)
			return "DlgShowDocumentForEIDAS";
		// Without direct signing, or before the session is ready, the user always goes through
		// signer init.
		if (session.getSettings().isDirectSign() && session.isReady()) {
			// A PDF with no annotation position yet, with the annotation dialog enabled, first
			// needs its position chosen.
			if (!bPdfSigPosition && signType == 3 && bPdfAnnotation) {
				return "DlgPDFAnnotation";
			} else {
				// Formats 0, 3 and 4 share the document sign dialog; formats 1 and 2 each have
				// their own.
				switch (signType) {
				case 0:
				case 3:
				case 4:
					return "DlgSignDoc";
				case 1:
					return "DlgSignId";
				case 2:
					return "DlgSignUt";
				default:
					throw new SecSignerException("unknown signType " + signType);
				}
			}		
		} else {
			return "DlgInitSigner";
		}
	}
	
	public String getText(int id) {
		return MessageResources.getText(id);
	}


	/**
	 * Maps any index onto the available units by modulo; for example, index 5 with 3 units selects
	 * unit 2. With no units it selects 0 and logs this. It has an effect only while the current
	 * panel is a SignOptionsPanel.
	 */
	protected void displaySignUnit(int signUnitIndex) {
		SignatureUnit[] signUnits = signingContext.getSession().getSignUnits();
		int sigUnitId = 0;
		if (null != signUnits && signUnits.length != 0)
			sigUnitId = signUnitIndex % signUnits.length;
		else
			Log.info("displaySignUnitId without sign units.");
		DialogPanel panel = getCurrentPanel();
		if (panel instanceof SignOptionsPanel)
			((SignOptionsPanel) panel).selectSignUnit(sigUnitId);
	}

	/**
	 * Ignored unless the current panel is a SignOptionsPanel.
	 */
	protected void setNextEnabled(boolean enabled) {
		DialogPanel panel = getCurrentPanel();
		if (panel instanceof SignOptionsPanel)
			((SignOptionsPanel) panel).setNextButtonEnabled(enabled);

	}
	
}
