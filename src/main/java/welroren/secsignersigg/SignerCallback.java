/*
 * Receives a dialog's result: digest, signature and certificate on OK, or a cancel.
 */
package welroren.secsignersigg;

public interface SignerCallback
{
	void onOk(byte[] digest,byte[] signature,byte[] certificate);

	void onCancel();
}
