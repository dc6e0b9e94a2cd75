package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the request line and the header of an HTTP request, and on demand its body. It reads
 * the stream byte by byte and never past the end of the header, so the body is still in the
 * stream when {@link #readBody(InputStream, OutputStream)} is called.
 */
public class HttpRequestReader {
	/** A GET request, which asks for the WSDL. */
	public static final int REQUEST_GET = 1;
	/** A POST request, which carries a SOAP message. */
	public static final int REQUEST_POST = 2;

	private final byte[] headerBytes;
	private final int requestType;
	private final String url;
	/** The header fields, by lower-case name. */
	private final Map<String, String> fields = new HashMap<String, String>();

	/**
	 * Reads the request line and the header fields.
	 *
	 * @throws StatusException if the stream ends inside the header, or the request is neither GET
	 *             nor POST.
	 */
	public HttpRequestReader(InputStream in) throws IOException, StatusException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// the header ends with an empty line: CR LF CR LF, or LF LF
		int last = -1;
		int beforeLast = -1;
		while (true) {
			int b = in.read();
			if (b < 0)
				throw new StatusException("The connection ended inside the HTTP header.");
			header.write(b);
			// The header ends on LF after LF, or on LF after CR after LF, so both "\r\n\r\n" and
			// "\n\n" end it. The terminator stays in headerBytes.
			if (b == '\n' && (last == '\n' || last == '\r' && beforeLast == '\n'))
				break;
			beforeLast = last;
			last = b;
		}
		headerBytes = header.toByteArray();

		// ISO-8859-1 maps every byte to one char, so no byte can fail to decode. split drops the
		// trailing empty lines.
		String[] lines = new String(headerBytes, StandardCharsets.ISO_8859_1).split("\r?\n");
		String[] requestLine = lines[0].split(" ");
		// The line must split into exactly three parts on single spaces; a doubled space or a
		// missing version is rejected.
		if (requestLine.length != 3)
			throw new StatusException("Invalid HTTP request line: " + lines[0]);
		if ("GET".equals(requestLine[0]))
			requestType = REQUEST_GET;
		else if ("POST".equals(requestLine[0]))
			requestType = REQUEST_POST;
		else
			throw new StatusException("Unsupported HTTP method " + requestLine[0]);
		url = requestLine[1];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lines with no name before the colon are skipped; a repeated field name keeps its
			// last value.
			if (colon > 0)
				fields.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
	}

	/**
	 * @return the request line and the header, as received.
	 */
	public byte[] getHeaderBytes() {
		return headerBytes;
	}

	/**
	 * @return the request target of the request line, e.g. "/?wsdl".
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return {@link #REQUEST_GET} or {@link #REQUEST_POST}.
	 */
	public int getRequestType() {
		return requestType;
	}

	/**
	 * @return the charset named in the Content-Type header, or null.
	 */
	public String getCharset() {
		String contentType = fields.get("content-type");
		if (null == contentType)
			return null;
		for (String parameter : contentType.split(";")) {
			// The limit of 2 keeps any '=' inside the value; every double quote is then removed
			// from it.
			String[] nameValue = parameter.split("=", 2);
			if (nameValue.length == 2 && "charset".equalsIgnoreCase(nameValue[0].trim()))
				return nameValue[1].trim().replace("\"", "");
		}
		return null;
	}

	/**
	 * Copies the body, as long as Content-Length says or in chunks, from the stream that the
	 * header was read from. Without either header field the body is empty.
	 *
	 * @throws StatusException if a length is invalid or the stream ends before the body does.
	 */
	public void readBody(InputStream in, OutputStream out) throws IOException, StatusException {
		// Only a value of exactly "chunked" counts; a list such as "gzip, chunked" falls through
		// to Content-Length.
		if ("chunked".equalsIgnoreCase(fields.get("transfer-encoding"))) {
			while (true) {
				String sizeLine = readLine(in);
				// Chunk extensions after ';' are ignored. The size is hex, so "1a" means 26 bytes.
				long size = parseLength(sizeLine.split(";")[0].trim(), 16);
				if (size == 0)
					break;
				copy(in, out, size);
				// This consumes the line break that follows the chunk data.
				readLine(in);
			}
			// the trailer ends with an empty line
			while (!readLine(in).isEmpty())
				;
		}
		else if (fields.containsKey("content-length")) {
			copy(in, out, parseLength(fields.get("content-length"), 10));
		}
	}

	private static long parseLength(String text, int radix) throws StatusException {
		try {
			long length = Long.parseLong(text, radix);
			// Negative lengths and non-numbers end in the same StatusException.
			if (length >= 0)
				return length;
		}
		catch (NumberFormatException e) {
		}
		throw new StatusException("Invalid HTTP body length: " + text);
	}

	private static void copy(InputStream in, OutputStream out, long length) throws IOException, StatusException {
		byte[] buffer = new byte[8192];
		while (length > 0) {
			// The minimum is at most 8192, so the cast to int keeps its value.
			int count = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (count < 0)
				throw new StatusException("The connection ended inside the HTTP body.");
			out.write(buffer, 0, count);
			length -= count;
		}
	}

	private static String readLine(InputStream in) throws IOException, StatusException {
		StringBuilder line = new StringBuilder();
		while (true) {
			int b = in.read();
			if (b < 0)
				throw new StatusException("The connection ended inside the HTTP body.");
			if (b == '\n')
				break;
			// Every CR is dropped, not only the one before the LF.
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}
}
