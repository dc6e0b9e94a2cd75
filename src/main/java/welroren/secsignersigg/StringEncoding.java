package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Erkennt die Art von Dokumenten an ihren ersten Bytes und prueft Zeichensaetze.
 */
public final class StringEncoding {
	private StringEncoding() {
	}

	/**
	 * @return ob die Daten mit "%PDF-" beginnen.
	 */
	public static boolean isPdf(byte[] data) {
		// Under five bytes is never a PDF. ISO-8859-1 maps each byte to one char, so the bytes are
		// compared exactly.
		return data.length >= 5 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
	}

	/**
	 * @param charset der Zeichensatz, oder null: dann UTF-8 (mit oder ohne BOM)
	 * @return ob die Daten, von Leerraum und BOM abgesehen, mit '&lt;' beginnen und sich im
	 *         Zeichensatz lesen lassen.
	 */
	public static boolean isXml(byte[] data, String charset) {
		// Checked strictly first because new String would replace bad bytes silently. An unknown
		// charset name throws instead of returning false.
		if (!isEncodable(data, null == charset ? "UTF-8" : charset))
			return false;
		String text = new String(data, Charset.forName(null == charset ? "UTF-8" : charset));
		return text.replaceFirst("^\uFEFF", "").trim().startsWith("<");
	}

	/**
	 * @return ob die Daten eine CMS-Signatur (SignedData) sind, die ihr Dokument enthaelt.
	 */
	public static boolean isPkcs7(byte[] data) {
		try {
			org.bouncycastle.cms.CMSSignedData cms = new org.bouncycastle.cms.CMSSignedData(data);
			// A detached signature has no signed content and gives false, as does any parse error.
			return null != cms.getSignedContent();
		} catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * @return der Text mit &amp;, &lt;, &gt; und &quot; als HTML-Entitaeten.
	 */
	public static String escapeHtml(String text) {
		// & is replaced first so the entities added afterwards are not escaped again; single
		// quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @return ob die Daten ein gueltiger Text im Zeichensatz sind.
	 */
	public static boolean isEncodable(byte[] data, String charset) {
		try {
			Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/**
	 * @return der Text in UTF-8.
	 */
	public static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
