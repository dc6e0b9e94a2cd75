/*
 * Decodes DER bytes into a TSTInfo sequence and reads it by position: indices 0 to 4 hold version,
 * policy, message imprint, serial number and generation time, and every element from index 5 on is
 * an optional field recognised by its ASN.1 type rather than its position. Parsed values are
 * cached in fields for the getters and print(), while encoding and length methods reuse the
 * decoded sequence as it is. print() renders the cached fields and skips optional ones that were
 * absent.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;

/**
 * Contains all fields from the TSTInfo sequence of a time stamp token.
 */
public class TimeStampTokenInfo extends Asn1Value implements Asn1Encodable
{
  private int version;
  private Asn1ObjectIdentifier policy;
  private MessageImprint messageImprint;
  private BigInteger serialNumber;
  private java.util.Date genTime;
  private Accuracy accuracy;
  private boolean ordering;
  private BigInteger nonce;
  private GeneralName timeStampAuthority;
  /**
   * The list starts empty so print() works when no extensions tag appears; parse() only appends to
   * it, so calling parse() a second time on the same object adds each extension again.
   */
  private LinkedList<CertExtension> extensions = new LinkedList<CertExtension>();

  /**
   * Decoded TSTInfo sequence, used unchanged for every encoding and length query.
   */
  private Asn1Sequence tstInfoSequence;

  /**
   * Creates a new TimeStampTokenInfo from a byte array holding an ASN.1 sequence.
   */
  public TimeStampTokenInfo(byte[] encoded) throws ParseException, IOException
  {
    Asn1Value value = DerDecoder.decodeBytes(encoded);
    if (!(value instanceof Asn1Sequence))
    {
      // Anything that decodes to a non-sequence is rejected, naming the decoded value's class.
      throw new ParseException("Invalid TSTInfo class: " + value.getClass().getName(), 0);
    }
    this.tstInfoSequence = (Asn1Sequence) value;
    parse();
  }

  /**
   * Parses this TimeStampTokenInfo.
   */
  public void parse() throws ParseException
  {
    /* Read the version number of the TST info. */
    this.version = ((ASN1Integer) this.tstInfoSequence.get(0)).getBigInteger().intValue();
    // Only version 1 is accepted; a TSTInfo with version 2 fails with "TSTInfo version 2 not
    // supported."
    if (this.version != 1)
    {
      throw new ParseException("TSTInfo version " + this.version + " not supported.", 0);
    }

    Asn1Value value = this.tstInfoSequence.get(1);
    // The policy is accepted either as a bare OID or as a sequence whose first element is the OID;
    // later elements of such a sequence are ignored.
    if (value instanceof Asn1ObjectIdentifier)
    {
      this.policy = (Asn1ObjectIdentifier) value;
    }
    else
    {
      this.policy = (Asn1ObjectIdentifier) ((Asn1Sequence) value).get(0);
    }

    this.messageImprint = new MessageImprint((Asn1Sequence) this.tstInfoSequence.get(2));
    this.serialNumber = ((ASN1Integer) this.tstInfoSequence.get(3)).getBigInteger();
    this.genTime = ((DerTime) this.tstInfoSequence.get(4)).getDate();

    // Ordering defaults to false and changes only if a BOOLEAN element appears among the optional
    // fields.
    this.ordering = false;

    // Optional elements are classified by type, so their order does not matter and a later element
    // of the same type overwrites an earlier one; for example, trailing elements [accuracy
    // sequence, INTEGER 42] give accuracy set, nonce 42 and ordering false.
    for (int i = 5; i < this.tstInfoSequence.size(); i++)
    {
      value = this.tstInfoSequence.get(i);
      if (value instanceof Asn1Sequence)
      {
        this.accuracy = new Accuracy((Asn1Sequence) value);
      }
      else if (value instanceof Asn1Boolean)
      {
        this.ordering = ((Asn1Boolean) value).getBoolean();
      }
      else if (value instanceof ASN1Integer)
      {
        this.nonce = ((ASN1Integer) value).getBigInteger();
      }
      else
      {
        // Any element that is not a sequence, boolean or integer must be a tagged object,
        // otherwise the cast throws ClassCastException.
        Asn1TaggedObject taggedObject = (Asn1TaggedObject) value;
        switch (taggedObject.getTagNumber())
        {
          case 0 : 
          {
            // Tag 0 is explicit, and the object it wraps must itself be a tagged GeneralName.
            Asn1Value nestedValue = taggedObject.getExplicitObject();
            this.timeStampAuthority = new GeneralName((Asn1TaggedObject) nestedValue);
            break;
          }
          case 1 : 
          {
            // Tag 1 is implicit, so its content is reinterpreted with universal tag 16, the ASN.1
            // SEQUENCE tag, to get the list of extensions.
            Asn1Sequence seq = (Asn1Sequence) taggedObject.getImplicitObject(16);
            for (int j = 0; j < seq.size(); j++)
            {
              try
              {
                Asn1Sequence extensionSeq = (Asn1Sequence) seq.get(j);
                CertExtension extension = CertExtension.parse(extensionSeq);
                this.extensions.add(extension);
              }
              catch (IOException ex)
              {
                // Unlike the other errors here, the offset reported is the index of the failing
                // extension in the list.
                throw new ParseException("Cannot parse TSTInfo extension:  " + ex.getMessage(), j);
              }
            }

            break;
          }
          default : 
          {
            // Any tag other than 0 or 1 rejects the whole TSTInfo.
            throw new ParseException("Unknown TSTInfo tag: " + taggedObject.getTagNumber(), 0);
          }
        }
      }
    }
  }

