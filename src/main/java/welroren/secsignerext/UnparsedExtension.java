/*
 * Carries an extension that was not decoded into a specific type. It holds either its decoded
 * ASN.1 value or only its raw octets, and prints whichever it has.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UnparsedExtension extends CertExtension {
    public UnparsedExtension(Asn1ObjectIdentifier oid, boolean criticalFlag, Asn1Value v, byte[] rawVal) throws ParseException {
        this.oid = oid;
        this.critical = criticalFlag;
        this.value = v;
        this.rawValue = rawVal;
    }

    @Override
    public String print(String indent,boolean indentFirst) throws ParseException {
        // value wins when both are set. The hex dump path ignores indent and indentFirst.
        if (value != null) {
            return value.print(indent, indentFirst);
        }
        else if (rawValue != null) {
            return (HexUtil.toHexDump(rawValue));
        }
        else {
            throw new IllegalStateException("No value is set for the cert extension " + oid.toOidString());
        }
    }
}
