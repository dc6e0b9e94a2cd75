/*
 * Reads a monetary value of currency, mantissa and exponent, either from a sequence or from the
 * value's text. It stores amount = mantissa × 10^exponent and prints it next to a currency label.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

public class MonetaryValue extends CertExtension {

	private String currency;
	
	private BigInteger amount;
	
	public MonetaryValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		BigInteger exponent = null;
		BigInteger mantissa = null;
		
		if (value instanceof Asn1Sequence) {
			
			Asn1Sequence monetaryValueSequence = (Asn1Sequence) value;
			
			currency = monetaryValueSequence.get (0).toString ();
			ASN1Integer mantissaInteger = (ASN1Integer) monetaryValueSequence.get (1);
			ASN1Integer exponentInteger = (ASN1Integer) monetaryValueSequence.get (2);
			mantissa = mantissaInteger.getBigInteger ();
			exponent = exponentInteger.getBigInteger ();
		} else {
			// Without a sequence, the string form is split at commas, quotes and spaces. For the
			// text EUR,25,2 the tokens are EUR, 25 and 2.
			StringTokenizer st = new StringTokenizer (value.toString (), ",\" ");
			currency = st.nextToken ();
			mantissa = new BigInteger (st.nextToken ());
			exponent = new BigInteger (st.nextToken ());
		}
		
		byte[] base = new byte[1];
		base[0] = 10;
		// The single byte 10 builds BigInteger ten. For example, mantissa 25 and exponent 2 give
		// 2500, while a negative exponent makes pow throw ArithmeticException.
		amount = mantissa.multiply (new BigInteger (base).pow (exponent.intValue ()));
	}
	
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
	
		StringBuffer buffer = new StringBuffer ();
	
		if (indentFirst) buffer.append (indent);
	
		buffer.append (amount);
		buffer.append (" ");
		// The label is looked up under "cur" plus the currency code, and falls back to the code
		// itself.
		buffer.append (ConfigProperties.getPropertyOrDefault ("cur"+currency, currency));
	
		return buffer.toString ();
	}
}
