package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

/**
 * Finds the program folder, reads and writes files, among them the debug dumps of requests, reads
 * URLs and posts forms.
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
			// The code source location is the archive or a class folder; toURI turns escapes such
			// as %20 into a real path.
			archive = new File(DebugDumper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (URISyntaxException | SecurityException | NullPointerException e) {
			throw new IOException("The location of " + archiveName + " is unknown: " + e);
		}
		// Running from a class folder or from an archive of another name fails here, so callers
		// never get an unrelated folder.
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
		// The true flag opens in append mode, so repeated dumps to one file accumulate.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(data);
		}
	}

	/**
	 * Reads the content of a URL with {@link UrlRetriever#retrieve}.
	 *
	 * @param base the URL that a relative URL is resolved against, or null
	 * @param url the URL, absolute or relative to base
	 * @param followRedirects whether an http answer 3xx is followed
	 * @param useCaches whether a cached copy may answer
	 * @throws java.net.MalformedURLException if url is no URL (relative without a base).
	 * @throws IOException if the URL cannot be read or the server answers from 400 up.
	 */
	public UrlContent readUrl(URL base, String url, boolean followRedirects, boolean useCaches) throws IOException {
		// With a null base the url must be absolute.
		String address = new URL(base, url).toString();
		try {
			return UrlRetriever.retrieve(address, followRedirects, null, 1, Integer.MAX_VALUE, useCaches);
		}
		catch (StatusException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Opens the content of a URL as a stream, for data too large to keep in memory.
	 *
	 * @param base the URL that a relative URL is resolved against, or null
	 * @param url the URL, absolute or relative to base
	 */
	public InputStream openStream(URL base, String url) throws IOException {
		return new URL(base, url).openStream();
	}

	/**
	 * Posts the parameters as an HTML form (application/x-www-form-urlencoded). A value is a
	 * String, encoded in the charset, or a byte[], whose bytes are sent as they are.
	 *
	 * @param charset the charset of the form, or null for UTF-8
	 * @param followRedirects whether an answer 3xx is followed; if not, it counts as a failure
	 * @throws StatusException if the server answers with other than 2xx.
	 * @throws IOException if the server cannot be reached.
	 */
	public static void post(String url, Hashtable<String, Object> parameters, String charset, boolean followRedirects) throws StatusException, IOException {
		// An unknown charset name throws here, before anything is sent.
		Charset encoding = null == charset ? StandardCharsets.UTF_8 : Charset.forName(charset);
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			Object value = parameter.getValue();
			// Values other than byte[] go through String.valueOf, so a null value is sent as the
			// text "null".
			byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(encoding);
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), encoding)).append('=');
			// Each byte is percent-encoded here so that byte[] values pass unchanged. Only ASCII
			// letters, digits and -_.* stay literal; a space (0x20) becomes %20 and byte 0xC3
			// becomes %c3.
			for (byte b : bytes) {
				// The 0xff mask maps negative bytes to 0..255, so (byte)-61 gives 0xc3 and not a
				// negative value.
				char ch = (char) (b & 0xff);
				// The ch < 0x80 test keeps Latin-1 letters such as 0xE9 from passing
				// isLetterOrDigit.
				if (ch < 0x80 && (Character.isLetterOrDigit(ch) || "-_.*".indexOf(ch) >= 0))
					form.append(ch);
				else
					form.append('%').append(Character.forDigit(ch >> 4, 16)).append(Character.forDigit(ch & 15, 16));
			}
		}
		// Only the parameter names are logged, never the values.
		Log.debug("Posting " + parameters.keySet() + " to " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding.name());
		try (OutputStream out = connection.getOutputStream()) {
			// After percent-encoding the form is pure ASCII.
			out.write(form.toString().getBytes(StandardCharsets.US_ASCII));
		}
		int status = connection.getResponseCode();
		// From 400 up the body is on the error stream, which may be null. Reading the answer to
		// the end lets the connection be reused.
		try (InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (null != answer)
				answer.readAllBytes();
		}
		// When redirects are not followed, a 3xx also ends here as a failure.
		if (status / 100 != 2)
			throw new StatusException("The server answered " + status + " " + connection.getResponseMessage() + " to the post to " + url);
	}
}
