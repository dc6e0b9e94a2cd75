package welroren.secsignersigg;

import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.awt.Dialog;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import welroren.secsigner.webstart.SecSignerWebStart;

/**
 * Starts SecSignerWebStart in this JVM as a web page starts it, and works its windows as a user
 * does, step by step: {@code WebStartLauncher <steps> -Name value ...}. The steps, separated by
 * ',': {@code sign} (choose the key, type the PIN, sign and finish), {@code cancel} (cancel the
 * signing pages), {@code ok} (confirm a message, printed as "message: title: text"),
 * {@code open=<file>} (choose the file in the open dialog), {@code save=<folder>} (save under the
 * suggested name in the folder). The program ends the JVM; a step that fails ends it with 3.
 */
final class WebStartLauncher {
	public static void main(String[] args) throws Exception {
		new Thread(() -> SecSignerWebStart.main(Arrays.copyOfRange(args, 1, args.length))).start();
		try {
			for (String step : args[0].split(","))
				run(step);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(3);
		}
	}

	private static void run(String step) throws Exception {
		if (step.equals("sign"))
			signThrough(SigningFixture.PIN);
		else if (step.equals("cancel")) {
			waitFor("signUnits");
			click("cancel");
		}
		else if (step.equals("ok")) {
			System.out.println("message: " + ((Dialog) SwingUtilities.getWindowAncestor(waitFor("message"))).getTitle() + ": " + text("message"));
			click("ok");
		} else if (step.startsWith("open=") || step.startsWith("save=")) {
			JFileChooser chooser = (JFileChooser) waitFor("fileChooser");
			File chosen = new File(step.substring(5));
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(step.startsWith("save=") ? new File(chosen, chooser.getSelectedFile().getName()) : chosen);
				chooser.approveSelection();
			});
		}
	}
}
