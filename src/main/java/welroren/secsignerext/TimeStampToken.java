package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class represents a TimeStampToken.
 */
public class TimeStampToken extends CMSSignedData
{
  private SignerInfo signerInfo = null;
  /**
   * Never cleared in the code shown, so each getter that checks it calls parseContent() again.
   */
  private boolean needsParse = true;

  public TimeStampToken(Asn1Sequence sequence) throws ParseException, IOException
  {
    // The sequence is re-encoded and handed to the CMS parser. The content type is then checked,
    // so a CMS structure without TSTInfo content is rejected during construction.
    super(sequence.getEncoded());
    checkContentType();
  }

  public void checkContentType() throws ParseException
  {
    requireContentType(Asn1ObjectIdentifier.TST_INFO);
  }

  /**
   * Returns the TSTInfo contained in this TimeStampToken.
   */
  public TimeStampTokenInfo getTstInfo() throws ParseException
  {
    if (this.needsParse)
    {
      parseContent();
    }
    return (TimeStampTokenInfo) signedData.getContentInfo().getContent();
  }

  /**
   * Returns the signer's certificate.
   */
  public PublicKeyCertificate getCertificate() throws ParseException
  {
    if (this.needsParse)
    {
      parseContent();
    }
    return signedData.getSignerCertificate(0);
  }

  /**
   * Returns the SignerInfo of this TimeStampToken.
   * 
   * NOTE: There is only one SignerInfo allowed in a TimeStampToken.
   */
  public SignerInfo getSignerInfo() throws ParseException
  {
    // Exactly one SignerInfo is required; zero or several throw instead of picking one.
    int size = signedData.getSignerInfoCount();
    if (size != 1)
    {
      throw new ParseException("TimeStampToken contains " + size + " SignerInfos.", 0);
    }
    return signedData.getSignerInfo(0);
  }
}
