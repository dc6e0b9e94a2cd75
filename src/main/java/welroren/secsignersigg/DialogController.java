/*
 * Builds and shows the PIN and card-setup dialogs by id, on top of the parent window given to a
 * constructor. A caller starts with showInitSmartcard or showChangePin, which bind the session,
 * create a fresh PinDialogController and then request the first panel by id; showDialog turns each
 * id into a dialog through one create method. Every create method wires the dialog to this host
 * and to the shared pinController, builds its components, and then sets its title, status panel,
 * neighbour ids and step. Cancelling is routed through pinController once one exists.
 */
package welroren.secsignersigg;

import welroren.secsignerext.MessageResources;
import java.awt.Window;
import java.security.cert.Certificate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class DialogController extends BaseDialogHost
{
	/**
	 * Null until showInitSmartcard or showChangePin runs; every create method hands it to its
	 * dialog and createPinStatus dereferences it, so dialogs can only be built after one of those
	 * calls.
	 */
	private PinDialogController pinController=null;

	public DialogController(JFrame parent)
	{
		super(parent);
	}

	public DialogController(JDialog parent)
	{
		super(parent);
	}

	public DialogController(Window parent, JPanel glassPane)
	{
		super(parent, glassPane);
	}

	@Override
	public Dialog showDialog(String id)
	{
		Dialog dlg=null;
		// A null id returns null and leaves lastPanelId as it was. An id not listed below
		// throws NullPointerException.
		if (null==id) return dlg;

		// the info dialog is not remembered as the current dialog
		boolean remember=true;
		if (id.equals("DlgInitSmartcard"))
		{
			dlg=createInitSmartcardDialog();
		}
		else if (id.equals("ChangePin"))
		{
			// Mode numbers match showChangePin: 0 for ChangePin, 2 for ChangeTransPin, 1 for
			// UnblockWithPuk; PukEntry and PinEntry below differ only in the flag given to
			// PinEntryDialog.
			dlg=createChangePinDialog(0);
		}
		else if (id.equals("ChangeTransPin"))
		{
			dlg=createChangePinDialog(2);
		}
		else if (id.equals("UnblockWithPuk"))
		{
			dlg=createChangePinDialog(1);
		}
		else if (id.equals("TransPinEntry"))
		{
			dlg=createTransPinEntryDialog();
		}
		else if (id.equals("TransportPINBlocked"))
		{
			dlg=createTransportPinBlockedDialog();
		}
		else if (id.equals("PukEntry"))
		{
			dlg=createPinEntryDialog(true);
		}
		else if (id.equals("PinEntry"))
		{
			dlg=createPinEntryDialog(false);
		}
		else if (id.equals("Info"))
		{
			remember=false;
			dlg=createInfoDialog();
		}
		else if (id.equals("DlgConnectorConfig"))
		{
			dlg=createConnectorConfigDialog();
		}
		else
			throw new NullPointerException("Dialog-ID '" + id + "' not defined in " + this);

		// Only a dialog that was built gets here, so lastPanelId never holds an unlisted id; Info
		// leaves it pointing at the dialog shown before it.
		if (remember) lastPanelId=id;
		return dlg;
	}

	private final DialogPanel createPinStatus(boolean simpleTransportPin,
		boolean hasOldPin, boolean useOldTransportPin)
	{
		// The status panel is told how many certificates the session holds; a null array counts as
		// 0.
		int count=0;
		Certificate[] certs=pinController.getSession().getCertificates();
		if (null!=certs) count=certs.length;

		InitSelectionPanel selector=new InitSelectionPanel(simpleTransportPin, count, hasOldPin, useOldTransportPin);
		selector.attachHost(this);
		selector.setController(pinController);
		selector.buildPanel();
		return selector;
	}

	private final Dialog createInitSmartcardDialog()
	{
		InitSmartcardDialog dlg = new InitSmartcardDialog();
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		boolean simple=true;
		boolean hasOld=true;
		boolean useOld=true;
		dlg.setTitleText(getText(91000042));
		// The init screen is the only one whose status panel is built with all three flags true.
		dlg.setSignPanel(createPinStatus(simple, hasOld, useOld));
		dlg.setNextPanelId("");
		dlg.setPreviousPanelId(null);
		dlg.setStep(1);
		return dlg;
	}

	private final Dialog createChangePinDialog(int mode)
	{
		ChangePinDialog dlg = new ChangePinDialog(mode);
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		boolean simple=false;
		boolean hasOld=false;
		boolean useOld=false;
		dlg.setTitleText(getText(91000042));
		dlg.setSignPanel(createPinStatus(simple, hasOld, useOld));
		dlg.setPreviousPanelId(null);
		dlg.setStep(0);
		return dlg;
	}

	private final Dialog createTransPinEntryDialog()
	{
		TransPinEntryDialog dlg = new TransPinEntryDialog();
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		boolean simple=false;
		boolean hasOld=false;
		boolean useOld=false;
		dlg.setTitleText(getText(92000109));
		dlg.setSignPanel(createPinStatus(simple, hasOld, useOld));
		dlg.setNextPanelId("");
		dlg.setPreviousPanelId(null);
		dlg.setStep(0);
		return dlg;
	}

	private final Dialog createTransportPinBlockedDialog()
	{
		TransportPinBlockedDialog dlg = new TransportPinBlockedDialog();
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		boolean simple=false;
		boolean hasOld=false;
		boolean useOld=false;
		dlg.setTitleText(getText(92000109));
		dlg.setSignPanel(createPinStatus(simple, hasOld, useOld));
		dlg.setNextPanelId("");
		dlg.setPreviousPanelId(null);
		dlg.setStep(0);
		return dlg;
	}

	private final Dialog createPinEntryDialog(boolean useUtilityPin)
	{
		PinEntryDialog dlg = new PinEntryDialog(useUtilityPin);
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		boolean simple=false;
		boolean hasOld=false;
		boolean useOld=false;
		dlg.setTitleText(getText(92000110));
		dlg.setSignPanel(createPinStatus(simple, hasOld, useOld));
		dlg.setNextPanelId("");
		// Going back from PIN or PUK entry leads to the ChangePin dialog.
		dlg.setPreviousPanelId("ChangePin");
		dlg.setStep(0);
		return dlg;
	}

	private final Dialog createInfoDialog()
	{
		// The info view is a CertificateView sized 40 by 40; initComponents must run before
		// setSignPanel and the text setters, since CertificateView creates its buttons there.
		CertificateView dlg = new CertificateView(40, 40);
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		dlg.setSignPanel(createPinStatus(true, false, false));
		dlg.setNextPanelId(null);
		dlg.setPreviousPanelId(getPreviousPanelId());
		dlg.setStep(-1);
		return dlg;
	}

	public Dialog createConnectorConfigDialog() {
		ConnectorConfigDialog dlg = new ConnectorConfigDialog();
		dlg.setHost(this);
		dlg.setController(pinController);
		dlg.initComponents();
		dlg.setSignPanel(createPinStatus(false, false, false));
		dlg.setNextPanelId(null);
		dlg.setTitleText("Konnektor-Konfiguration");
		// Back from the connector setup leads to the init screen, whose connector option opens
		// this dialog.
		dlg.setPreviousPanelId("DlgInitSmartcard");
		dlg.setStep(0);
		return dlg;
	}

	public void showInitSmartcard(SigningSession session, SignerCallback callback)
	{
		super.setSession(session);
		// A new controller per call replaces any earlier one, so later dialogs and cancel use this
		// session and callback.
		pinController=new PinDialogController(getOwnerWindow());
		pinController.start(session, callback);
		showPanel("DlgInitSmartcard");
		display();
	}

	public void showChangePin(SigningSession session, SignerCallback callback, int mode)
	{
		super.setSession(session);
		pinController=new PinDialogController(getOwnerWindow());
		pinController.start(session, callback);
		// A mode other than 0, 1 or 2 shows no panel, though display still runs.
		if (mode==0) showPanel("ChangePin");
		else if (mode==2) showPanel("ChangeTransPin");
		else if (mode==1) showPanel("UnblockWithPuk");
		display();
	}

	/**
	 * Abbrechen und das Schliessen des Fensters gehen ueber die Kartensteuerung, die den Aufrufer
	 * benachrichtigt.
	 */
	@Override
	public void cancel()
	{
		// Before either show method runs, no controller exists and the base cancel handles it.
		if (null==pinController) super.cancel();
		else pinController.onCancel();
	}

	public String getText(int messageId)
	{
		return MessageResources.getText(messageId);
	}
}
