/*
 * Loads an OrderedProperties from root text whose clientproperties entry names further files, and
 * checks the filtering done by PublicConfigProperties. The root text is given as ISO-8859-1 bytes,
 * while the included files are written as UTF-8, so the umlaut check shows that included files are
 * read as UTF-8.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPropertiesTest {
	@TempDir
	Path dir;

	private OrderedProperties load(String root) throws IOException {
		return new OrderedProperties(new ByteArrayInputStream(root.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private String include(String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8).toString();
	}

	@Test
	void clientPropertiesAreLoadedInOrderAndConflictsRefused() throws IOException {
		String first = include("first.properties", "signer.name = Müller\nshared=Yes\n");
		String second = include("second.properties", "shared=yes\nlast=1\n");
		// The paths are separated by ' ; ', and the spaces around the separator are accepted.
		OrderedProperties config = load("root=1\nclientproperties=" + first + " ; " + second + "\n");

		assertEquals("Müller", config.getProperty("signer.name"));
		// Yes and yes for shared raise no error and the first value stays. Root=1 against root=2
		// below is refused with a message naming the key.
		assertEquals("Yes", config.getProperty("shared"));
		// Keys keep insertion order: the root's keys, then each file's new keys in file order,
		// with the repeated shared key kept once.
		assertEquals(Collections.list(config.keys()),
				java.util.List.of("root", "clientproperties", "signer.name", "shared", "last"));

		String conflicting = include("third.properties", "root=2\n");
		IOException refused = assertThrows(IOException.class, () -> load("root=1\nclientproperties=" + conflicting));
		assertTrue(refused.getMessage().contains("root"));
	}

	@Test
	void publicConfigCannotSetTheConfigOrLogFolder() {
		java.util.Properties given = new java.util.Properties();
		given.setProperty("welroren.configdir", "/tmp/elsewhere");
		given.setProperty("log.dir", "/tmp/logs");
		given.setProperty("a", "b");
		// Both folder keys are dropped from the given Properties, while ordinary keys pass
		// through.
		PublicConfigProperties config = new PublicConfigProperties(given);
		assertNull(config.getProperty("welroren.configdir"));
		assertNull(config.getProperty("log.dir"));
		assertEquals("b", config.getProperty("a"));
	}
}
