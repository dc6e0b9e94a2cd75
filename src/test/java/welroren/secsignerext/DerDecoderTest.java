/*
 * Feeds hand-made or Bouncy Castle encoded bytes to DerDecoder and the program's ASN.1 classes. It
 * checks the rules the certificate code depends on: time offsets, BER indefinite lengths rewritten
 * as DER, OID round trips, extension parsing and X.500 name comparison. Several checks compare
 * getEncoded with the input to show that decoding keeps the bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.jupiter.api.Test;

/**
 * Rules of the DER decoder and the ASN.1 base classes that the certificate jobs rely on.
 */
class DerDecoderTest {

	private static byte[] hex(String s) {
		return java.util.HexFormat.of().parseHex(s.replace(" ", ""));
	}

	@Test
	void timeZoneOffsetIsApplied() throws Exception {
		Date elevenUtc = Date.from(Instant.parse("2024-01-01T11:00:00Z"));
		// The boolean selects the four-digit year form (true) or the two-digit one (false); 12:00
		// at +0100 is 11:00 UTC in both.
		assertEquals(elevenUtc, new DerTime("20240101120000+0100".getBytes(StandardCharsets.US_ASCII), true).getDate());
		assertEquals(elevenUtc, new DerTime("2401011200+0100".getBytes(StandardCharsets.US_ASCII), false).getDate());
		// 12:00:00.5 at -0130 gives 13:30 UTC; the exact millisecond match shows that the half
		// second is dropped.
		assertEquals(Date.from(Instant.parse("2024-01-01T13:30:00Z")),
				new DerTime("20240101120000.5-0130".getBytes(StandardCharsets.US_ASCII), true).getDate());
		assertEquals(elevenUtc, new DerTime("240101110000Z".getBytes(StandardCharsets.US_ASCII), false).getDate());
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// Under a non-UTC default zone, a Z time must not be shifted, and the two-digit year 49
		// must fall in the 2000s.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals(Date.from(Instant.parse("2049-12-31T23:30:00Z")),
					new DerTime("491231233000Z".getBytes(StandardCharsets.US_ASCII), false).getDate());
		} finally {
			// The default zone is JVM-wide, so it is restored in finally.
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	void berIndefiniteLengthIsReadAndWrittenAsDer() throws Exception {
		// SEQUENCE (indefinite) { OCTET STRING (constructed, indefinite) { AA, BB }, [0] (indefinite) { INTEGER 5 } }
		Asn1Value value = DerDecoder.decodeBytes(hex("30 80 24 80 04 01 AA 04 01 BB 00 00 A0 80 02 01 05 00 00 00 00"));

		Asn1Sequence seq = (Asn1Sequence) value;
		assertArrayEquals(hex("AA BB"), ((Asn1OctetString) seq.get(0)).getOctets());
		assertEquals("5", ((Asn1TaggedObject) seq.get(1)).getExplicitObject().toString());
		// Written back in definite form, the constructed octet string becomes one primitive 04 02
		// AA BB: 2 header bytes + 9 content bytes = 11.
		assertArrayEquals(hex("30 09 04 02 AA BB A0 03 02 01 05"), value.getEncoded());
		assertEquals(11, value.getEncodedLength());
		assertEquals(9, value.getContentLength());
		// The header declares 5 content bytes but only 2 follow, so decoding must throw.
		assertThrows(ParseException.class, () -> DerDecoder.decodeBytes(hex("30 05 02 01")));
		// With a limit of 4, decoding must throw on a structure whose octet string alone holds 8
		// bytes.
		assertThrows(ParseException.class, () -> DerDecoder.decodeLimited(
				new java.io.ByteArrayInputStream(hex("30 80 04 08 01 02 03 04 05 06 07 08 00 00")), 4));
	}

	@Test
	void objectIdentifiersRoundTripAndCompareByValue() throws Exception {
		// The last arc is far above the long range, so the round trip covers arcs of that size.
		String big = "2.25.329800735698586629295641978511506172918";
		for (String dotted : new String[] { Asn1ObjectIdentifier.QC_TYPE_ESIGN, Asn1ObjectIdentifier.USER_ID, big }) {
			byte[] der = new ASN1ObjectIdentifier(dotted).getEncoded();
			Asn1ObjectIdentifier oid = (Asn1ObjectIdentifier) DerDecoder.decodeBytes(der);
			assertEquals(dotted, oid.toOidString());
			assertArrayEquals(der, new Asn1ObjectIdentifier(dotted).getEncoded());
			// equalsEncoded compares against raw DER, while equals and hashCode go by the OID
			// value.
			assertTrue(oid.equalsEncoded(der));
			assertEquals(new Asn1ObjectIdentifier(dotted), oid);
			assertEquals(new Asn1ObjectIdentifier(dotted).hashCode(), oid.hashCode());
		}
	}

	@Test
	void extensionKeepsExplicitFalseAndRejectsUnknownCritical() throws Exception {
		ASN1ObjectIdentifier crlNumber = new ASN1ObjectIdentifier(Asn1ObjectIdentifier.CRL_NUMBER);
		// The criticality is an explicit FALSE, which DER would leave out; re-encoding must still
		// reproduce these bytes.
		byte[] der = new DERSequence(new ASN1Encodable[] { crlNumber, ASN1Boolean.FALSE,
				new DEROctetString(new org.bouncycastle.asn1.ASN1Integer(3)) }).getEncoded();
		CertExtension extension = CertExtension.parse((Asn1Sequence) DerDecoder.decodeBytes(der));
		assertArrayEquals(der, extension.getEncoded());
		assertEquals("3", extension.toString());

		byte[] unknown = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.8"),
				ASN1Boolean.TRUE, new DEROctetString(new byte[] { 5, 0 }) }).getEncoded();
		// An unknown extension marked critical is refused.
		assertThrows(ParseException.class, () -> CertExtension.parse((Asn1Sequence) DerDecoder.decodeBytes(unknown)));

		// An unknown non-critical extension whose value is not valid DER becomes an
		// UnparsedExtension that keeps its bytes.
		byte[] notDer = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.8"),
				new DEROctetString(new byte[] { (byte) 0xFF }) }).getEncoded();
		CertExtension unparsed = CertExtension.parse((Asn1Sequence) DerDecoder.decodeBytes(notDer));
		assertInstanceOf(UnparsedExtension.class, unparsed);
		assertArrayEquals(notDer, unparsed.getEncoded());

		// The alternate boolean extension OID is accepted, and its OID is reported unchanged.
		byte[] alternative = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(Asn1ObjectIdentifier.BOOLEAN_EXTENSION_ALT),
				new DEROctetString(ASN1Boolean.TRUE) }).getEncoded();
		assertEquals(Asn1ObjectIdentifier.BOOLEAN_EXTENSION_ALT, CertExtension.parse((Asn1Sequence) DerDecoder.decodeBytes(alternative)).getOid().toOidString());
	}

	@Test
	void namesMatchByTextAcrossStringTypes() throws Exception {
		X500NameBuilder printable = new X500NameBuilder(BCStyle.INSTANCE);
		printable.addRDN(BCStyle.C, new org.bouncycastle.asn1.DERPrintableString("DE"));
		printable.addRDN(BCStyle.CN, new org.bouncycastle.asn1.DERPrintableString("Root, Test"));
		X500NameBuilder utf8 = new X500NameBuilder(BCStyle.INSTANCE);
		utf8.addRDN(BCStyle.C, new org.bouncycastle.asn1.DERPrintableString("DE"));
		utf8.addRDN(BCStyle.CN, new org.bouncycastle.asn1.DERUTF8String("Root, Test"));

		// The two names are the same except that the CN is a PrintableString in one and a
		// UTF8String in the other.
		X500Name a = new X500Name((Asn1Sequence) DerDecoder.decodeBytes(printable.build().getEncoded()));
		X500Name b = new X500Name((Asn1Sequence) DerDecoder.decodeBytes(utf8.build().getEncoded()));

		// equals and hashCode compare by text, while matches with false and compareTo treat the
		// names as different.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertTrue(!a.matches(b, false));
		assertNotEquals(0, a.compareTo(b));
		// getValue escapes the comma inside the CN and lists CN before C.
		assertEquals("CN=Root\\, Test,C=DE", a.getValue());
	}
}
