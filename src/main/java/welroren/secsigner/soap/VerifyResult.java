package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of the SOAP operation verify: SecSigner's status code and the records.
 */
public class VerifyResult implements SecSignerSoapResult
{
	private final int status;
	private final SignatureRecord[] signatureRecords;

	/**
	 * The status is SecSigner's own code and is passed on unchanged.
	 */
	public VerifyResult(int status, SignatureRecord[] signatureRecords)
	{
		this.status = status;
		this.signatureRecords = signatureRecords;
	}

	/**
	 * Returns the status exactly as the constructor received it.
	 */
	public int getStatus()
	{
		return status;
	}

	public SignatureRecord[] getSignatureRecord()
	{
		return signatureRecords;
	}
}
