package welroren.secsignerext;

import java.awt.Window;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request to log in with the user name and password that the user types in a
 * dialog. The proxy itself comes from the JDK's settings (http.proxyHost, https.proxyHost,
 * java.net.useSystemProxies).
 */
public class ProxyAuthenticator extends Authenticator {
	private final WindowDialogFactory dialogs;
	private final Window parent;

	/**
	 * @param dialogs builds the dialog that asks for the login
	 * @param parent the window that the dialog belongs to, or null
	 * @param configuration further settings; the programs give none
	 * @param tempFolder the program's folder for temporary files
	 * @param programFolder the folder that holds SecSigner.jar
	 */
	public ProxyAuthenticator(WindowDialogFactory dialogs, Window parent, Configuration configuration, String tempFolder, String programFolder) {
		this.dialogs = dialogs;
		this.parent = parent;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Requests from servers rather than proxies get null, so the dialog opens only for
		// proxies.
		if (RequestorType.PROXY != getRequestorType())
			return null;
		Log.debug("The proxy " + getRequestingHost() + ':' + getRequestingPort() + " asks for a login.");
		// The host and port name the proxy in the dialog. A null prompt becomes an empty string so
		// that no "null" text is shown.
		return dialogs.askPassword(parent, MessageResources.format(10090603, getRequestingHost() + ':' + getRequestingPort(), null == getRequestingPrompt() ? "" : getRequestingPrompt()));
	}
}