  /**
   * Returns the value of the policy field.
   */
  public Asn1ObjectIdentifier getPolicy()
  {
    return policy;
  }

  /**
   * Returns the value of the messageImprint field.
   */
  public MessageImprint getMessageImprint()
  {
    return messageImprint;
  }

  /**
   * Returns the value of the serialNumber field.
   */
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * Returns the value of the genTime field.
   */
  public java.util.Date getGenTime()
  {
    return genTime;
  }

  /**
   * Returns the value of the accuracy field.
   */
  public Accuracy getAccuracy()
  {
    return accuracy;
  }

  /**
   * Returns true if the ordering field was set.
   */
  public boolean isOrdering()
  {
    return ordering;
  }

  /**
   * Returns the value of the nonce field.
   */
  public BigInteger getNonce()
  {
    return nonce;
  }

  /**
   * Returns the ASN.1 encoding of this TimeStampTokenInfo.
   */
  @Override
  public byte[] getEncoded() throws IOException
  {
    return tstInfoSequence.getEncoded();
  }

  /**
   * Writes out the TSTInfo.
   */
  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    tstInfoSequence.writeTo(out);
  }

  @Override
  public long getContentLength()
  {
    return tstInfoSequence.getContentLength();
  }

  @Override
  public long getEncodedLength()
  {
    return tstInfoSequence.getEncodedLength();
  }

  /**
   * Returns a multi-line string representation of this TimeStampTokenInfo.
   */
  @Override
  public String print(String indent, boolean indentFirst) throws ParseException
  {
    final String ind1 = indent + "    ";
    final String ind2 = indent + "        ";

    StringBuffer buffer = new StringBuffer();

    if (indentFirst)
    {
      buffer.append(indent);
    }
    buffer.append("{\n");

    buffer.append(ind1 + "version = " + this.version + '\n');

    buffer.append(ind1 + "policy = " + getPolicy().toString() + "\n");

    buffer.append(ind1 + "messageImprint =\n");
    buffer.append(getMessageImprint().print(ind1, true) + '\n');

    buffer.append(ind1 + "serialNumber = " + getSerialNumber() + '\n');
    // The generation time is printed with Date.toString(), which uses the default time zone of the
    // JVM.
    buffer.append(ind1 + "generation time = " + getGenTime().toString() + "\n");

    if (getAccuracy() != null)
    {
      buffer.append(ind1 + "accuracy = \n");
      buffer.append(getAccuracy().print(ind1, true) + '\n');
    }

    // The ordering flag is printed through Asn1Boolean's string form rather than Java's true or
    // false.
    buffer.append(ind1 + "ordering = " + (new Asn1Boolean(isOrdering())).toString() + '\n');

    if (getNonce() != null)
    {
      buffer.append(ind1 + "nonce = " + getNonce().toString() + '\n');
    }

    if (this.timeStampAuthority != null)
    {
      buffer.append(ind1 + "time stamp authority =\n");
      buffer.append(this.timeStampAuthority.print(ind2, true) + '\n');
    }

    if (this.extensions.size() > 0)
    {
      buffer.append(ind1 + "extensions =\n");
      buffer.append(ind1 + "{\n");

      for (CertExtension e : this.extensions)
      {
        // Each extension is written as its OID, then " = ", then its value; the value is printed
        // with indentFirst false because the OID already indented that line.
        buffer.append(e.getOid().print(ind2, true));
        buffer.append(" = ");
        buffer.append(e.print(ind2, false) + '\n');
      }
      buffer.append(ind1 + "}\n");
    }
    buffer.append(indent + "}");
    return buffer.toString();
  }
}
