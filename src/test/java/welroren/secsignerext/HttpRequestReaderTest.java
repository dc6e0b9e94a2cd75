/*
 * Feeds raw HTTP requests to HttpRequestReader and one XML document to XmlParser. The tests check
 * the header fields the reader returns, how it takes a chunked body or one bounded by
 * Content-Length, and that a document type declaration is refused.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * The HTTP and XML reading of the SOAP server: the parts a client controls.
 */
class HttpRequestReaderTest {
	@Test
	void chunkedBodyIsJoinedAndNothingBeyondItIsRead() throws Exception {
		// Chunk sizes are hex, 4 and 5, and the ";ext=1" extension after the second size must be
		// skipped. The size 0 chunk and the empty trailer line end the body, and "NEXT" lies past
		// it.
		InputStream in = new ByteArrayInputStream(("POST /soap HTTP/1.1\r\nTransfer-Encoding: chunked\r\nContent-Type: text/xml; charset=\"ISO-8859-1\"\r\n\r\n"
				+ "4\r\nWiki\r\n5;ext=1\r\npedia\r\n0\r\n\r\nNEXT").getBytes(StandardCharsets.ISO_8859_1));
		HttpRequestReader reader = new HttpRequestReader(in);
		assertEquals(2, reader.getRequestType());
		assertEquals("/soap", reader.getUrl());
		assertEquals("ISO-8859-1", reader.getCharset());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		reader.readBody(in, body);
		assertEquals("Wikipedia", body.toString(StandardCharsets.ISO_8859_1));
		// The constructor and readBody share one stream, so the bytes still left in it show that
		// the reader stopped right after the trailer.
		assertEquals("NEXT", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void bodyShorterThanContentLengthIsRefused() throws Exception {
		// Content-Length promises 10 bytes but only 5 follow.
		InputStream in = new ByteArrayInputStream("POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nshort".getBytes(StandardCharsets.ISO_8859_1));
		HttpRequestReader reader = new HttpRequestReader(in);
		assertThrows(StatusException.class, () -> reader.readBody(in, new ByteArrayOutputStream()));
	}

	@Test
	void xmlWithDocumentTypeIsRefusedSoNoExternalEntityIsLoaded() {
		byte[] xml = "<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><x>&e;</x>".getBytes(StandardCharsets.UTF_8);
		assertThrows(ParseException.class, () -> XmlParser.parse(xml));
	}
}
