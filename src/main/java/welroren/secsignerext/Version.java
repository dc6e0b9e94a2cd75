package welroren.secsignerext;

/**
 * The program's version, from the manifest of SecSigner.jar.
 */
public class Version {
	/**
	 * @return the version, or "unknown" when the classes are not loaded from the program archive.
	 */
	public static String getVersion() {
		// The Implementation-Version entry of the manifest that the package was loaded from; null
		// when that entry is missing.
		String version = Version.class.getPackage().getImplementationVersion();
		return null == version ? "unknown" : version;
	}
}
