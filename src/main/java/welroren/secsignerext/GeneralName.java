/*
 * Decodes one tagged GeneralName choice into readable fields, and keeps the tagged object itself
 * for all encoding. The constructor reads the tag number and fills only the fields of that branch;
 * every other field stays null. The getters and print read these fields and treat null as absent.
 * The length, encoding and writeTo methods ignore the parsed fields and delegate to the stored
 * tagged object, so re-encoding gives back the same tag and content that were parsed. Tags 3, 5, 8
 * and any other number not handled below raise a ParseException.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class GeneralName extends Asn1Value implements
Asn1Encodable {
    /**
     * The original tagged object.
     *
     * GeneralName ::= CHOICE {
     *   otherName                       [0]     OtherName,
     *   rfc822Name                      [1]     IA5String,
     *   dNSName                         [2]     IA5String,
     *   x400Address                     [3]     ORAddress,
     *   directoryName                   [4]     Name,
     *   ediPartyName                    [5]     EDIPartyName,
     *   uniformResourceIdentifier       [6]     IA5String,
     *   iPAddress                       [7]     OCTET STRING,
     *   registeredID                    [8]     OBJECT IDENTIFIER }
     */
    private Asn1TaggedObject taggedObject;

    /**
     * These fields are null unless the constructor's branch for the tag sets them; the person-name
     * branch of tag 0 fills directoryName, surname, givenName and title together.
     */
    private Asn1IA5String email = null;
    private Asn1IA5String dnsName = null;
    private byte [] ipAddress = null;
    private X500Name directoryName = null;
    private Asn1IA5String uniformResourceIdentifier = null;
    private String surname, givenName, title;
    private Asn1Value msPrincipalName, zefixId;
    private Asn1Sequence permanentIdentifier;
    private String czechIkMpsv, placeOfBirth, organization, description;

    /**
     * Casts on the decoded content raise ClassCastException when the content has an unexpected
     * type; only tags 4 and 7 catch this, so for the other tags it reaches the caller.
     */
    public GeneralName (Asn1TaggedObject taggedObject) throws ParseException {
        this.taggedObject = taggedObject;
        int tagNo = taggedObject.getTagNumber ();
        switch (tagNo) {

        case 0:
            /* 16 = SEQUENCE */
            Asn1Sequence otherName = (Asn1Sequence) taggedObject.getImplicitObject (16);
            // The otherName sequence holds the type OID at index 0 and its value at index 1; most
            // branches unwrap the value from an explicit tag with getExplicitObject before using
            // it.
            Asn1ObjectIdentifier objectId = (Asn1ObjectIdentifier) otherName.get (0);
            // A person name is parsed as a full X500Name, and its name parts are copied out.
            // Because directoryName is also set, print shows the name twice: once as "Directory
            // name" and once through the separate name fields.
            if (objectId.matches (Asn1ObjectIdentifier.PERSON_NAME)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                directoryName = new X500Name ((Asn1Sequence) otherNameValue.getExplicitObject ());
                surname = directoryName.getSurname ();
                givenName= directoryName.getGivenName ();
                title = directoryName.getTitle ();
            } else if (objectId.matches (Asn1ObjectIdentifier.MS_PRINCIPAL_NAME)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                msPrincipalName = otherNameValue.getExplicitObject ();
            } else if (objectId.matches (Asn1ObjectIdentifier.PERMANENT_IDENTIFIER)) {
                /*
                   PermanentIdentifier ::= SEQUENCE {
                      identifierValue    UTF8String OPTIONAL,
                      assigner           OBJECT IDENTIFIER OPTIONAL
                   }
                */

                Asn1Value value = otherName.get(1);
                // The permanent identifier is accepted either as a bare SEQUENCE or as a SEQUENCE
                // inside an explicit tag; any other value type fails the cast.
                if (value instanceof Asn1Sequence)
                    permanentIdentifier = (Asn1Sequence) value;
                else
                    permanentIdentifier = (Asn1Sequence) ((Asn1TaggedObject) value).getExplicitObject();
            } else if (objectId.matches (Asn1ObjectIdentifier.ZEFIX_ID)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                zefixId = otherNameValue.getExplicitObject ();
            } else if (objectId.matches (Asn1ObjectIdentifier.CZECH_IK_MPSV)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                // These other-name kinds keep only the toString form of the unwrapped value, so
                // their ASN.1 type is lost.
                czechIkMpsv = otherNameValue.getExplicitObject ().toString ();
            } else if (objectId.matches (Asn1ObjectIdentifier.PLACE_OF_BIRTH)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                placeOfBirth = otherNameValue.getExplicitObject ().toString ();
            } else if (objectId.matches (Asn1ObjectIdentifier.DESCRIPTION)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                description =otherNameValue.getExplicitObject ().toString ();
            } else if (objectId.matches (Asn1ObjectIdentifier.GENDER)) {
                /* Currently ignored */
            } else if (objectId.matches (Asn1ObjectIdentifier.ORGANIZATION)) {
                Asn1TaggedObject otherNameValue = (Asn1TaggedObject) otherName.get (1);
                organization =otherNameValue.getExplicitObject ().toString ();
            } else if (objectId.matches (Asn1ObjectIdentifier.NAME_AT_BIRTH)) {
                /* Currently ignored */
            } else Log.warn ("Found unknown type " + objectId.toOidString () + " in subject other name: " + otherName);
            // GENDER and NAME_AT_BIRTH leave every field null, and any other OID is only logged,
            // so the object is still built and print shows nothing for it.
            break;

        // Tags 1, 2 and 6 are implicitly tagged IA5Strings, so the context tag replaces universal
        // tag 22 and the content is read as that type.
        case 1:
            /* 22 = IA5String */
            this.email = (Asn1IA5String) taggedObject.getImplicitObject (22);
            break;

        case 2:
            this.dnsName = (Asn1IA5String) taggedObject.getImplicitObject (22);
            break;

        case 4:
            /* Note: this is not an IA5String, but either a SEQUENCE, if
             * explicitly tagged, or an implicitly tagged SEQUENCE.
             * X500Name ::= CHOICE { rdnSequence  RDNSequence }
             * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
             * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue

             * AttributeTypeAndValue ::= SEQUENCE {
             *   type     AttributeType,
             *   value    AttributeValue }
             */

            try {
                // The explicit form is tried first. If the inner object is not a SEQUENCE, the
                // cast fails and the content is read again as an implicit SEQUENCE (16).
                // Exceptions other than ClassCastException are not caught here.
                this.directoryName = new X500Name ((Asn1Sequence) taggedObject.getExplicitObject ());
            } catch (ClassCastException e) {
                Log.info ("Trying implicit encoding for General name, directory name.");
                this.directoryName = new X500Name ((Asn1Sequence) taggedObject.getImplicitObject (16));
            }
            break;

        case 6:
            this.uniformResourceIdentifier = (Asn1IA5String) taggedObject.getImplicitObject (22);
            break;

        case 7:
            /* IP address. In IPv4, octetString.length = 4, IPv6 octetString.length = 16.
             * 4 = OCTET STRING
             **/
            try {
                // The octet count is not checked, so any length is kept. Any failure is logged and
                // raised again as a ParseException with error offset 0.
                this.ipAddress = ((Asn1OctetString) taggedObject.getImplicitObject (4)).getOctets ();
            } catch (Exception e) {
                Log.exception (e);
                throw new ParseException ("IP address in general name cannot be parsed: " + e.getMessage (), 0);
            }
            break;
        default:
            // The error offset carries the tag number; an unhandled choice with tag 8 gives the
            // message "General name tag 8 not known" and offset 8.
            throw new ParseException ("General name tag " + tagNo + " not known", tagNo);
        }
    }

    public String getSurname () {
        // Returns null when the value is absent; this field is set only by the person-name branch
        // of tag 0.
        return null != surname ? surname.toString () : null;
    }

    public String getGivenName () {
        return null != givenName ? givenName.toString () : null;
    }

    public String getTitle () {
        return null != title ? title.toString () : null;
    }

    public String getEmail () {
        // Returns the IA5String text, or null when the name is not an rfc822Name.
        return null != email ? email.toString () : null;
    }

    public String getDnsName () {
        return null != dnsName ? dnsName.toString () : null;
    }

    public X500Name getDirectoryName () {
        // Returns the shared parsed instance, which is set by tag 4 or by the person-name other
        // name; it is null otherwise.
        return directoryName;
    }

    @Override
    public long getContentLength () {
        // Delegating here keeps the reported lengths consistent with getEncoded and writeTo, which
        // write the original tagged object.
        return taggedObject.getContentLength ();
    }

    @Override
    public long getEncodedLength () {
        return taggedObject.getEncodedLength ();
    }

    @Override
    public byte [] getEncoded () throws IOException {
        return taggedObject.getEncoded ();
    }

    @Override
    public void writeTo (OutputStream o) throws IOException {
        taggedObject.writeTo (o);
    }

    @Override
    public String print (String prefix, boolean indentFirst) throws ParseException {
        // Every present field is appended as "Label = value" in a fixed order, so the result is
        // empty, apart from an optional prefix, when no known field was decoded.
        StringBuffer s = new StringBuffer ();

        if (indentFirst)
            s.append (prefix);

        if (null != email) {
            s.append ("Email = ");
            s.append (email.toString () + ' ');
        }
        if (null != dnsName) {
            s.append ("DNS = ");
            s.append (dnsName.toString () + ' ');
        }
        if (null != ipAddress) {
            s.append ("IP address bytes = ");
            s.append (HexUtil.toHex (ipAddress) + ' ');
        }
        if (null != directoryName) {
            s.append ("Directory name = ");
            // The nested name gets the same prefix and no first indent; X500Name.print wraps its
            // attributes in braces with a newline after each, so this part of the output spans
            // several lines.
            s.append (directoryName.print (prefix, false) + ' ');
        }
        if (null != uniformResourceIdentifier) {
            s.append ("URI = ");
            s.append (uniformResourceIdentifier.toString () + ' ');
        }
        if (null != givenName)
            s.append ("Given name = " + givenName + ' ');
        if (null != surname)
            s.append ("Surname = " + surname);
        if (null != title)
            s.append ("Title = " + title);
        if (null != description)
            s.append ("Description = " + description);
        if (null != msPrincipalName)
            s.append ("MS principal name = " + msPrincipalName + ' ');
        if (null != permanentIdentifier)
            s.append ("Permanent ID = " + permanentIdentifier.print (prefix, false) + ' ');
        if (null != zefixId)
            s.append ("Swiss ZEFIX ID = " + zefixId + ' ');
        if (null != czechIkMpsv)
            s.append ("Czech IK MPSV (Ministry of labour and social affairs) = " + czechIkMpsv + ' ');
        if (null != placeOfBirth)
            s.append ("Place of birth = " + placeOfBirth + ' ');
        if (null != organization)
            s.append ("Organization = " + organization + ' ');
        // Returns the text without a trailing newline, so the caller adds any line break.
        return s.toString ();
    }
}
