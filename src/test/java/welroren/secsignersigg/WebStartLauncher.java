package welroren.secsignersigg;

import static welroren.secsignersigg.SigningFixture.chooseFile;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import welroren.secsigner.webstart.SecSignerWebStart;
import welroren.secsigner.webstart.SecVerifierWebStart;

/**
 * Starts SecSignerWebStart in this JVM as a web page starts it, and works its windows as a user
 * does, step by step: {@code WebStartLauncher <steps> -Name value ...}. The steps, separated by
 * ',': {@code sign} (choose the key, type the PIN, sign and finish), {@code cancel} (cancel the
 * signing pages), {@code init} (finish the card page), {@code ok} (confirm a message, printed as "message: title: text"),
 * {@code open=<file>} (choose the file in the open dialog), {@code save=<folder>} (save under the
 * suggested name in the folder); a first step {@code verifier} starts SecVerifierWebStart instead,
 * and {@code signature=<file>}, {@code document=<file>} (pick them on the verify pages) and
 * {@code verify} (go through the verify pages, the result printed as "result: text") work its
 * pages. The program ends the JVM; a step that fails ends it with 3.
 */
final class WebStartLauncher {
	public static void main(String[] args) throws Exception {
		String[] parameters = Arrays.copyOfRange(args, 1, args.length);
		// The program runs in its own thread so that this thread can work its windows. Its windows
		// keep running after main returns.
		new Thread(() -> {
			// Because "verifier" is also passed to run as a step, run must ignore it; steps it
			// does not know do nothing.
			if (args[0].startsWith("verifier"))
				SecVerifierWebStart.main(parameters);
			else
				SecSignerWebStart.main(parameters);
		}).start();
		try {
			for (String step : args[0].split(","))
				run(step);
		} catch (Throwable e) {
			e.printStackTrace();
			// Ends the JVM even while the program's windows are still open; WebStartSignIT expects
			// exit code 0.
			System.exit(3);
		}
	}

	private static void run(String step) throws Exception {
		if (step.equals("sign"))
			signThrough(SigningFixture.PIN);
		else if (step.equals("init")) {
			waitFor("card");
			click("next");
		} else if (step.equals("cancel")) {
			waitFor("signUnits");
			click("cancel");
		}
		else if (step.equals("next"))
			click("next");
		else if (step.equals("verify")) {
			waitFor("signers");
			click("next");
			System.out.println("result: " + text("result"));
			click("next");
		} else if (step.startsWith("signature=") || step.startsWith("document=")) {
			// The path is everything after the first '='.
			chooseFile(step.startsWith("signature=") ? "chooseSignature" : "chooseFile", Path.of(step.substring(step.indexOf('=') + 1)));
			// The document is picked last, so next follows only after it.
			if (step.startsWith("document="))
				click("next");
		} else if (step.equals("ok")) {
			// the whole text shows: the area is as high as its wrapped lines
			Component message = waitFor("message");
			// A height below the preferred height means some wrapped lines are hidden.
			if (message.getHeight() < message.getPreferredSize().height)
				throw new AssertionError("The message is cut: " + text("message"));
			// Printed so WebStartSignIT can find it in the program's output.
			System.out.println("message: " + ((Dialog) SwingUtilities.getWindowAncestor(message)).getTitle() + ": " + text("message"));
			click("ok");
		} else if (step.startsWith("open=") || step.startsWith("save=")) {
			JFileChooser chooser = (JFileChooser) waitFor("fileChooser");
			// "open=" and "save=" are both 5 characters long.
			File chosen = new File(step.substring(5));
			SwingUtilities.invokeAndWait(() -> {
				// On save, the suggested file name is kept and only the folder changes. This runs
				// on the event thread, like all chooser calls.
				chooser.setSelectedFile(step.startsWith("save=") ? new File(chosen, chooser.getSelectedFile().getName()) : chosen);
				chooser.approveSelection();
			});
		}
	}
}
