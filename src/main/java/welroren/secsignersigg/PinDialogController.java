/*
 * Answers the dialogs' questions about the session's current card and carries out PIN changes on
 * it. Each query fetches the card from the session and tests which card interfaces it implements,
 * with pinType 0 for the main PIN, 1 for the utility PIN and 2 for the decryption PIN. Queries
 * turn card errors into false or -1, while the change and unlock methods pass CardException and
 * PinException on to the caller. start must run first to bind session and callback; onOk or
 * onCancel then notify the callback and call finish, which calls release.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Log;
import java.awt.Window;
import java.io.UnsupportedEncodingException;

public class PinDialogController extends CardControllerBase
{
	/**
	 * Set by start; when null, onOk and onCancel skip the notification and only close.
	 */
	private SignerCallback callback;
	private int mode=0;
	/**
	 * Gate for isPinOperationAllowed; false until setPinOperationsEnabled(true), so every pinType
	 * is refused by default.
	 */
	private boolean pinOperationsEnabled=false;

	public PinDialogController(Window win)
	{
		super(win);
	}

	public void start(SigningSession session, SignerCallback callback)
	{
		this.callback=callback;
		super.setSession(session);
	}

	@Override
	public void onCancel()
	{
		Log.info("Closing SecSigner (cancel button)");
		// The session is aborted on every cancel, before the callback hears of it.
		getSession().abort();
		if (null!=callback) callback.onCancel();
		finish();
	}

	public void onOk(byte[] data, byte[] signature, byte[] certificate)
	{
		// Without auto-close the session stays open after OK; the callback and finish run in both
		// cases.
		if (isAutoClose()) {
			Log.info("Closing SecSigner (ok button - autoclose on)");
			getSession().abort();
		}
		if (null!=callback) callback.onOk(data, signature, certificate);
		finish();
	}

	public void finish()
	{
		release();
	}

	public boolean isCardTypeSupported(int type)
	{
		// Only type 2 can be supported, and only when the card is a ConnectorCard; any lookup
		// error is logged and counts as unsupported.
		if (type != 2) return false;

		try
		{
			return getSession().getCard() instanceof ConnectorCard;
		}
		catch (Exception err)
		{
			Log.exception(err);
			return false;
		}
	}

	public String getPinName(int pinType)
	{
		String name = null;

		try
		{
			Card card = getSession().getCard();
			if (card != null)
			{
				// Null results when there is no card, when the card lacks the interface for
				// pinType 1 or 2, or when the lookup throws; any other pinType gets the localized
				// text for message 92000212.
				switch (pinType)
				{
					case 1:
						if (card instanceof UtilityPinCard)
						{
							name = ((UtilityPinCard)card).getUtilityPinName();
						}
						else
							name = null;
						break;

					case 2:
						if (card instanceof DecryptionPinCard)
						{
							name = ((DecryptionPinCard)card).getDecryptionPinName();
						}
						else
							name = null;
						break;

					default:
						name = getText(92000212);
				}
			}
		}
		catch (Exception err)
		{
			Log.info("Error: Could not determine PIN name: " + err);
		}

		return name;
	}

	public boolean isInitialisable()
	{
		try
		{
			Card card = getSession().getCard();
			// A null card matches none of the three interfaces, so it is not initialisable.
			if (card instanceof InitialisableCard) return true;
			if (card instanceof ChangeablePinCard) return true;
			return card instanceof StartableCard;
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean hasCertificateStore()
	{
		// Every exception from the card or its info counts as no certificate store.
		try
		{
			Card card = getSession().getCard();
			if (null == card) return false;
			CardInfo info = card.getInfo();
			if (null == info) return false;
			return info instanceof CertificateStoreInfo;
		}
		catch (Exception notImportant) { }

		return false;
	}

	public boolean isPinOperationsEnabled()
	{
		return pinOperationsEnabled;
	}

	public void setPinOperationsEnabled(boolean pinOperationsEnabled)
	{
		this.pinOperationsEnabled = pinOperationsEnabled;
	}

	public boolean isUtilityPinUnblockable()
	{
		try
		{
			Card card = getSession().getCard();
			return card instanceof UtilityPinCard && !((UtilityPinCard)card).isUtilityPinBlocked();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isUtilityPinLocked()
	{
		try
		{
			Card card = getSession().getCard();
			return card instanceof UtilityPinCard && ((UtilityPinCard)card).isUtilityPinLocked();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isUtilityPinBlocked()
	{
		try
		{
			Card card = getSession().getCard();
			return card instanceof UtilityPinCard && ((UtilityPinCard)card).isUtilityPinBlocked();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isUtilityPinChangeable()
	{
		try
		{
			Card card = getSession().getCard();
			// Changeable needs the utility interface, a utility PIN that is not blocked, and
			// hasPin on the card.
			return card instanceof UtilityPinCard && !((UtilityPinCard)card).isUtilityPinBlocked() && card.hasPin();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isDecryptionPinCard()
	{
		try
		{
			return getSession().getCard() instanceof DecryptionPinCard;
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isDecryptionPinBlocked()
	{
		try
		{
			Card card = getSession().getCard();
			return card instanceof DecryptionPinCard && ((DecryptionPinCard)card).isDecryptionPinBlocked();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isDecryptionPinLocked()
	{
		try
		{
			Card card = getSession().getCard();
			return card instanceof DecryptionPinCard && ((DecryptionPinCard)card).isDecryptionPinLocked();
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean isPinActive(int pinType)
	{
		Card card = null;
		try
		{
			card = getSession().getCard();
		}
		catch (CardException ignore) { }
		if (card != null)
		{
			// A pinType of 1 or 2 on a card without the matching interface breaks out to false;
			// any other pinType, such as 5, is read as the main PIN.
			switch (pinType)
			{
				case 2:
					if (card instanceof DecryptionPinCard) return ((DecryptionPinCard)card).isDecryptionPinActive();
					break;
				case 1:
					if (card instanceof UtilityPinCard) return ((UtilityPinCard)card).isUtilityPinActive();
					break;
				default:
					return card.isPinActive();
			}
		}
		return false;
	}

	public boolean isPinOperationAllowed(int pinType)
	{
		// The enable flag is checked before the card, so a disabled controller returns false
		// without touching the session; pinTypes outside 0 to 2 also give false.
		if (!pinOperationsEnabled) return false;
		try
		{
			Card card = getSession().getCard();
			switch (pinType)
			{
				case 0:
					return card != null && card.hasPin();
				case 1:
					return isUtilityPinChangeable();
				case 2:
					return isDecryptionPinCard() && !isDecryptionPinBlocked();
			}
			return false;
		}
		catch (CardException ignore)
		{
			return false;
		}
	}

	public boolean changePinState(int pinType, boolean activate) throws CardException, PinException
	{
		Card card = getSession().getCard();
		// Returns true on every path that does not throw; a missing card or a pinType outside 0 to
		// 2 throws CardException, a missing PIN interface throws PinException(106, 136).
		if (card == null) { throw new CardException("Unable to get SmartCardMgr"); }
		switch (pinType)
		{
			case 0:
				if (activate)
					card.activatePin();
				else
					card.deactivatePin();
				break;
			case 1:
				if (card instanceof UtilityPinCard)
				{
					if (activate)
						((UtilityPinCard)card).enableUtilityPin();
					else
						((UtilityPinCard)card).disableUtilityPin();
				}
				else
					throw new PinException(106, 136, "No utility PIN on this card");
				break;
			case 2:
				if (card instanceof DecryptionPinCard)
				{
					if (activate)
						((DecryptionPinCard)card).enableDecryptionPin();
					else
						((DecryptionPinCard)card).disableDecryptionPin();
				}
				else
					throw new PinException(106, 136, "No decryption PIN on this card");
				break;
			default:
				throw new CardException("Invalid PIN specified");
		}
		return true;
	}

	public boolean changePin(int pinType, String oldPin, String newPin,
						  boolean reset, boolean puk) throws CardException, PinException
	{
		Card card = getSession().getCard();
		// Soft-key cards are rejected before any PIN is encoded.
		if (card instanceof SoftKeyCard) {
			throw new CardException("Soft keys are not supported in this context");
		}
		byte[] oldPinEnc;
		byte[] newPinEnc;
		try
		{
			// Both PINs are encoded as UTF-8 and must be non-null, since getBytes on null throws
			// NullPointerException; for example "1234" becomes the four bytes 0x31 to 0x34.
			newPinEnc = newPin.getBytes("UTF-8");
			oldPinEnc = oldPin.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
		}

		switch (pinType)
		{
			// With reset the main PIN goes through setPin and the other two through their unblock
			// methods, still passing oldPin first; without reset each uses its change method.
			case 0:
				if (reset) {
					card.setPin(oldPinEnc, newPinEnc);
				} else {
					card.changePin(oldPinEnc, newPinEnc);
				}
				break;
			case 1:
				if (card instanceof UtilityPinCard) {
					if (reset)
						((UtilityPinCard)card).unblockUtilityPin(oldPinEnc, newPinEnc);
					else
						((UtilityPinCard)card).changeUtilityPin(oldPinEnc, newPinEnc);
				}
				else
					throw new PinException(106, 136, "No utility PIN on this card");
				break;
			case 2:
				if (card instanceof DecryptionPinCard) {
					if (reset)
						((DecryptionPinCard)card).unblockDecryptionPin(oldPinEnc, newPinEnc);
					else
						((DecryptionPinCard)card).changeDecryptionPin(oldPinEnc, newPinEnc);
				}
				else
					throw new PinException(106, 136, "No decryption PIN on this card");
				break;
			default:
				throw new CardException("Invalid PIN specified");
		}
		return true;
	}

	public int getPinRetryCount(int pinType)
	{
		// -1 means unknown: no card, a lookup error, or a card lacking the interface for pinType 1
		// or 2; any other pinType reads the main PIN counter.
		int counter = -1;

		Card card = null;
		try
		{
			card = getSession().getCard();
		}
		catch (CardException ignore) { }
		if (card != null)
		{
			switch (pinType)
			{
				case 1:
					if (card instanceof UtilityPinCard)
						counter=((UtilityPinCard)card).getUtilityPinRetryCount();
					break;
				case 2:
					if (card instanceof DecryptionPinCard)
						counter=((DecryptionPinCard)card).getDecryptionPinRetryCount();
					break;
				default:
					counter = card.getRetryCount();
					break;
			}
		}

		return counter;
	}

	public int getPinMaxRetries(int pinType)
	{
		// Same fallbacks as getPinRetryCount, reading the maximum instead of the remaining tries.
		int counter = -1;

		Card card = null;
		try
		{
			card = getSession().getCard();
		}
		catch (CardException ignore) { }
		if (card != null)
		{
			switch (pinType)
			{
				case 1:
					if (card instanceof UtilityPinCard)
						counter=((UtilityPinCard)card).getUtilityPinMaxRetries();
					break;
				case 2:
					if (card instanceof DecryptionPinCard)
						counter=((DecryptionPinCard)card).getDecryptionPinMaxRetries();
					break;
				default:
					counter = card.getMaxRetries();
					break;
			}
		}

		return counter;
	}

	public boolean isSoftKeyCard()
	{
		try
		{
			return getSession().getCard() instanceof SoftKeyCard;
		}
		catch (Exception err)
		{
			Log.exception(err);
			return false;
		}
	}

	public void setMode(int mode)
	{
		// Only stored here; getMode returns it unchanged.
		this.mode=mode;
	}

	public int getMode()
	{
		return mode;
	}

	public boolean hasTransportPin()
	{
		try
		{
			Card card = getSession().getCard();
			// A card without the transport interface, including a null card, has no transport PIN.
			if (!(card instanceof TransportPinCard)) return false;
			return ((TransportPinCard)card).isTransportPinActive();
		}
		catch (CardException notImportant)
		{
		}
		return true;
	}

	public void changeTransportPin(String currentPin, String newPin) throws CardException, PinException
	{
		Card card = getSession().getCard();
		// Both PINs are UTF-8 encoded and must be non-null; a card without the transport interface
		// throws CardException.
		if (card instanceof TransportPinCard)
		{
			try
			{
				((TransportPinCard)card).changeTransportPin(currentPin.getBytes("UTF-8"), newPin.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
			}
		}
		else
		{
			throw new CardException("This smart card does not have a transport PIN.");
		}
	}

	public void unlockTransportPin() throws CardException, PinException
	{
		final Card card = getSession().getCard();
		if (card instanceof TransportPinCard)
		{
			((TransportPinCard)card).unlockTransportPin();
		}
		else
		{
			throw new CardException("This smart card does not have a transport PIN.");
		}
	}
}
