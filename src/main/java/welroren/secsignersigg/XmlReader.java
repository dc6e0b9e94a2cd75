package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Liest ein XML-Dokument in einen DOM-Baum (JDK), mit Namensraeumen; eine DTD wird abgelehnt,
 * so dass keine externe Entitaet geladen wird.
 */
public class XmlReader {
	public static Document parse(byte[] xml) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any DOCTYPE now makes parsing fail, so a document that carries a DTD comes back as
			// ParseException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			// Every failure, including a null array, maps to ParseException with offset 0. The
			// offset marks no position.
			throw new ParseException("Cannot read the XML document: " + e.getMessage(), 0);
		}
	}
}
