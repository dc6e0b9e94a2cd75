package welroren.secsignerext;

/**
 * The content of a URL: its bytes, and the file name and charset that the answer gives.
 */
public class UrlContent {
	private final byte[] data;
	private final String fileName;
	private final String charset;

	public UrlContent(byte[] data, String fileName, String charset) {
		// The array is kept without a copy, and getData() returns the same array.
		this.data = data;
		this.fileName = fileName;
		this.charset = charset;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		// This assumes data is not null, which the constructor does not check.
		return data.length;
	}

	/**
	 * @return the file name from the Content-Disposition header, else the last segment of the path; null if there is none.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the charset of the Content-Type header, or null.
	 */
	public String getCharset() {
		return charset;
	}
}
