/*
 * Base for the certificate extension types. parse splits an extension SEQUENCE into OID, optional
 * critical flag and OCTET STRING, DER-decodes the octets, and hands the result to create, which
 * picks a subclass by OID. Subclasses set oid, critical and value in their constructors and supply
 * print. Encoding back goes through buildSequence, which rebuilds the SEQUENCE from those fields
 * on every call. Decoding failures are tolerated for non-critical extensions, which fall back to
 * UnparsedExtension, and are rethrown as ParseException for critical ones.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public abstract class CertExtension extends Asn1Value implements Asn1Encodable {
    /**
     * Assigned by subclass constructors; buildSequence writes it as the first element of the
     * re-encoded SEQUENCE.
     */
    protected Asn1ObjectIdentifier oid;
    protected boolean critical;
    /**
     * Set by create after construction. When true, buildSequence writes the BOOLEAN even though
     * critical is false.
     */
    private boolean forceCritical;
    /**
     * Decoded extension value. When non-null it takes precedence over rawValue in buildSequence
     * and in UnparsedExtension.print.
     */
    protected Asn1Value value;
    /**
     * Undecoded octets, kept when DER decoding of the value failed; used only when value is null.
     */
    protected byte[] rawValue;
    protected final boolean reserved = false;

    /**
     * Subclasses assign the fields themselves, and create sets forceCritical afterwards.
     */
    protected CertExtension() {
    }

    /**
     * Expects OID, optional BOOLEAN, then OCTET STRING. The type of the second element decides
     * whether a flag is present, so a two-element sequence is read as non-critical. Wrongly typed
     * elements here raise ClassCastException, not ParseException.
     */
    public static CertExtension parse(Asn1Sequence seq) throws IOException, ParseException {
        Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier)seq.get(0);
        Asn1Value element2 = seq.get(1);
        boolean critical = false;
        Asn1OctetString octetString;
        boolean onForceCritical;
        // Three cases: OID, TRUE, OCTETS gives critical true and forceCritical false; OID, FALSE,
        // OCTETS gives critical false and forceCritical true; OID, OCTETS gives both false.
        if(element2 instanceof Asn1Boolean) {
            critical = ((Asn1Boolean)element2).getBoolean();
            octetString = (Asn1OctetString)seq.get(2);
            // an explicitly encoded FALSE flag is written again on re-encoding
            onForceCritical = !critical;
        } else {
            octetString = (Asn1OctetString)element2;
            onForceCritical = false;
        }

        byte[] rawValue = octetString.getOctets();
        ByteArrayInputStream bais1 = new ByteArrayInputStream(rawValue);
        Object value;
        // A decode failure is fatal only for critical extensions. A non-critical one keeps just
        // the raw octets with value null, so buildSequence later re-emits those bytes unchanged.
        try {
            value = DerDecoder.decode(bais1);
        } catch (ParseException e) {
            if(!critical) {
                Log.warn("Unhandled uncritical certificate extension with non-DER value: " + oid.toOidString() + " value= " + HexUtil.toHex(rawValue));
                return new UnparsedExtension(oid, critical, null, rawValue);
            } else {
                throw new ParseException("Could not decode the value " + HexUtil.toHex(rawValue) + " of the cert extension " + oid.toOidString() + ": " + e.getMessage(), 0);
            }
        }

        // Catches everything thrown by create or a subclass constructor, including a
        // ClassCastException from a mismatched value shape and the ParseException for unknown
        // critical OIDs. A non-critical extension keeps its decoded value in an UnparsedExtension;
        // a critical one becomes a ParseException carrying the hex value and the cause's message.
        try {
            return create((Asn1Value) value, oid, critical, onForceCritical);
        } catch (Exception e) {
            if(!critical) {
                Log.warn("Could not decode the value " + HexUtil.toHex(rawValue) + " of the uncritical certificate extension " + oid.toOidString() + ": " + e.getMessage());
                return new UnparsedExtension(oid, critical, (Asn1Value) value, null);
            } else {
                throw new ParseException("Could not decode the value " + HexUtil.toHex(rawValue) + " of the critical certificate extension " + oid.toOidString() + ": " + e.getMessage(), 0);
            }
        }
    }

    /**
     * Picks the subclass by testing oid against known identifiers in order, and the first match
     * wins. Boolean-valued OIDs are tested first, then a first group of identifiers. The two
     * comment OIDs map to PlainStringValue, and everything else goes through the inner chain. Many
     * identifiers share a generic holder such as WrappedValue, StringValue or IntegerValue.
     * Callers with an already decoded value can call this directly.
     */
    public static CertExtension create(Asn1Value value, Asn1ObjectIdentifier oid, boolean critical, boolean forceCritical) throws IOException, ParseException {
        CertExtension certExt = null;
        if(!oid.matches(Asn1ObjectIdentifier.BOOLEAN_EXTENSION) && !oid.matches(Asn1ObjectIdentifier.BOOLEAN_EXTENSION_ALT)) {
            if(oid.matches(Asn1ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES)) {
                certExt = new AttributeMapExtension(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.KEY_USAGE)) {
                certExt = new KeyUsageExtension(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.INHIBIT_ANY_POLICY)) {
                certExt = new IntegerValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.EXTENDED_KEY_USAGE)) {
                certExt = new WrappedValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD)) {
                certExt = new WrappedValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.SUBJECT_ALT_NAME)) {
                certExt = new WrappedValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.QC_STATEMENTS)) {
                certExt = new QcStatementsExtension(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.ISSUER_ALT_NAME)) {
                certExt = new WrappedValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_CERT_TYPE)) {
                certExt = new WrappedValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_BASE_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_REVOCATION_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_CA_REVOCATION_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_RENEWAL_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_CA_POLICY_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_SSL_SERVER_NAME)) {
                certExt = new StringValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_CERT_SEQUENCE)) {
                certExt = new IntegerValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_CERT_RENEWAL_TIME)) {
                certExt = new TimeValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_REVOCATION_DATE)) {
                certExt = new TimeValue(oid, critical, value);
            } else if(oid.matches(Asn1ObjectIdentifier.NETSCAPE_POLICY_URL)) {
                certExt = new StringValue(oid, critical, value);
            } else if(!oid.matches(Asn1ObjectIdentifier.NETSCAPE_COMMENT) && !oid.matches(Asn1ObjectIdentifier.COMMENT)) {
                if(oid.matches(Asn1ObjectIdentifier.BASIC_CONSTRAINTS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.ISSUING_DISTRIBUTION_POINT)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CERTIFICATE_POLICIES)) {
                    certExt = new CertificatePoliciesExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.POLICY_MAPPINGS)) {
                    certExt = new NameValueListExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CRL_DISTRIBUTION_POINTS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER)) {
                    certExt = new AuthorityKeyIdentifierExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.AUTHORITY_INFO_ACCESS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.SUBJECT_INFO_ACCESS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.POLICY_CONSTRAINTS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.FRESHEST_CRL)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.ADMISSION)) {
                    certExt = new AdmissionSyntax(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.MONETARY_LIMIT)) {
                    certExt = new MonetaryValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.DECLARATION_OF_MAJORITY)) {
                    certExt = new MajorityDeclaration(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.ICCSN)) {
                    certExt = new ForwardingValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.RESTRICTION)) {
                    certExt = new StringValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.ADDITIONAL_INFORMATION)) {
                    certExt = new StringValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.PROCURATION)) {
                    certExt = new Procuration(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CERT_HASH)) {
                    certExt = new CertificateHashInfo(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.DATE_OF_CERT_GEN)) {
                    certExt = new DateTimeValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.BIOMETRIC_INFO)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CERTIFICATE_ISSUER)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.QC_COMPLIANCE)) {
                    certExt = new QcFlagStatement(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.QC_TYPE)) {
                    certExt = new QualifiedStatementsExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.QC_PDS)) {
                    certExt = new StringValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.QC_SSCD)) {
                    certExt = new QcFlagStatement(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CRL_NUMBER)) {
                    certExt = new CrlNumberExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.INVALIDITY_DATE)) {
                    certExt = new DateTimeValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.DELTA_CRL_INDICATOR)) {
                    certExt = new IntegerValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.HOLD_INSTRUCTION_CODE)) {
                    certExt = new ForwardingValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.REASON_CODE)) {
                    certExt = new ReasonCodeExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.VALIDITY_MODEL)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.CERT_PROFILE)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.PROXY_CERT_INFO)) {
                    certExt = new UnparsedExtension(oid, critical, value, null);
                } else if(oid.matches(Asn1ObjectIdentifier.AUDIT_IDENTITY)) {
                    certExt = new UnparsedExtension(oid, critical, value, null);
                } else if(oid.matches(Asn1ObjectIdentifier.AA_CONTROLS)) {
                    certExt = new UnparsedExtension(oid, critical, value, null);
                } else if(oid.matches(Asn1ObjectIdentifier.NTP_TIME)) {
                    certExt = new NtpTimeExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.TIMING_POLICY)) {
                    certExt = new TimingPolicyExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.OCSP_NONCE)) {
                    certExt = new DefaultWrapper(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.OCSP_CRL_ID)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.OCSP_RESPONSE_TYPES)) {
                    certExt = new ResponseOidList(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.OCSP_NO_CHECK)) {
                    certExt = new DefaultWrapper(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.OCSP_ARCHIVE_CUTOFF)) {
                    certExt = new ArchiveCutoffTime(oid, critical, value);
                }  else if(oid.matches(Asn1ObjectIdentifier.OCSP_SERVICE_LOCATOR)) {
                    // Thrown regardless of the critical flag. When reached through parse, a
                    // non-critical extension is caught there and kept as UnparsedExtension, while
                    // a critical one is rethrown as ParseException.
                    throw new ParseException("Will not obey service locator OCSP request extension " + value, 0);
                } else if(oid.matches(Asn1ObjectIdentifier.ENTRUST_VERSION)) {
                    certExt = new EntrustVersionExtension(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.LOGOTYPE)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.NAME_CONSTRAINTS)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.NO_REVOCATION_AVAILABLE)) {
                    certExt = new DefaultWrapper(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.ORGANIZATION_INFO)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else if(oid.matches(Asn1ObjectIdentifier.PERSONAL_DATA)) {
                    certExt = new WrappedValue(oid, critical, value);
                } else {
                    // An unknown critical OID is refused. An unknown non-critical OID is logged
                    // and kept with its decoded value, so it can still be printed and re-encoded.
                    if(critical) {
                        throw new ParseException("Found unknown critical extension, OID=" + oid.toOidString() + ", DER coded value=" + HexUtil.toHex(value.getEncoded()), 0);
                    }

                    Log.info("Unhandled uncritical certificate extension: " + oid.toOidString() + " value= " + HexUtil.toHex(value.getEncoded()));
                    certExt = new UnparsedExtension(oid, critical, value, null);
                }
            } else {
                certExt = new PlainStringValue(oid, critical, value);
            }
        } else {
            certExt = new BooleanExtension(oid, critical, value);
        }

        // Applied after construction to whichever subclass was chosen, so subclass constructors
        // never see it.
        certExt.forceCritical = forceCritical;
        return certExt;
    }

    public Asn1ObjectIdentifier getOid() {
        return this.oid;
    }

    /**
     * Output is rebuilt from the current fields, so it follows any change made to value after
     * parsing.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        this.buildSequence().writeTo(out);
    }

    /**
     * Builds the whole SEQUENCE just to measure it, so each call re-encodes value.
     */
    @Override
    public long getEncodedLength() {
        long derLength = 0L;

        try {
            derLength = this.buildSequence().getEncodedLength();
        } catch (Exception e) {
            System.out.println("certExt derLen " + e.toString());
        }

        return derLength;
    }

    @Override
    public byte[] getEncoded() throws IOException {
        return this.buildSequence().getEncoded();
    }

    /**
     * Writes the BOOLEAN only when critical is true, or when forceCritical carries an explicit
     * FALSE; a default non-critical extension omits it. value is re-encoded with getEncoded.
     * rawValue is used verbatim only when value is null, and with neither set this throws
     * IllegalStateException.
     */
    private final Asn1Sequence buildSequence() throws IOException {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(this.oid);
        if(this.critical || this.forceCritical) {
            seq.add(new Asn1Boolean(this.critical));
        }

        if(this.value != null) {
            seq.add(new Asn1OctetString(this.value.getEncoded()));
        } else {
            if(this.rawValue == null) {
                throw new IllegalStateException("No value is set for the cert extension " + this.oid.toOidString());
            }

            seq.add(new Asn1OctetString(this.rawValue));
        }

        return seq;
    }
}
