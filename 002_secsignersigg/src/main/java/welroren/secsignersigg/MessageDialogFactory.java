package welroren.secsignersigg;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import welroren.secsignerext.MessageResources;

/**
 * Baut die Meldungsfenster der Dialoge (modal, mit OK).
 */
public class MessageDialogFactory {
	/**
	 * @return ein Meldungsfenster mit dem Text; setVisible(true) zeigt es.
	 */
	public JDialog createMessage(Component parent, String text) {
		JDialog dialog = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog(parent, MessageResources.getText(10090006));
		dialog.setName("message");
		return dialog;
	}

	/**
	 * Fragt die PIN ab (modal); Enter im Feld bestaetigt.
	 *
	 * @return die PIN, oder null, wenn der Benutzer abbricht.
	 */
	public char[] askPin(Component parent, String text) {
		javax.swing.JPasswordField field = new javax.swing.JPasswordField(12);
		field.setName("pin");
		JOptionPane pane = new JOptionPane(new Object[] { text, field }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		field.addActionListener(e -> pane.setValue(JOptionPane.OK_OPTION));
		JDialog dialog = pane.createDialog(parent, MessageResources.getText(10090006));
		dialog.addWindowFocusListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowGainedFocus(java.awt.event.WindowEvent e) {
				field.requestFocusInWindow();
			}
		});
		dialog.setVisible(true);
		dialog.dispose();
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getPassword() : null;
	}
}
