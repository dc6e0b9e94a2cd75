package welroren.secsignerext;

import java.awt.Component;
import java.awt.GridLayout;
import java.net.PasswordAuthentication;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Baut die Fenster, die Dialoge und Programme zeigen: Meldungen (modal, mit OK) und die Anmeldung
 * am Proxy.
 */
public class WindowDialogFactory {
	/**
	 * @return ein Meldungsfenster mit dem Text; setVisible(true) zeigt es.
	 */
	public JDialog createMessage(Component parent, String text) {
		// The dialog is owned by the frame around parent. When parent has none, JOptionPane's
		// shared frame is used.
		MessageDialog dialog = new MessageDialog(JOptionPane.getFrameForComponent(parent), text);
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	/**
	 * Fragt Benutzer und Passwort ab (modal).
	 *
	 * @param prompt wer die Anmeldung verlangt
	 * @return die Anmeldung, oder null, wenn der Benutzer abbricht.
	 */
	public PasswordAuthentication askPassword(Component parent, String prompt) {
		JTextField user = new JTextField(20);
		user.setName("user");
		JPasswordField password = new JPasswordField(20);
		password.setName("password");
		// Zero rows with one column makes every label and field stack vertically in one column.
		JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(new JLabel(prompt));
		fields.add(new JLabel(MessageResources.getText(10090601)));
		fields.add(user);
		fields.add(new JLabel(MessageResources.getText(10090602)));
		fields.add(password);
		// Closing the window also returns a value other than OK_OPTION, so it is treated as
		// cancel.
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(parent, fields, MessageResources.getText(10090600), JOptionPane.OK_CANCEL_OPTION))
			return null;
		return new PasswordAuthentication(user.getText(), password.getPassword());
	}

	/**
	 * Fragt eine PIN ab (modal); Enter im Feld bestaetigt.
	 *
	 * @return die PIN, oder null, wenn der Benutzer abbricht.
	 */
	public char[] askPin(Component parent, String prompt) {
		JPasswordField pin = new JPasswordField(12);
		pin.setName("pin");
		JOptionPane pane = new JOptionPane(new Object[] { prompt, pin }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// Enter in the field sets the pane's value, which closes the dialog as if OK had been
		// pressed.
		pin.addActionListener(e -> pane.setValue(JOptionPane.OK_OPTION));
		JDialog dialog = pane.createDialog(parent, MessageResources.getText(10090006));
		dialog.setVisible(true);
		// setVisible(true) blocks until the modal dialog is closed, so disposing here is safe to
		// do before reading the value.
		dialog.dispose();
		// Only an Integer equal to OK_OPTION counts. Closing the window or pressing Cancel gives
		// null.
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? pin.getPassword() : null;
	}
}
