/*
 * Accepts either a bare time stamp token or a full time-stamp response, decoding from a stream
 * when given one, and tells them apart by trying to build each in turn. The kind found is recorded
 * in format, and parseFields() then copies the commonly needed fields out of the content at
 * construction time, so their getters return stored values without throwing. Encoding, lengths and
 * printing all delegate to whichever object was built.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Used for cases in which we don't know if it is a TimeStampResponse or TimeStampToken.
 */
public class TimeStampResponseHolder extends Asn1Value
{
  private Asn1Value content;

  private byte[] hashedMessage;
  private java.util.Date genTime;
  private PublicKeyCertificate signerCertificate;
  private PublicKeyCertificate[] certificates;
  private AlgorithmIdentifier digestAlgorithm;
  private AlgorithmIdentifier signatureAlgorithm;
  private SignedAttributes signedAttributes;
  /**
   * Value 6 means content is a TimeStampToken and 0 means it is a TimeStampResponse; parseFields()
   * throws for any other value.
   */
  private int format;
  private boolean verified = false;

  public TimeStampResponseHolder(InputStream in) throws IOException, ParseException
  {
    // The whole stream is decoded into one ASN.1 value before the token-or-response check.
    this(DerDecoder.decode(in));
  }

  public TimeStampResponseHolder(Asn1Value value) throws ParseException
  {
    // Must be either a TimeStampToken or a TimeStampResponse.

    // First try to create a TimeStampToken as a test. This succeeds if the value is a
    // TimeStampToken.
    try
    {
      // The token is tried first; any exception, such as a ClassCastException for a non-sequence
      // value or a failed content-type check in the token constructor, moves on to the response
      // attempt.
      this.content = new TimeStampToken((Asn1Sequence)value);
      this.format = 6;
    }
    catch (Exception ex1)
    {
      try
      {
        // If we couldn't create it as a TimeStampToken, try to create a TimeStampResponse.
        this.content = new TimeStampResponse((Asn1Sequence)value);
        this.format = 0;
      }
      catch (Exception ex2)
      {
        // Only the response attempt's message is appended; the exception from the token attempt is
        // discarded.
        throw new ParseException(MessageResources.getText(90000096) + ex2.getMessage(), 0);
      }
    }
    // This call must come after format is set, because parseFields() switches on it.
    parseFields();
  }

  /**
   * Parses the fields of this TimeStampToken/TimeStampResponse.
   */
  private final void parseFields() throws ParseException
  {
    switch (this.format)
    {
      case 6:
        // The token path reads each field straight from the token; the certificate and algorithm
        // lookups go through the token's single SignerInfo and throw if it holds more or fewer
        // than one.
        TimeStampTokenInfo tstInfo = ((TimeStampToken) this.content).getTstInfo();
        this.genTime = (tstInfo == null) ? null : tstInfo.getGenTime();
        this.hashedMessage = ((TimeStampToken) this.content).getTstInfo().getMessageImprint().getHashedMessage();
        this.signerCertificate = ((TimeStampToken) this.content).getCertificate();
        this.certificates = ((TimeStampToken) this.content).getCertificates(0);
        this.digestAlgorithm = ((TimeStampToken) this.content).getSignerInfo().getDigestAlgorithm();
        this.signatureAlgorithm = ((TimeStampToken) this.content).getSignerInfo().getSignatureAlgorithm();
        this.signedAttributes = ((TimeStampToken) this.content).getSignedAttributes(0);
        break;
      // The response accessors each throw ParseException when the response has no token, so a
      // status-only response makes the constructor fail here.
      case 0:
        this.genTime = ((TimeStampResponse) this.content).getGenTime();
        this.hashedMessage = ((TimeStampResponse) this.content).getMessageImprint().getHashedMessage();
        this.signerCertificate = ((TimeStampResponse) this.content).getSignerCertificate();
        this.certificates = ((TimeStampResponse) this.content).getCertificates();
        this.digestAlgorithm = ((TimeStampResponse) this.content).getDigestAlgorithm();
        this.signatureAlgorithm = ((TimeStampResponse) this.content).getSignatureAlgorithm();
        this.signedAttributes = ((TimeStampResponse) this.content).getSignedAttributes();
        break;
      default:
      throw new ParseException(MessageResources.getText(90000096), 0);
    }
  }

  /**
   * Returns the time stamp token: the content itself, or the token of the response.
   */
  public TimeStampToken getTimeStampToken() throws ParseException
  {
    // For a response this delegates to its token accessor, which would throw if there were no
    // token; construction has already failed in that case.
    return (this.format == 6) ? (TimeStampToken) this.content : ((TimeStampResponse) this.content).getTimeStampToken();
  }

  public java.util.Date getGenTime()
  {
    return this.genTime;
  }

  /**
   * Returns the hashed message of the message imprint.
   */
  public byte[] getHashedMessage()
  {
    // The stored array reference is returned, so a caller that changes it also changes what later
    // calls return.
    return this.hashedMessage;
  }

  public PublicKeyCertificate getSignerCertificate()
  {
    return this.signerCertificate;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    this.content.writeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return this.content.getEncodedLength();
  }

  @Override
  public byte[] getEncoded() throws IOException
  {
    return this.content.getEncoded();
  }

  @Override
  public long getContentLength()
  {
    return this.content.getContentLength();
  }

  @Override
  public String toString()
  {
    try
    {
      // Any ParseException from printing is turned into a fixed message, so toString() does not
      // throw it.
      return print("", false);
    }
    catch (ParseException ex)
    {
      return "Cannot parse this " + getClass().getName();
    }
  }

  @Override
  public String print(String indent, boolean indentFirst) throws ParseException
  {
    return this.content.print(indent, indentFirst);
  }
}
