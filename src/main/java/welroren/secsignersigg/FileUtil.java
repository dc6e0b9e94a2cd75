package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

/**
 * Liest Dateien, die als Pfad oder als URL (z.B. "file:/...", "http://...") angegeben sind.
 */
public final class FileUtil {
	private FileUtil() {
	}

	private static boolean isUrl(String name) {
		// The scheme needs two or more characters, so "C:\x" counts as a path and "file:/x" as a
		// URL.
		return name.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") && !new File(name).isAbsolute();
	}

	/**
	 * @return der Inhalt der Datei oder der URL.
	 */
	public static byte[] readBytes(String name) throws IOException {
		if (!isUrl(name))
			return Files.readAllBytes(new File(name).toPath());
		try (InputStream in = new URL(name).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * @return ob es die Datei gibt; eine URL ausser "file:" gilt als vorhanden.
	 */
	public static boolean exists(String name) {
		if (!isUrl(name))
			return new File(name).exists();
		// Only "file:" URLs are checked; any other scheme counts as present. A non-absolute file
		// URI throws IllegalArgumentException.
		return !name.startsWith("file:") || new File(URI.create(name)).exists();
	}
}
