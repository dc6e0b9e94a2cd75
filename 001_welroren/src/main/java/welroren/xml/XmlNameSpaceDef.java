package welroren.xml;

import java.io.Serializable;

/**
 * A namespace prefix and the namespace URI that it stands for in an XPath expression.
 */
public class XmlNameSpaceDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String prefix;
	private final String uri;

	public XmlNameSpaceDef(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}
}
