/*
 * Wraps an ASN.1 sequence that holds an algorithm object identifier and an optional parameters
 * value, and keeps that sequence as the single source for all encoding while caching the two
 * parsed fields. An instance is built either from its parts, which assembles the sequence, or from
 * a decoded sequence, which parse() checks and splits. Encoding and length methods delegate to the
 * wrapped sequence, and print() renders the cached fields as an indented block.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An algorithm OID with optional parameters.
 */
public class AlgorithmIdentifier extends Asn1Value implements Asn1Encodable
{
  private Asn1Sequence sequence;
  private Asn1ObjectIdentifier algorithm;
  private Asn1Value parameters;

  public AlgorithmIdentifier(Asn1ObjectIdentifier algorithm, Asn1Value parameters)
  {
    this.sequence = new Asn1Sequence(true);
    this.algorithm = algorithm;
    this.parameters = parameters;
    this.sequence.add(this.algorithm);
    // Parameters are appended only when non-null, so a null argument gives a one-element sequence
    // and size() returns 1.
    if (this.parameters != null)
    {
      this.sequence.add(this.parameters);
    }
  }

  public AlgorithmIdentifier(Asn1Sequence sequence) throws ParseException
  {
    this.sequence = sequence;
    parse();
  }

  public void parse() throws ParseException
  {
    // Both fields are cleared first, so a parse that throws leaves them null rather than holding
    // values from an earlier parse.
    this.algorithm = null;
    this.parameters = null;
    Asn1Value value = this.sequence.get(0);
    if (!(value instanceof Asn1ObjectIdentifier))
    {
      throw new ParseException("Algorithm must be object identifier, not " + value +
          " in " + this.sequence, 0);
    }
    this.algorithm = (Asn1ObjectIdentifier) value;
    // Only the element at index 1 is taken as parameters; for [OID, NULL] size() is 2 and
    // parameters is the NULL value, while any elements past index 1 stay in the encoding but are
    // not exposed.
    if (size() > 1)
    {
      this.parameters = this.sequence.get(1);
    }
  }

  public Asn1ObjectIdentifier getAlgorithm()
  {
    return this.algorithm;
  }

  public Asn1Value getParameters()
  {
    return this.parameters;
  }

  public int size()
  {
    return this.sequence.size();
  }

  /**
   * Returns the ASN.1 encoding of this AlgorithmIdentifier.
   */
  @Override
  public byte[] getEncoded()
  {
    return this.sequence.getEncoded();
  }

  /**
   * Writes out the AlgorithmIdentifier.
   */
  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    this.sequence.writeTo(out);
  }

  @Override
  public long getContentLength()
  {
    return this.sequence.getContentLength();
  }

  @Override
  public long getEncodedLength()
  {
    return this.sequence.getEncodedLength();
  }

  /**
   * Returns a multi-line string representation of this AlgorithmIdentifier.
   */
  @Override
  public String print(String indent, boolean indentFirst) throws ParseException
  {
    final String ind1 = indent + "    ";
    // ind2 places each field's value one level deeper than its label at ind1.
    final String ind2 = indent + "        ";

    StringBuffer buffer = new StringBuffer();

    if (indentFirst)
    {
      buffer.append(indent);
    }
    buffer.append("{\n");

    buffer.append(ind1 + "algorithm =\n");
    buffer.append(getAlgorithm().print(ind2, true) + '\n');

    // The parameters block is left out entirely when the sequence had only the OID.
    if (getParameters() != null)
    {
      buffer.append(ind1 + "parameters =\n");
      buffer.append(getParameters().print(ind2, true) + '\n');
    }

    buffer.append(indent);
    buffer.append("}");
    return buffer.toString();
  }
}
