package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the content of a URL (http, https, file and the other schemes that Java knows) with GET.
 */
public class UrlRetriever {
	/**
	 * For example, attachment; filename="a b.pdf" gives a b.pdf. The name stops at a quote or
	 * semicolon.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
	/**
	 * For example, text/html; charset="UTF-8" gives UTF-8. The value also stops at whitespace.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)\"?", Pattern.CASE_INSENSITIVE);

	/**
	 * Reads the content of the URL.
	 *
	 * @param url the URL
	 * @param followRedirects whether an http answer 3xx is followed to the address it names
	 * @param context what the attempts share, or null
	 * @param attempts how often a connection that fails is tried in all (at least once); an answer from 400 up is not tried again
	 * @param maxLength the most bytes that the content may have
	 * @param useCaches whether a cached copy may answer
	 * @return the content
	 * @throws StatusException if the server answers with a status from 400 up, or with a redirect that is not followed, or the content is longer than maxLength.
	 * @throws IOException if the URL cannot be read.
	 */
	public static UrlContent retrieve(String url, boolean followRedirects, RetrievalContext context, int attempts, int maxLength, boolean useCaches)
			throws StatusException, IOException {
		// Attempts are counted from 1, so an attempts value of 0 or less behaves like 1.
		for (int attempt = 1;; attempt++) {
			try {
				// Every attempt starts again with a redirect count of 0.
				return retrieveOnce(url, followRedirects, maxLength, useCaches, 0);
			}
			catch (IOException e) {
				if (attempt >= attempts)
					throw e;
				Log.debug("Attempt " + attempt + " to read " + url + " failed: " + e);
				try {
					// Without a context, each pause comes from a new context with a new Random, so
					// pauses are not shared between calls.
					Thread.sleep((null == context ? new RetrievalContext(new SeededRandom(new Random())) : context).nextPause());
				}
				catch (InterruptedException ie) {
					// The interrupt flag is restored, and the last read failure is thrown instead
					// of retrying.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	private static UrlContent retrieveOnce(String url, boolean followRedirects, int maxLength, boolean useCaches, int redirects) throws StatusException, IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setUseCaches(useCaches);
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			// The JDK follows only the redirects it supports. The branch below handles the 3xx
			// answers it leaves in place.
			http.setInstanceFollowRedirects(followRedirects);
			int status = http.getResponseCode();
			String location = http.getHeaderField("Location");
			// Redirects handled here are limited to 20 hops. At the 21st, the 3xx answer falls
			// through to the status check and is thrown as an error.
			if (followRedirects && status / 100 == 3 && null != location && redirects < 20) { // 308 and a change of scheme, which the JDK does not follow
				http.disconnect();
				// The Location is resolved against the current URL, so relative locations work.
				return retrieveOnce(new URL(http.getURL(), location).toString(), true, maxLength, useCaches, redirects + 1);
			}
			// When following redirects, any 3xx left over (no Location, or past the limit) is an
			// error. When not following, a 3xx answer is read like a success.
			if (status >= (followRedirects ? 300 : 400)) {
				http.disconnect();
				throw new StatusException("The server answered " + status + " " + http.getResponseMessage() + " for " + url);
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				// The sum is taken as a long to avoid int overflow, and it is checked before
				// writing. For example, maxLength 10000 with 8192 bytes held and n = 8192 gives
				// 16384 and throws.
				if (data.size() + (long) n > maxLength)
					throw new StatusException("The content of " + url + " is longer than " + maxLength + " bytes.");
				data.write(buffer, 0, n);
			}
		}
		Log.debug("Read " + data.size() + " bytes from " + url);
		return new UrlContent(data.toByteArray(), fileName(connection), find(CHARSET, connection.getContentType()));
	}

	private static String fileName(URLConnection connection) {
		String name = find(FILE_NAME, connection.getHeaderField("Content-Disposition"));
		if (null != name)
			return name;
		String path = connection.getURL().getPath();
		// The last path segment is used: /docs/a.pdf gives a.pdf. A path ending in '/' gives an
		// empty name, and so null.
		name = StringUtil.decode(path.substring(path.lastIndexOf('/') + 1));
		return name.isEmpty() ? null : name;
	}

	private static String find(Pattern pattern, String header) {
		Matcher matcher = null == header ? null : pattern.matcher(header);
		return null != matcher && matcher.find() ? matcher.group(1).trim() : null;
	}
}
