package welroren.secsignerext;

/**
 * Splits file names (or paths and URLs) into name and extension.
 */
public class FileNameUtil {
	/**
	 * @return the extension of the last path segment with its dot (".xml"), or null if it has none.
	 */
	public static String getExtension(String fileName) {
		int dot = extensionStart(fileName);
		return dot < 0 ? null : fileName.substring(dot);
	}

	/**
	 * @return the name without the extension of its last path segment.
	 */
	public static String removeExtension(String fileName) {
		int dot = extensionStart(fileName);
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	private static int extensionStart(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A dot counts only after the last '/' or '\\'. "dir.v2/file" has no extension, "a.tar.gz"
		// gives ".gz", and ".profile" is all extension with an empty name.
		return dot > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? dot : -1;
	}
}
