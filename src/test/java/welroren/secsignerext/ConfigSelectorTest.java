/*
 * Checks that ConfigSelector reads the flag file SecSignerUseConfigB in user.home on every call.
 * No file gives CONFIG_A and content C gives CONFIG_C. Content B, an empty file, or a directory of
 * that name all give CONFIG_B.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.SecSignerConstants.ConfigVariant;

class ConfigSelectorTest {
	private final String home = System.getProperty("user.home");

	@AfterEach
	void restoreHome() {
		// user.home is a JVM-wide property, so it is put back after each test.
		System.setProperty("user.home", home);
	}

	@Test
	void flagFileInTheHomeFolderSelectsTheConfig(@TempDir Path tempHome) throws Exception {
		System.setProperty("user.home", tempHome.toString());
		Path flag = tempHome.resolve("SecSignerUseConfigB");
		assertEquals(ConfigVariant.CONFIG_A, ConfigSelector.selectConfig());

		Files.writeString(flag, "C");
		assertEquals(ConfigVariant.CONFIG_C, ConfigSelector.selectConfig());
		Files.writeString(flag, "B");
		assertEquals(ConfigVariant.CONFIG_B, ConfigSelector.selectConfig());
		Files.writeString(flag, "");
		assertEquals(ConfigVariant.CONFIG_B, ConfigSelector.selectConfig());

		Files.delete(flag);
		Files.createDirectory(flag);
		assertEquals(ConfigVariant.CONFIG_B, ConfigSelector.selectConfig());
	}
}
