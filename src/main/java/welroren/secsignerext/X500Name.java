package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

/**
 * X.500 name, built from an RDN sequence.
 */
public class X500Name extends Asn1Value implements Comparable, Asn1Encodable {
    /** The RDNs in their original order. */
    private Vector<Asn1Sequence> rdns;

    /** String form of the name, RFC 2253 style */
    private String canonicalString;

    /** Attribute values by OID */
    private TreeMap<CertIdKey, Collection<String>> attributeValues = new TreeMap<CertIdKey, Collection<String>>();

    private Asn1Value commonName;
    private Asn1Value country;
    private Asn1Value locality;
    private Asn1Value stateOrProvince;
    private Asn1Value streetAddress;
    private Asn1Value organization;
    private Vector organizationalUnits = new Vector();
    private Asn1Value emailAddress;
    private Asn1Value userId;
    private Asn1Value givenName;
    private Asn1Value surname;
    private Asn1Value serialNumber;
    private Asn1Value title;
    private Asn1Value pseudonym;
    private Asn1Value domainComponent;

    /**
     * Constructor, takes the sequence containing one or many
     * RelativeDistinguishedName objects.
     *
     * <pre>
     * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
     * </pre>
     *
     * <p>
     * <code>RelativeDistinguishedName ::= SET OF AttributeTypeAndValue</code>
     * </p>
     * <p>
     * <code>AttributeTypeAndValue ::= SEQUENCE {type AttributeType, value AttributeValue}</code>
     * </p>
     */
    public X500Name(Asn1Sequence name) {
        this.parseRdns(name);
    }

    /**
     * Default constructor
     */
    public X500Name() {
        this.rdns = new Vector<Asn1Sequence>();
    }

