package welroren.secsignersigg;

import welroren.secsignerext.Log;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.Box;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Shows certificate text in a scroll pane. The details and save buttons start hidden;
 * setDetailsText shows the one, setSignature the other.
 */
public class CertificateView extends BaseDialog
{
	private String fallbackText;
	private String detailsText;
	private byte[] signature=null;
	private String signerName=null;
	private JScrollPane textScroll = new JScrollPane();
	private JTextComponent textView;
	private TextLabel titleLabel = new TextLabel();
	private IconButton detailsButton;
	private IconButton saveButton;
	private ButtonClickHandler clickHandler = new ButtonClickHandler();

	public CertificateView(int width, int height)
	{
		super(width, height);
	}

	@Override
	public void initComponents()
	{
		super.initComponents();
		initView();
	}

	private final void initView()
	{
		detailsButton = ButtonFactory.createButton("gfx/b_details_off.gif", "gfx/b_details_on.gif",
			getLocalizedText(91000008), 71);


		saveButton = ButtonFactory.createButton("gfx/b_dokument_speichern_off.gif",
			"gfx/b_dokument_speichern_on.gif", getLocalizedText(91000009), 71);

		titleLabel.setFont(labelFont);
		titleLabel.setBounds(15, 14, 535, 24);
		contentPanel.add(titleLabel);
		titleLabel.setLabelFor(getInputField());

		// The scroll pane is the default component of the view.
		replaceContent(textScroll);

		detailsButton.setCursor(handCursor);
		detailsButton.setLocation(379, buttonY-27);
		buttonPanel.add(detailsButton);
		detailsButton.setVisible(false);
		detailsButton.setMnemonic('D');


		saveButton.setCursor(handCursor);
		saveButton.setLocation(273, buttonY-27);
		buttonPanel.add(saveButton);
		saveButton.setVisible(false);
		saveButton.setMnemonic('D');

		detailsButton.addActionListener(clickHandler);
		saveButton.addActionListener(clickHandler);

		titleLabel.setForeground(textColor);

		defaultComponent = textScroll;
	}

	private final void replaceContent(Component content)
	{
		// Clears the area, then puts the content between a 15-pixel and a 25-pixel gap. validate()
		// applies the new layout at once.
		contentArea.removeAll();
		contentArea.add(Box.createRigidArea(new Dimension(15, 0)));
		contentArea.add(content);
		contentArea.add(Box.createRigidArea(new Dimension(25, 0)));
		contentArea.validate();
	}

	private final void showText(String text)
	{
		boolean isHtml=false;

		try
		{
			// The text must not be null, because getBytes would throw. Text that begins with a tag
			// is HTML. If the UTF-8 lookup fails, isHtml stays false and the text is shown as plain.
			isHtml=StringEncoding.isXml(text.getBytes("UTF-8"), "UTF-8");
		}
		catch (UnsupportedEncodingException err)
		{
			Log.info("Could not get UTF-8-encoded byte array from String '"
				+ text + "': " + err);
		}

		// Takes out the old view so the viewport holds only the one built below.
		if (textView != null)
		{
			textScroll.getViewport().remove(textView);
		}

		// HTML text goes into an editor pane, anything else into a plain text area
		if (isHtml)
		{
			JEditorPane edit = new JEditorPane();
			edit.setEditorKit(new SafeHtmlEditorKit(false));
			edit.setContentType("text/html");
			edit.setText(text);
			textView=edit;
		}
		else
		{
			JTextArea edit = new JTextArea();
			edit.setText(text);
			textView=edit;
		}

		// Caret at 0 keeps the scroll position at the start of the text.
		textView.setCaretPosition(0);
		textView.setEditable(false);

		textView.setFont(textFont);
		textView.setForeground(textColor);

		textScroll.getViewport().add(textView);
	}

	final void onDetailsClicked()
	{
		// Hidden before the details are shown, so they can be opened only once.
		detailsButton.setVisible(false);
		showText(detailsText);
		replaceContent(defaultComponent);
	}

	final void onSaveClicked()
	{
		String templateFileName = null;
		try
		{
			// templateFileName is always null here, and a null signer name is passed as an empty
			// string.
			getHost().getContext().saveCertificate(signature, templateFileName,
				signerName != null ? signerName : "");
		}
		catch (Exception err)
		{
			// A failed save is only logged; the dialog still goes back to the default component.
			Log.info("Could not save certificate : "
				+ getLocalizedText(90000006) + err.getMessage());
		}
		replaceContent(defaultComponent);
	}

	@Override
	public void setTitleText(String title)
	{
		super.setTitleText(title);
		titleLabel.setText(title);
	}

	public void setFallbackText(String text)
	{
		fallbackText = text;
		showText(text);
	}

	public void setDetailsText(String text)
	{
		detailsText = text;
		// Non-null details are stored and the details button shows them. Null hides the button
		// and shows the fallback text again.
		detailsButton.setVisible(text != null);
		if (text == null) showText(fallbackText);
	}

	public void setSignature(byte[] signature, String signerName) {
		// A null signature hides the button but keeps the signature and signer name stored
		// earlier.
		saveButton.setVisible(null!=signature);
		if (signature!=null) {
			this.signature=signature;
			this.signerName=signerName;
		}
	}

	@Override
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		// Adds the current text view again on every call, including when hiding.
		textScroll.getViewport().add(textView);
	}

	class ButtonClickHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			if (source == CertificateView.this.detailsButton)
			{
				CertificateView.this.onDetailsClicked();
			}
			else if (source == CertificateView.this.saveButton)
			{
				CertificateView.this.onSaveClicked();
			}
		}
	}
}
