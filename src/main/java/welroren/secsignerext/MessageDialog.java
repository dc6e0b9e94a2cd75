package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal window with a message and OK: setVisible(true) returns when the user has read it.
 */
public class MessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * A message with the program's name as its title.
	 */
	public MessageDialog(Frame parent, String text) {
		this(parent, MessageResources.getText(10090006), text);
	}

	public MessageDialog(Frame parent, String title, String text) {
		// The true makes the dialog modal, so setVisible(true) blocks until dispose is called.
		super(parent, title, true);
		// Zero rows and 40 columns: the width comes from the columns, the height from the wrapped
		// lines.
		JTextArea message = new JTextArea(text, 0, 40);
		message.setName("message");
		message.setEditable(false);
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		message.setOpaque(false);
		message.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		add(message, BorderLayout.CENTER);
		JButton ok = new JButton(MessageResources.getText(10090005));
		ok.setName("ok");
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		add(buttons, BorderLayout.SOUTH);
		// Enter triggers OK.
		getRootPane().setDefaultButton(ok);
		// Closing the window disposes it just as OK does, so both end the modal wait.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The area wraps at its width, which it needs before pack() can count its lines.
		message.setSize(message.getPreferredSize().width, Short.MAX_VALUE);
		pack();
		setLocationRelativeTo(parent);
	}
}
