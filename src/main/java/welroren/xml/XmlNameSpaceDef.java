package welroren.xml;

import java.io.Serializable;

/**
 * A namespace prefix and the namespace URI that it stands for in an XPath expression.
 */
public class XmlNameSpaceDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private String prefix;
	private String uri;

	/**
	 * For the SOAP mapper, which fills the prefix and the URI through the setters.
	 */
	public XmlNameSpaceDef() {
	}

	/**
	 * Neither argument is checked. A null prefix or URI is stored as given.
	 */
	public XmlNameSpaceDef(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	/**
	 * The prefix must match the one written in the XPath expression.
	 */
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
