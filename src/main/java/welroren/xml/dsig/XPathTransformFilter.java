package welroren.xml.dsig;

import java.io.Serializable;

import welroren.xml.XmlNameSpaceDef;

/**
 * One XPath filter (XML-Signature XPath Filter 2.0) of the transform that selects the part of
 * an XML document to sign: the XPath expression, its namespace prefixes and how its node set
 * is combined with the others (0 intersect, 1 subtract, 2 union).
 */
public class XPathTransformFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This should hold 0, 1 or 2 as listed in the class comment. The setter accepts any int
	 * unchecked.
	 */
	private int transformMethod;
	private String xPathExpression;
	private XmlNameSpaceDef[] nameSpacePrefixDefs;

	public int getTransformMethod() {
		return transformMethod;
	}

	public void setTransformMethod(int transformMethod) {
		this.transformMethod = transformMethod;
	}

	public String getXPathExpression() {
		return xPathExpression;
	}

	public void setXPathExpression(String xPathExpression) {
		this.xPathExpression = xPathExpression;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show through. May be null.
	 */
	public XmlNameSpaceDef[] getNameSpacePrefixDefs() {
		return nameSpacePrefixDefs;
	}

	/**
	 * @param nameSpacePrefixDefs the prefixes used in the expression, or null
	 */
	public void setNameSpacePrefixDefs(XmlNameSpaceDef[] nameSpacePrefixDefs) {
		// The array is kept as passed, not copied.
		this.nameSpacePrefixDefs = nameSpacePrefixDefs;
	}
}
