package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

/**
 * Finds the program folder and reads and writes files, among them the debug dumps of requests.
 */
public class DebugDumper {
	/**
	 * Finds the folder that holds the program archive from which these classes are loaded.
	 *
	 * @param archiveName the name of the program archive, "SecSigner.jar"
	 * @return the folder of the archive
	 * @throws IOException if the classes are not loaded from an archive of that name.
	 */
	public File getArchiveDirectory(String archiveName) throws IOException {
		File archive;
		try {
			archive = new File(DebugDumper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (URISyntaxException | SecurityException | NullPointerException e) {
			throw new IOException("The location of " + archiveName + " is unknown: " + e);
		}
		if (!archive.isFile() || !archiveName.equals(archive.getName()))
			throw new IOException("The classes are not loaded from " + archiveName + " but from " + archive);
		return archive.getAbsoluteFile().getParentFile();
	}

	public static byte[] readFileBytes(String fileName) throws IOException {
		return Files.readAllBytes(new File(fileName).toPath());
	}

	public static void writeFileBytes(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	/**
	 * Writes the data into the file; an existing file is overwritten.
	 */
	public static void dump(File file, byte[] data) throws IOException {
		writeFileBytes(file, data);
	}

	/**
	 * Appends the data to the file.
	 */
	public static void dumpBody(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(data);
		}
	}
}