    /**
     * @param name
     *            the RDN sequence
     */
    private final void parseRdns(final Asn1Sequence name) {
        // rdns gets capacity for every RDN and is filled back to front by inserting at index 0, so
        // it ends in the input order.
        this.rdns = new Vector<Asn1Sequence>(name.size());
        final StringBuffer buffer = new StringBuffer();

        /*
         * Start at the last RDN element and traverse the RDNs downwards.
         */
        for (int i = name.size() - 1; i >= 0; i--) {
            final Asn1Sequence rdnSet = (Asn1Sequence) name.get(i);
            this.rdns.insertElementAt(rdnSet, 0);
            /*
             * One RDN element, which can consist of multiple
             * AttributeTypeAndValue objects.
             */
            for (int j = 0; j < rdnSet.size(); j++) {
                // Several attributes within one RDN are joined with '+', as in CN=a+SN=b.
                if (j > 0)
                    buffer.append ('+');
                final Asn1Sequence seq = (Asn1Sequence) rdnSet.get(j);
                final Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier) seq.get(0);
                final Asn1Value value = seq.get (1);
                // Every attribute is stored by its encoded OID, whether or not it also gets a
                // field below.
                this.addAttribute(oid.getEncoded(), value);
                /*
                 * Alias mapping for common fields; other attributes keep
                 * their OID string.
                 */
                String alias = oid.toOidString();
                // For single-valued fields a later attribute with the same OID replaces the
                // earlier one; organizational units are collected instead.
                if (oid.matches(Asn1ObjectIdentifier.COMMON_NAME)) {
                    this.commonName = value;
                    alias = "CN";
                } else if (oid.matches(Asn1ObjectIdentifier.COUNTRY)) {
                    this.country = value;
                    alias = "C";
                } else if (oid.matches(Asn1ObjectIdentifier.LOCALITY)) {
                        this.locality = value;
                        alias = "L";
                } else if (oid.matches(Asn1ObjectIdentifier.STATE_OR_PROVINCE)) {
                        this.stateOrProvince = value;
                        alias = "ST";
                } else if (oid.matches(Asn1ObjectIdentifier.STREET_ADDRESS)) {
                    this.streetAddress = value;
                    alias = "STREET";
                } else if (oid.matches(Asn1ObjectIdentifier.ORGANIZATION)) {
                    this.organization = value;
                    alias = "O";
                } else if (oid.matches(Asn1ObjectIdentifier.ORGANIZATIONAL_UNIT)) {
                    this.organizationalUnits.addElement(value);
                    alias = "OU";
                } else if (oid.matches(Asn1ObjectIdentifier.EMAIL_ADDRESS)) {
                    // Email, user ID, surname and the other attributes from here on get a field
                    // but no alias, so the string shows their dotted OID.
                    this.emailAddress = value;
                } else if (oid.matches(Asn1ObjectIdentifier.USER_ID)) {
                    this.userId = value;
                } else if (oid.matches(Asn1ObjectIdentifier.SURNAME)) {
                    this.surname = value;
                } else if (oid.matches(Asn1ObjectIdentifier.GIVEN_NAME)) {
                    this.givenName = value;
                } else if (oid.matches(Asn1ObjectIdentifier.SERIAL_NUMBER)) {
                        this.serialNumber = value;
                } else if (oid.matches(Asn1ObjectIdentifier.TITLE)) {
                    this.title = value;
                } else if (oid.matches(Asn1ObjectIdentifier.DOMAIN_COMPONENT)) {
                    this.domainComponent = value;
                } else if (oid.matches(Asn1ObjectIdentifier.PSEUDONYM)) {
                    this.pseudonym = value;
                }
                buffer.append (alias);
                buffer.append ('=');

                /* Escape the special characters of the value */
                buffer.append(escapeValue(value.toString()));
            }
            // RDNs are separated by ',' and no separator follows the first RDN, which is written
            // last.
            if (i != 0) {
                buffer.append(',');
            }
        }
        this.canonicalString = buffer.toString ();
    }

    /**
     * Escapes a value for the string form of the name (RFC 2253).
     */
    private final String escapeValue(final String s) {
        final StringBuffer buffer = new StringBuffer();
        final int length = s.length();
        for (int i = 0; i < length; i++) {
            final char ch = s.charAt(i);
            // RFC 2253 special characters get a plain backslash; '#' only at the start and a space
            // only at the start or end.
            if (ch == ',' || ch == '+' || ch == '"' || ch == '\\' || ch == '<'
                            || ch == '>' || ch == ';'
                            ||
                            (ch == '#' && i == 0) || (ch == ' ' && (i == 0 || i == length - 1))) {
                buffer.append ('\\');
                buffer.append(ch);
            } else if (ch == '\n'
                            ||
                            ch == '&' ||
                            ch == '(' || ch == ')' || ch == '~' || ch == '*' || ch == '=' || ch == '/') {
                /* Escape in hex format */
                buffer.append('\\');
                // These characters are written as a backslash and at least two hex digits; '\n'
                // (0x0a) becomes "\0a" and '=' becomes "\3d".
                String hex = Integer.toHexString(ch);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            } else
                buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Collects all attributes with the given OID.
     *
     * @param rdns
     *            Some name sequence of which an RDN is searched, list of
     *            Asn1Sequence sequences
     * @param oid
     *            The object identififer
     * @return attributes with OID
     */
    private static final Vector findAttributes(final Vector rdns, byte[] oid) {
        // Returns the AttributeTypeAndValue sequences, not the values, searched in every RDN of
        // the given list.
        Vector attributes = new Vector();

        for (int i = 0; i < rdns.size(); i++) {
            Asn1Sequence rdnSet = (Asn1Sequence) rdns.get(i);

            for (int j = 0; j < rdnSet.size(); j++) {
                Asn1Sequence attributeTypeAndValue = (Asn1Sequence) rdnSet
                                .get(j);
                Asn1ObjectIdentifier objectIdentifier = (Asn1ObjectIdentifier) attributeTypeAndValue
                                .get(0);
                /* Byte array must be exact */
                if (objectIdentifier.equalsEncoded(oid)) {
                    attributes.addElement(attributeTypeAndValue);
                }
            }
        }
        return attributes;
    }

    /**
     * @return The RDNs of this name as a new sequence
     */
    private final Asn1Sequence toDerSequence() {
        // Builds a new SEQUENCE around the stored RDN objects each time it is called, so every
        // encoding method re-encodes from rdns.
        Asn1Sequence seq = new Asn1Sequence(true);

        for (int i = 0; i < rdns.size(); i++)
            seq.add(rdns.get(i));
        return seq;
    }

    /**
     * Returns the name as a string, RFC 2253 style.
     */
    public String getValue () {
        return canonicalString;
    }

    public String getCommonName () {
        return null != commonName ? commonName.toString () : null;
    }

    public String getCountry () {
        return null != country ? country.toString () : null;
    }

    public String getOrganization () {
        return null != organization ? organization.toString () : null;
    }

    public String getSurname () {
        return null != surname ? surname.toString () : null;
    }

    public String getGivenName () {
        return null != givenName ? givenName.toString () : null;
    }

    public String getTitle () {
        return null != title ? title.toString () : null;
    }

    private final void addAttribute (byte [] oid, Asn1Value asn1Value) {
        // Values are grouped in insertion order under the OID, so repeated attributes keep all
        // their strings.
        CertIdKey key = new CertIdKey(oid);
        Collection collection = this.attributeValues.get (key);
        if (null == collection) {
            collection = new ArrayList();
            this.attributeValues.put (key, collection);
        }
        collection.add(asn1Value.toString());
    }

    /**
     * Returns the name as object in DER encoding
     */
    @Override
    public byte [] getEncoded () {
        return toDerSequence().getEncoded();
    }

    @Override
    public void writeTo (OutputStream o) throws IOException {
        toDerSequence().writeTo(o);
    }

    @Override
    public long getEncodedLength () {
        return toDerSequence().getEncodedLength();
    }

    @Override
    public long getContentLength () {
        return toDerSequence().getContentLength();
    }

    /**
     * Compare this X500 name with another X500 name by their bytes.
     */
    @Override
    public int compareTo(Object obj) {
        // Ordering follows the byte comparison of both names' toByteArray results; a non-X500Name
        // argument throws a ClassCastException.
        return ByteUtil.compare (this.getEncoded(), ((X500Name)obj).getEncoded(), false) ;
    }

    @Override
    public boolean equals (Object obj) {
        // Equality uses the canonical match, so string values are compared by text and not by
        // their ASN.1 string type.
        return this.matches(obj, true);
    }

    /**
     * Checks if this name is the same as another: every attribute of this
     * name must be found in the other one, and both must have the same
     * number of attributes.
     *
     * @param obj
     * @param canonicalMatch
     *            compare string values by their string form
     * @return True, if this {@link X500Name name} equals the other name
     */
    public boolean matches(Object obj, boolean canonicalMatch) {
        // A name matches when every attribute of this name has an equal value under the same OID
        // in the other name and both have the same total count; RDN grouping and order do not
        // matter.
        if (!(obj instanceof X500Name))
            return false;
        try {
            int matchingAttributesTarget = 0;


            // The target count is the number of attributes over all RDNs of the other name, not
            // the number of RDNs.
            final Vector rdnsObj = ((X500Name) obj).rdns;

            for (int i = 0; i < rdnsObj.size(); i++) {
                matchingAttributesTarget += ((Asn1Sequence) rdnsObj.get(i))
                                .size();
            }

            int matchingAttributes = 0;
            for (int i = 0; i < this.rdns.size(); i++) {
                final Asn1Sequence rdn = (Asn1Sequence) this.rdns.get(i);
                for (int j = 0; j < rdn.size(); j++) {
                    matchingAttributes++;
                    final Asn1Sequence attribute = (Asn1Sequence) rdn.get(j);
                    final Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier) attribute
                                    .get(0);
                    final Vector attributes = findAttributes(rdnsObj, oid.getEncoded());

                    /*
                     * Go through attributes of the other name. Attribute
                     * name must equal.
                     */
                    if (attributes.size() == 0)
                        return false;

                    boolean oneNameMatches = false;

                    for (int k = 0; k < attributes.size(); k++) {
                        Asn1Sequence attributeSequence = (Asn1Sequence) attributes
                                        .get(k);
                        Asn1Value asn1value1 = attribute.get(1);
                        Asn1Value asn1value2 = attributeSequence.get(1);

                        // Values are compared as ASN.1 objects unless canonical matching is on and
                        // both values are strings; then the text decides, so the same text in
                        // different string types still matches.
                        if (!canonicalMatch
                                        || !asn1value1.isString()
                                        || !asn1value2.isString()) {
                            if (attribute.get(1).equals(attributeSequence.get(1))) {
                                oneNameMatches = true;
                                break;
                            }
                        } else {
                            if (asn1value1.toString().equals(
                                            asn1value2.toString())) {
                                oneNameMatches = true;
                                break;
                            }
                        }
                    }

                    /*
                     * This attribute matches no value in the other name, the
                     * names are not a match.
                     */
                    if (!oneNameMatches)
                        return false;
                }
            }

            /*
             * Every attribute was found; the attribute counts must match too.
             */
            return matchingAttributes == matchingAttributesTarget;
        } catch (Exception e) {
            // Any error while walking the structures, such as a bad cast, counts as no match
            // instead of throwing.
            return false;
        }
    }

    @Override
    public int hashCode () {
        // The hash uses only the first present of common name, organization and country, so names
        // that are equal in matches get the same hash; a name with none of them hashes the empty
        // digest.
        ByteDigest dg = new ByteDigest ();
        try {
            if (null != this.getCommonName ())
                dg.update (this.getCommonName ().getBytes ("UTF-8"));
            else if (null != getOrganization ())
                dg.update (this.getOrganization ().getBytes ("UTF-8"));
            else if (null != getCountry ())
                dg.update (this.getCountry ().getBytes ("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException ("JVM does not know UTF-8: " + e.getMessage ());
        }
        byte [] code = dg.digest ();
        // The first four digest bytes are packed big-endian into the int, for example bytes 01 02
        // 03 04 give 0x01020304.
        return ((code[0] & 0xff) << 24) | ((code[1] & 0xff) << 16) | ((code[2] & 0xff) << 8)
        | (code[3] & 0xff);
    }

    /**
     * Returns a simple name consisting of the title and either given name and
     * surname or the common name; null if none of them is present.
     */
    public String toShortString () {
        // counter counts the appended parts and decides the separators and the null result.
        StringBuffer buffer = new StringBuffer ();
        int counter = 0;

        /**
         * Store the title. If it is included in the common name later on, we
         * will display the common name without title since that is redundant.
         */
        String title = null;
        if (null != this.title) {
            title = this.title.toString ();
            buffer.append (this.title);
            counter ++;
        }

        /*
         * If given name and surname are present, the common name is not
         * needed.
         */
        if (null != this.givenName && null != this.surname) {
            if (counter > 0)
                buffer.append (" ");
            buffer.append (this.givenName);
            counter ++;
            buffer.append (" ");
            buffer.append(this.surname);
            counter ++;
        } else {
            if (counter > 0 && null != this.commonName)
                buffer.append (" ");
            if (null != this.commonName) {
                // When the common name begins with the title, that prefix is cut off and the rest
                // unescaped, so the title is not shown twice.
                if (null != title && this.commonName.toString ().startsWith (title))
                    buffer.append (StringUtil.unescape(this.commonName.toString ().substring (title.length ())));
                else
                    buffer.append (this.commonName);
                counter ++;
            }
        }
         // Returns null only when no title, name pair or common name was appended.
         return counter < 1 ? null : buffer.toString();
    }

    /**
     * Returns a minimal set of data
     *
     * @param includeOrganization
     *            whether organization and first organizational unit are
     *            appended
     * @return title and common name, followed by organization and first
     *         organizational unit if requested; the country if nothing
     *         else is present.
     */
    public String toFormattedString (boolean includeOrganization) {
        // Unlike toShortString this always uses the common name, not given name and surname, and
        // returns an empty string instead of null.
        StringBuilder buffer = new StringBuilder ();
        int counter = 0;

        /**
         * Store the title. If it is included in the common name later on, we
         * will display the common name without title since that is redundant.
         */
        String title = null;
        if (null != this.title) {
            title = this.title.toString ();
            buffer.append (this.title);
            counter ++;
        }

            if (null != this.commonName) {
                if (counter > 0)
                    buffer.append (" ");
                if (null != this.commonName && null != title && this.commonName.toString ().startsWith (title))
                    buffer.append (StringUtil.unescape(this.commonName.toString ().substring (title.length ())));
                else
                    buffer.append (this.commonName);
                counter ++;
            }

        if (includeOrganization) {
            if (this.organization != null) {
                if (counter > 0)
                    buffer.append(", ");
                buffer.append (this.organization);
                counter++;
            }

            // Only the first organizational unit is considered, and it is shown only when an
            // organization exists and differs from it.
            if (this.organizationalUnits.size () > 0) {
                Object fstUnit = this.organizationalUnits.get (0);
                /* Display item only, if different from organization */
                if (null != fstUnit && null != this.organization &&
                                !fstUnit.toString ().equals (this.organization.toString ())) {
                    if (counter > 0)
                        buffer.append(", ");
                    buffer.append(fstUnit);
                    counter++;
                }
            }
        }

        // The country is a fallback that is written only when nothing else was written.
        if (counter < 1 && null != this.country) {
            buffer.append (this.country);
            counter++;
        }
         return buffer.toString();
    }

    /**
     * Returns the display name: title and common name, followed by
     * organization and first organizational unit.
     */
    public String getDisplayName () {
        return this.toFormattedString (true);
    }

    @Override
    public String print (final String prefix, final boolean indentFirst)
    throws ParseException {
        return this.formatWith (prefix, indentFirst, "{", "}", "\n", true, true);
    }

    /**
     * Each attribute is written in stored RDN order as "OID = value", with nested lines indented
     * four spaces more than prefix.
     */
    public String formatWith (final String prefix, final boolean indentFirst, final String before, final String after, final String separator,
            final boolean newLineAfterBefore, final boolean newLineAfterEachLine) throws ParseException {
        toDerSequence ();
        final String thisPrefix = prefix + "    ";
        final StringBuffer s = new StringBuffer ();

        if (indentFirst)
            s.append (prefix);

        if (null != before)
            s.append (before);

        if (newLineAfterBefore)
            s.append (separator);

        for (int i = 0; i < this.rdns.size(); i++) {
            Asn1Sequence rdnSet = (Asn1Sequence) rdns.get(i);
            for (int j = 0; j < rdnSet.size(); j++) {
                Asn1Sequence seq = (Asn1Sequence) rdnSet.get(j);
                Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier) seq.get(0);
                Asn1Value value = seq.get(1);
                final String valueString;

                /* A date of birth is formatted as a date */
                if (oid.matches(Asn1ObjectIdentifier.DATE_OF_BIRTH)) {
                    // A date of birth value must be a DerTime; any other type there throws a
                    // ClassCastException.
                    valueString = ((DerTime) value).formatDate(thisPrefix,
                                    false);
                } else {
                    valueString = value.print(thisPrefix, false);
                }
                s.append(oid.print(thisPrefix, true));
                s.append(" = ");
                s.append(valueString);
                // Without a newline after each line the separator goes only between attributes of
                // one RDN, so attributes of neighbouring RDNs run together.
                if (newLineAfterEachLine)
                    s.append(separator);
                else if (j < rdnSet.size() - 1)
                    s.append(separator);
            }
        }

        /* Here prefix is taken (not thisPrefix!) */
        s.append (prefix);

        if (null != after)
            s.append(after);

        return s.toString();
    }
}
