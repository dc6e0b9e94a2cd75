package welroren.secsignerext;

/**
 * Holds the settings that every configuration shares: the user's home folder and the message
 * shown when the memory runs out.
 */
public class AbstractConfigHolder {
	/**
	 * @return the user's home folder.
	 */
	public static String getHomeDirectory() {
		// This is null if the property is not set.
		return System.getProperty("user.home");
	}

	/**
	 * @return the message shown when the program runs out of memory.
	 */
	public static String getOutOfMemoryMessage() {
		// The text is German and is returned unchanged.
		return "Für diese Aktion steht nicht genügend Arbeitsspeicher zur Verfügung.";
	}
}
