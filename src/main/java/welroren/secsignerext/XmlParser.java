package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses an XML document from the network into a tree of {@link SoapElement}s, with the JDK's
 * parser. Document type declarations are refused, so no external entity or DTD is ever loaded.
 */
public class XmlParser {
	/**
	 * Parses a document whose encoding the parser detects from its bytes and XML declaration.
	 *
	 * @return the root element
	 * @throws ParseException if the document is not well-formed XML.
	 */
	public static SoapElement parse(byte[] document) throws ParseException {
		// The parser works out the encoding from the bytes and the XML declaration here, because
		// no charset is given.
		return parse(new InputSource(new ByteArrayInputStream(document)));
	}

	/**
	 * Parses a document in the given charset, which takes precedence over its XML declaration.
	 *
	 * @param charset the charset, as named in the HTTP header
	 * @return the root element
	 * @throws ParseException if the charset is unknown or the document is not well-formed XML.
	 */
	public static SoapElement parse(byte[] document, String charset) throws ParseException {
		try {
			// A Reader hands the parser characters, so the charset named here wins over the
			// encoding in the XML declaration.
			return parse(new InputSource(new InputStreamReader(new ByteArrayInputStream(document), charset)));
		}
		catch (UnsupportedEncodingException e) {
			// Offset 0, since an unknown charset has no position in the document.
			throw new ParseException("Unknown charset " + charset, 0);
		}
	}

	private static SoapElement parse(InputSource source) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getLocalName and getNamespaceURI return null, and
			// convert relies on both.
			factory.setNamespaceAware(true);
			// Merges CDATA sections into the neighbouring text, so a run of text usually becomes
			// one value instead of several.
			factory.setCoalescing(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any DOCTYPE becomes a fatal error, so no entity is ever defined or expanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// without a handler of its own the parser prints each error to the console
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXException {
					// Rethrowing recoverable errors makes them fail the parse instead of being
					// skipped.
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return convert(builder.parse(source).getDocumentElement());
		}
		catch (SAXParseException e) {
			// getLineNumber is -1 when the line is unknown. The offset carries the line number,
			// not a character position.
			throw new ParseException("XML error in line " + e.getLineNumber() + ": " + e.getMessage(), Math.max(0, e.getLineNumber()));
		}
		catch (SAXException | IOException | ParserConfigurationException e) {
			throw new ParseException("XML error: " + e.getMessage(), 0);
		}
	}

	private static SoapElement convert(Element element) {
		SoapElement result = new SoapElement(element.getPrefix(), element.getLocalName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			// Namespace declarations become namespaces, not attributes. A plain "xmlns" declares
			// the default namespace, which is stored under the empty prefix.
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()))
				result.addNamespace(XMLConstants.XMLNS_ATTRIBUTE.equals(attribute.getName()) ? "" : attribute.getLocalName(), attribute.getValue());
			else
				result.setAttribute(attribute.getName(), attribute.getValue());
		}
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			// Comments and processing instructions are dropped. Whitespace-only text between
			// elements is still kept as a value.
			if (child.getNodeType() == Node.ELEMENT_NODE)
				result.addChild(convert((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				result.addValue(new SoapValue(child.getNodeValue()));
		}
		return result;
	}
}
