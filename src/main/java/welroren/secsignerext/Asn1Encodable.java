package welroren.secsignerext;

/**
 * Marks the classes that stand for a whole ASN.1 structure of their own (names, certificates,
 * extensions, time-stamp parts).
 */
public interface Asn1Encodable {
}
