/*
 * Wraps an ASN.1 sequence of algorithm identifiers and delegates all encoding and length queries
 * to it. The decoding constructor converts nested sequences in place into AlgorithmIdentifier
 * objects, so getAlgorithmIdentifier() and print() can cast each element directly.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A sequence of AlgorithmIdentifiers.
 */
public class AlgorithmIdentifiers extends Asn1Value implements Asn1Encodable
{
  private Asn1Sequence sequence;

  public AlgorithmIdentifiers()
  {
    this.sequence = new Asn1Sequence(false);
  }
  
  public AlgorithmIdentifiers(Asn1Sequence sequence) throws ParseException
  {
    this.sequence = sequence;

    // Here we are replacing all sequences with AlgorithmIdentifiers
    for (int i = 0; i < sequence.size(); i++)
    {
      Asn1Value value = sequence.get(i);
      if (value instanceof Asn1Sequence)
      {
        sequence.set(new AlgorithmIdentifier((Asn1Sequence)value), i);
      }
    }
  }
  
  public AlgorithmIdentifier getAlgorithmIdentifier(int index) throws ParseException
  {
    // The cast succeeds only for elements that were converted by the constructor or added as
    // AlgorithmIdentifier; any other element throws ClassCastException.
    return (AlgorithmIdentifier) this.sequence.get(index);
  }

  public int size() throws ParseException
  {
    return this.sequence.size();
  }

  /**
   * Returns the ASN.1 encoding of this AlgorithmIdentifiers.
   */
  @Override
  public byte[] getEncoded() throws IOException
  {
    return this.sequence.getEncoded();
  }

  /**
   * Writes out the AlgorithmIdentifiers.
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
   * Returns a multi-line string representation of this AlgorithmIdentifiers.
   */
  @Override
  public String print(String indent, boolean indentFirst) throws ParseException
  {
    final String ind1 = indent + "    ";

    StringBuffer buffer = new StringBuffer();

    if (indentFirst)
    {
      buffer.append(indent);
    }
    buffer.append("{\n");

    // Each identifier is printed at ind1, one per line between the braces.
    for (int i = 0; i < size(); i++)
    {
      buffer.append(getAlgorithmIdentifier(i).print(ind1, true) + '\n');
    }

    buffer.append(indent + "}");
    return buffer.toString();
  }
}
