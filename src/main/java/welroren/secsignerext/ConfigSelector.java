package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;

import welroren.secsignersigg.SecSignerConstants;

/**
 * This class implements the logic to select the configuration to be used.
 * Without a file called {@code SecSignerUseConfigB} in the home directory, {@link SecSignerConstants.ConfigVariant#CONFIG_A} is used.
 * If the file exists and its first byte is the letter 'C', {@link SecSignerConstants.ConfigVariant#CONFIG_C} is used,
 * otherwise {@link SecSignerConstants.ConfigVariant#CONFIG_B}.
 *
 */
public class ConfigSelector extends AbstractConfigHolder implements ConfigSource3, ConfigSource, SignerConfigMarker, SyntaxMarker {
	/**
	 * Selects the config from the file {@code SecSignerUseConfigB} in the home directory.
	 * If the file does not exist, {@link SecSignerConstants.ConfigVariant#CONFIG_A} is returned.
	 * If it starts with the character 'C', {@link SecSignerConstants.ConfigVariant#CONFIG_C} is returned,
	 * in all other cases (also if it cannot be read) {@link SecSignerConstants.ConfigVariant#CONFIG_B}.
	 * 
	 * @see AbstractConfigHolder#getHomeDirectory()
	 * 
	 * @return The config to be used.
	 */
	public static SecSignerConstants.ConfigVariant selectConfig() {
		// The flag file must be re-read on every call; deleting it switches back to CONFIG_A.
		File configBFlag = new File(AbstractConfigHolder.getHomeDirectory(), "SecSignerUseConfigB");
		
		if (!configBFlag.exists()) {
			return SecSignerConstants.ConfigVariant.CONFIG_A;
		}
		else {
			try {
				FileInputStream configBInput = new FileInputStream(configBFlag);
				// read() returns -1 for an empty file, which is not 'C', so an empty flag file
				// selects CONFIG_B.
				int confCode = configBInput.read();
				// Not closed on the exception path, since a failed read skips close(); the catch
				// then falls back to CONFIG_B.
				configBInput.close();

				if (confCode == 'C') {
					return SecSignerConstants.ConfigVariant.CONFIG_C;
				}
				else {
					return SecSignerConstants.ConfigVariant.CONFIG_B;
				}
			}
			catch (Exception e) {
				Log.warn("Could not read the content of " + configBFlag.getAbsolutePath() + ": " + e.getMessage() 
						+ ". Therefore assuming that config B was selected.");
				return SecSignerConstants.ConfigVariant.CONFIG_B;
			}
		}
	}
}
