package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs examples/AdapterExample.java as its own process with the command of the README (the
 * packaged program and a key store, as in "Signing"); {@link User} works its windows as a user
 * does.
 */
public class AdapterExampleIT {
	/**
	 * The user at the example's windows: the JDK starts it in the example's process as an
	 * assistive technology (javax.accessibility.assistive_technologies), once the first window
	 * is made. It finishes the card page with the PIN and signs; a step that fails ends the
	 * process with 3.
	 */
	public static class User {
		public User() {
			Thread user = new Thread(() -> {
				try {
					SigningFixture.waitFor("card");
					SigningFixture.click("next");
					SigningFixture.type("pin", SigningFixture.PIN);
					SigningFixture.click("next");
					SigningFixture.signThrough(SigningFixture.PIN);
				} catch (Throwable e) {
					e.printStackTrace();
					// Exit value 3 marks a failed user step, so the test, which wants 0, fails
					// with the stack trace in the output.
					System.exit(3);
				}
			});
			// A daemon thread, so the user never keeps the example's JVM alive; the exit value
			// stays the example's own.
			user.setDaemon(true);
			user.start();
		}
	}

	@Test
	void theExampleSignsVerifiesAndEncryptsAndPrintsWhatCameBack(@TempDir Path dir) throws Exception {
		SigningFixture keys = new SigningFixture();
		keys.writeKeyStore(dir);
		Properties config = keys.trustingCa(dir);
		config.setProperty("softKeyStore", "signer.p12");
		try (FileOutputStream out = new FileOutputStream(dir.resolve("secsigner.properties").toFile())) {
			config.store(out, null);
		}
		// User and SigningFixture load from target/test-classes; the JUnit API and opentest4j jars
		// go along for the classes there that use them.
		String classPath = String.join(File.pathSeparator, "target/SecSigner.jar", "target/lib/*", "target/test-classes", WebStartSignIT.location(Test.class),
				WebStartSignIT.location(org.opentest4j.AssertionFailedError.class));
		ProcessBuilder builder = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djavax.accessibility.assistive_technologies=" + User.class.getName(), "-cp", classPath, "examples/AdapterExample.java", dir.toString()));
		Process example = builder.redirectErrorStream(true).redirectOutput(dir.resolve("example.out").toFile()).start();
		// After 120 seconds the process is killed and waited for, so the output file is complete
		// and ended stays false for the assertion.
		boolean ended = example.waitFor(120, TimeUnit.SECONDS);
		if (!ended)
			example.destroyForcibly().waitFor();
		String output = Files.readString(dir.resolve("example.out"));
		assertTrue(ended && 0 == example.exitValue(), output);
		assertTrue(output.contains("Certificates (signature, authentication, decryption): ") && output.contains("Signed \"Order 4711\": ")
				&& output.contains("Signed \"Delivery note 4711\": ") && output.contains("Verification status: 1")
				&& output.contains("bytes of CMS EnvelopedData"), output);
	}
}
