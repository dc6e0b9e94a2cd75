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
}
