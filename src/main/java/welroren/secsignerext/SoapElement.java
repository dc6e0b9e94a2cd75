package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element of a SOAP message or a WSDL: a name with an optional prefix, namespace
 * declarations, attributes, and child elements and texts in document order. Lookups by name use
 * the local name and ignore prefixes and namespaces.
 */
public class SoapElement {
	private final String prefix;
	private final String localName;
	/**
	 * Insertion order is kept, so namespaces and attributes are written in the order they were
	 * added; adding a key again replaces its value in place.
	 */
	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/** SoapElement and SoapValue objects. */
	private final List<Object> content = new ArrayList<Object>();

	/**
	 * @param prefix the namespace prefix, or null for none
	 * @param localName the name without prefix
	 */
	public SoapElement(String prefix, String localName) {
		this.prefix = prefix;
		this.localName = localName;
	}

	/**
	 * Declares a namespace on this element; the prefix "" declares the default namespace.
	 */
	public void addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/**
	 * Sets an attribute; its name may have a prefix, "xmlns:p" included.
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * @return the value of the attribute, or null.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void addChild(SoapElement child) {
		content.add(child);
	}

	public void addValue(SoapValue value) {
		content.add(value);
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * @param localName the local name of the child, or null for the first child element
	 * @return the first child element of that local name, or null if there is none.
	 * @throws ParseException not thrown by this implementation; kept for the callers.
	 */
	public SoapElement getChild(String localName) throws ParseException {
		for (Object item : content) {
			// Only the local name is compared, so "s:Body" and "Body" in any namespace both match
			// "Body".
			if (item instanceof SoapElement && (null == localName || localName.equals(((SoapElement) item).localName)))
				return (SoapElement) item;
		}
		return null;
	}

	/**
	 * @param localName the local name of the children, or null for all child elements
	 * @return the child elements of that local name in document order; an empty array if there
	 *         are none.
	 */
	public SoapElement[] getChildren(String localName) {
		List<SoapElement> children = new ArrayList<SoapElement>();
		for (Object item : content) {
			if (item instanceof SoapElement && (null == localName || localName.equals(((SoapElement) item).localName)))
				children.add((SoapElement) item);
		}
		return children.toArray(new SoapElement[0]);
	}

	/**
	 * @return the texts directly inside this element, joined, or null if it holds no text.
	 */
	public String getText() {
		// Null until a text is seen, so an element holding one empty SoapValue yields "" while one
		// without any yields null.
		StringBuilder text = null;
		for (Object item : content) {
			if (item instanceof SoapValue) {
				if (null == text)
					text = new StringBuilder();
				text.append(((SoapValue) item).getText());
			}
		}
		return null == text ? null : text.toString();
	}

	/**
	 * @return the text of this element as a value, or null if it holds no text.
	 */
	public SoapValue getValue() {
		String text = getText();
		return null == text ? null : new SoapValue(text);
	}

	/**
	 * Writes the element with its namespaces, attributes and content, without XML declaration.
	 *
	 * @throws ParseException if a text or attribute holds a character that XML 1.0 cannot carry.
	 */
	public String toXml() throws ParseException {
		StringBuilder xml = new StringBuilder();
		appendXml(xml);
		return xml.toString();
	}

	private void appendXml(StringBuilder xml) throws ParseException {
		// A null or empty prefix both write the bare local name.
		String qualifiedName = null == prefix || prefix.isEmpty() ? localName : prefix + ':' + localName;
		xml.append('<').append(qualifiedName);
		for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
			// The key "" writes the default declaration xmlns="...".
			xml.append(namespace.getKey().isEmpty() ? " xmlns" : " xmlns:" + namespace.getKey());
			xml.append("=\"");
			escape(namespace.getValue(), xml);
			xml.append('"');
		}
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			// Only the value is escaped; the name is written as given.
			xml.append(' ').append(attribute.getKey()).append("=\"");
			escape(attribute.getValue(), xml);
			xml.append('"');
		}
		// No content gives a self-closing tag, e.g. <a/>; one empty SoapValue still gives <a></a>.
		if (content.isEmpty()) {
			xml.append("/>");
			return;
		}
		xml.append('>');
		// Content holds only SoapElement and SoapValue, so every non-element is cast to SoapValue;
		// unescaped texts are copied verbatim and must already be well-formed XML.
		for (Object item : content) {
			if (item instanceof SoapElement)
				((SoapElement) item).appendXml(xml);
			else if (((SoapValue) item).isEscaped())
				escape(((SoapValue) item).getText(), xml);
			else
				xml.append(((SoapValue) item).getText());
		}
		xml.append("</").append(qualifiedName).append('>');
	}

	/**
	 * The ParseException offset is the index within this text, not within the document.
	 */
	private static void escape(String text, StringBuilder xml) throws ParseException {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				xml.append("&lt;");
				break;
			case '>':
				xml.append("&gt;");
				break;
			case '&':
				xml.append("&amp;");
				break;
			case '"':
				xml.append("&quot;");
				break;
			// Written as a reference because XML parsers turn a literal carriage return into a
			// line feed.
			case '\r':
				xml.append("&#13;");
				break;
			default:
				// XML 1.0 allows no control character below 0x20 except tab, line feed and
				// carriage return, and neither U+FFFE nor U+FFFF.
				if (c < 0x20 && c != '\t' && c != '\n' || c == 0xFFFE || c == 0xFFFF)
					throw new ParseException("Character 0x" + Integer.toHexString(c) + " cannot be written in XML", i);
				xml.append(c);
			}
		}
	}
}
