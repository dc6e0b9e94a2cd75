/*
 * Wraps a parsed CMS SignedData that must carry the signed document itself. The same parsed object
 * goes to DetachedSignature for the signer handling and is kept here to read the encapsulated
 * content directly.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import welroren.secsignerext.MessageResources;

/**
 * Eine CMS-Signatur (SignedData), die das signierte Dokument enthaelt.
 */
public class Pkcs7Signature extends DetachedSignature {
	private final CMSSignedData cms;

	public Pkcs7Signature(byte[] signature) throws CMSException {
		this(new CMSSignedData(signature));
	}

	private Pkcs7Signature(CMSSignedData cms) {
		super(cms);
		this.cms = cms;
	}

	/** @return ob sie ein Dokument und mindestens einen Unterzeichner enthaelt. */
	public boolean isWellFormed() {
		// A detached CMS has null signed content and so counts as not well formed; an empty signer
		// set fails too.
		return null != cms.getSignedContent() && cms.getSignerInfos().size() > 0;
	}

	@Override
	public boolean hasEmbeddedContent() {
		return true;
	}

	@Override
	public byte[] getEmbeddedContent() {
		// Gives null when the CMS has no encapsulated content; otherwise the cast expects the
		// content object to be a byte array.
		return null == cms.getSignedContent() ? null : (byte[]) cms.getSignedContent().getContent();
	}

	public byte[] getSignatureBytes(int index) throws ParseException {
		return getSigner(index).getSignature();
	}

	@Override
	public String toString() {
		return MessageResources.format(10090314, getSignatureCount());
	}
}
