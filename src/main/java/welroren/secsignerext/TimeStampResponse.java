/*
 * Parses a time-stamp response sequence whose element 0 is the status info and whose optional
 * element 1 is a time stamp token. Every accessor for token-derived data first checks that a token
 * was present and throws ParseException otherwise, as for a response that carries only a status.
 * The original sequence is kept and used unchanged for encoding, while print() shows the status
 * and, when present, the token.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents a TimeStampResponse.
 */
public class TimeStampResponse extends Asn1Value implements Asn1Encodable
{
  private TimeStampToken timeStampToken;
  private Asn1Sequence sequence;
  private PKIStatusInfo status;

  /**
   * Constructs a TimeStampResponse from the given sequence.
   */
  protected TimeStampResponse(Asn1Sequence sequence) throws ParseException
  {
    // parse() is private and final, so a subclass cannot override it and run before the fields are
    // set.
    parse(sequence);
  }

  private final void parse(Asn1Sequence sequence) throws ParseException
  {
    // The input sequence is stored before parsing so encoding reproduces exactly what was decoded.
    this.sequence = sequence;

    // Get the status value.
    this.status = new PKIStatusInfo((Asn1Sequence) sequence.get(0));

    // Get the TimeStampToken, if available.
    if (sequence.size() > 1)
    {
      // Only an IOException from token construction is converted here; a ParseException from it
      // propagates unchanged, and a second element that is not a sequence throws
      // ClassCastException at the cast.
      try
      {
        this.timeStampToken = new TimeStampToken((Asn1Sequence) sequence.get(1));
      }
      catch (IOException ex)
      {
        // The IOException's message is not carried over, so callers see only this fixed text with
        // offset 0.
        throw new ParseException("Cannot parse TimeStampToken.", 0);
      }
    }
  }

  public Date getGenTime() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    // The generation time is read through the token's TSTInfo rather than stored in this object.
    return this.timeStampToken.getTstInfo().getGenTime();
  }

  public TimeStampToken getTimeStampToken() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    return this.timeStampToken;
  }

  public MessageImprint getMessageImprint() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    return this.timeStampToken.getTstInfo().getMessageImprint();
  }

  public AlgorithmIdentifier getDigestAlgorithm() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    // The token's getSignerInfo() throws ParseException unless there is exactly one SignerInfo, so
    // this method fails the same way for tokens with zero or several signers.
    return this.timeStampToken.getSignerInfo().getDigestAlgorithm();
  }

  public AlgorithmIdentifier getSignatureAlgorithm() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    return this.timeStampToken.getSignerInfo().getSignatureAlgorithm();
  }

  public PublicKeyCertificate getSignerCertificate() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    // The token resolves the signer certificate through its signed data at signer index 0.
    return this.timeStampToken.getCertificate();
  }

  public PublicKeyCertificate[] getCertificates() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    return this.timeStampToken.getCertificates(0);
  }

  public SignedAttributes getSignedAttributes() throws ParseException
  {
    if (null == this.timeStampToken)
    {
      throw new ParseException("No time stamp token", 0);
    }
    return this.timeStampToken.getSignedAttributes(0);
  }

  /**
   * Returns the ASN.1 encoding of this TimeStampResponse.
   */
  @Override
  public byte[] getEncoded() throws IOException
  {
    return sequence.getEncoded();
  }

  /**
   * Writes out the TimeStampResponse.
   */
  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    sequence.writeTo(out);
  }

  @Override
  public long getContentLength()
  {
    return sequence.getContentLength();
  }

  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  /**
   * Returns a multi-line string representation of this TimeStampResponse.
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

    buffer.append(ind1 + "status =\n");
    // Unlike AlgorithmIdentifier, the status and token values are printed at the same indent as
    // their labels.
    buffer.append(this.status.print(ind1, true) + '\n');

    if (this.timeStampToken != null)
    {
      buffer.append(ind1 + "time stamp token =\n");
      buffer.append(this.timeStampToken.print(ind1, true) + '\n');
    }
    buffer.append(indent + "}");
    return buffer.toString();
  }
}
