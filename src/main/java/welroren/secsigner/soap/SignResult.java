package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of the SOAP operation sign: the records as SecSigner filled them.
 */
public class SignResult implements SecSignerSoapResult
{
	private final SignatureRecord[] signatureRecords;

	public SignResult(SignatureRecord[] signatureRecords)
	{
		this.signatureRecords = signatureRecords;
	}

	/**
	 * Returns the array given to the constructor, not a copy.
	 */
	public SignatureRecord[] getSignatureRecord()
	{
		return signatureRecords;
	}
}
