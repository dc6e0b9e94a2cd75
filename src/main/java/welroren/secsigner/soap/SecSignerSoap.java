/*
 * Runs a SOAP server on the network in front of one SecSigner instance. main parses the
 * command-line options and builds the server. The constructor binds the listening socket, then
 * loads the properties file chosen by ConfigSelector from the folder that holds SecSigner.jar. run
 * then accepts connections one after another and hands each socket to a fresh
 * SecSignerSoapHandler, which gets the shared signer. When both a debug folder and SOAP debugging
 * are set, the request and response XML of each call are also given to the handler as timestamped
 * files.
 */
package welroren.secsigner.soap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import welroren.secsignerext.ConfigSelector;
import welroren.secsignerext.DebugDumper;
import welroren.secsignerext.Log;
import welroren.secsignerext.SecSignerSoapHandler;
import welroren.secsignerext.SoapHandlerException;
import welroren.secsignerext.StatusException;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;

/**
 * This program makes the SecSigner Java program available to other programs
 * on the network using HTTP and XML-SOAP.
 */
public class SecSignerSoap extends java.lang.Thread
{

	/**
	 * Replaced by a new handler on every request, so it holds only the most recent one.
	 */
	private SecSignerSoapHandler handler = null;
	/**
	 * Created once in the constructor and passed to every request's handler, so all clients share
	 * this one SecSigner.
	 */
	private SecSigner signer;
	private java.net.ServerSocket serverSocket;
	/**
	 * Request and response dump files are named only when this is set and debugSoap is true.
	 */
	private String debugFolder = null;
	private boolean debugSoap = false;

	/**
	 * The console program starts here.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{

		String syntax = "Usage: SecSignerSoap -port <SOAP server port number> [-bindaddr <SOAP server port binding address>] " +
				"[-debugfolder <debug folder>] [-debugsoap]";

		// -port and its number are required, so fewer than two arguments can never be valid. For
		// example, "-port" alone is one argument and exits with status 1.
		if (args.length < 2)
		{
			System.out.println(syntax);
			System.exit(1);
		}

		int soapPort = -1;
		String soapBindAddress = null;
		String debugFolder = null;
		boolean debugSoap = false;

		for (int i = 0; i < args.length; i++)
		{
			String optionName = args[i];
			// Looks ahead to the next argument, or null at the end. Options that take a value skip
			// past it with ++i so it is not read as an option name. For "-port 8080 -debugsoap",
			// i=0 consumes 8080 and the next pass starts at i=2.
			String optionValue = 1 + i < args.length ? args[1 + i] : null;

			if ("-port".equals(optionName))
			{
				if (null == optionValue)
				{
					System.out.println("Command line parameter -port requires an argument (the port number).");
					System.exit(2);
				}
				try
				{
					soapPort = Integer.parseInt(optionValue);
				}
				catch (Exception e)
				{
					System.out.println("Command line parameter <SOAP server port number> has to be an integer.");
					System.exit(3);
				}
				++i;
			}
			else if ("-bindaddr".equals(optionName))
			{
				if (null == optionValue)
				{
					System.out
							.println("Command line parameter -bindaddr requires an argument (the IP address to bind the SOAP server port to).");
					System.exit(8);
				}
				soapBindAddress = optionValue;
				++i;
			}
			else if ("-debugfolder".equals(optionName))
			{
				if (null == optionValue)
				{
					System.out.println("Command line parameter -debugfolder requires an argument (the folder's name).");
					System.exit(4);
				}
				debugFolder = optionValue;
				++i;
			}
			else if ("-debugsoap".equals(optionName))
			{
				// A flag without a value, so i is not advanced.
				debugSoap = true;
			}
			else
			{
				System.out.println("Unsupported parameter '" + optionName + "'. " + syntax);
				System.exit(5);
			}
		}

		// soapPort keeps its initial -1 unless -port was parsed. A negative number given to -port
		// is rejected here too.
		if (soapPort < 0)
		{
			System.out.println("Command line parameter -port missing.");
			System.exit(6);
		}
		// handleRequest only creates dump files when both are set, so -debugsoap alone would have
		// no effect.
		if (debugSoap && null == debugFolder)
		{
			System.out.println("If parameter -debugsoap is set then the parameter -debugfolder needs to be set too.");
			System.exit(7);
		}

		SecSignerSoap server = null;
		try
		{
			server = new SecSignerSoap(soapPort, soapBindAddress, debugFolder, debugSoap);
			// run() is called directly, not start(), so the endless accept loop runs on the main
			// thread.
			server.run();
		}
		catch (SecSignerException e)
		{
			Log.error("Could not create the SecSigner: " + e.getMessage());
			Log.exception(e);
			System.exit(19);
		}
	}

	/**
	 * A constructor.
	 * 
	 * @param soapPort
	 *            the port number of the SOAP server port.
	 * @param bindAddress
	 *            the IP address to bind the SecSigner SOAP socket to, "localhost" as the default.
	 * @param debugFolder_
	 *            optionally, a folder for debug purposes
	 * @param debugSoap_
	 *            if a debug folder is specified, then the SOAP XML data will be saved into this folder
	 * @throws SecSignerException
	 *             if SecSigner cannot be initialised from its properties file (in the folder of SecSigner.jar)
	 */
	public SecSignerSoap(int soapPort, String bindAddress, String debugFolder_, boolean debugSoap_) throws SecSignerException
	{
		// store parameters
		debugFolder = debugFolder_;
		debugSoap = debugSoap_;

		// create the SOAP server socket
		String bindAddress_ = null != bindAddress ? bindAddress : "localhost";
		try
		{
			InetAddress inetAddress = InetAddress.getByName(bindAddress_);
			Log.info("Binding SecSigner's SOAP server to " + inetAddress + " port " + soapPort + ".");
			// A backlog of 0 makes ServerSocket use its default queue length. A bind failure ends
			// the process with status 20 instead of throwing.
			serverSocket = new java.net.ServerSocket(soapPort, 0, inetAddress);
		}
		catch (IOException e)
		{
			Log.error("Could not bind the SOAP server socket to port " + soapPort + ": " + e.getMessage());
			Log.exception(e);
			System.exit(20);
		}

		// create the SecSigner object
		String secSignerPropertyFileName = null;
		// Each configuration maps to its own properties file; any other selection aborts
		// construction.
		switch (ConfigSelector.selectConfig())
		{
		case CONFIG_A:
			secSignerPropertyFileName = "secsigner.properties";
			break;
		case CONFIG_B:
			secSignerPropertyFileName = "secsignerB.properties";
			break;
		case CONFIG_C:
			secSignerPropertyFileName = "secsignerC.properties";
			break;
		default:
			throw new SecSignerException("Illegal SecSigner config selection.");
		}
		String secSignerRootFolderName = null;
		try
		{
			DebugDumper debugDumper = new DebugDumper();
			// Both the properties file path and the SecSigner base path are resolved from the
			// folder containing SecSigner.jar.
			secSignerRootFolderName = debugDumper.getArchiveDirectory("SecSigner.jar").getAbsolutePath();
		}
		catch (IOException e)
		{
			Log.exception(e);
			throw new SecSignerException("SecSigner's program archive not found: " + e.getMessage());
		}
		String secSignerPropertyFilePath = secSignerRootFolderName + '/' + secSignerPropertyFileName;
		Log.info("Loading SecSigner properties from " + secSignerPropertyFilePath);

		java.util.Properties secSignerProperties = new java.util.Properties();
		try
		{
			java.io.FileInputStream in = new java.io.FileInputStream(secSignerPropertyFilePath);
			secSignerProperties.load(in);
			in.close();
		}
		catch (Exception e)
		{
			System.out.println("Could not load SecSigner's properties file: " + e.toString());
			// An unreadable properties file ends the process with status 21 instead of throwing a
			// SecSignerException.
			System.exit(21);
		}

		// No parent frame is given.
		signer = new SecSigner(null, secSignerProperties, secSignerRootFolderName);
	}

	/**
	 * The main loop of execution for the SecSigner SOAP server.
	 */
	@Override
	public void run()
	{

		// Connections are handled one at a time: the next accept waits until the current request
		// has finished and its socket is closed.
		while (true)
		{

			java.net.Socket socket = null;
			long start = 0;
			try
			{
				// wait for an incoming connection
				socket = serverSocket.accept();

				// start time measurement
				start = System.currentTimeMillis();

				// do the SecSigner SOAP request
				handleRequest(socket);

			}
			catch (java.net.SocketException e)
			{
				// A reset connection is logged as a client cancellation and only as a warning;
				// other socket errors are logged as errors.
				if (e.getMessage().startsWith("Connection reset"))
				{
					Log.warn("SOAP client canceled the request for SecSigner: " + e.getMessage());
				}
				else
				{
					Log.error("Socket error with SecSigner SOAP client: " + e);
				}
				Log.exception(e);
			}
			catch (Exception e)
			{
				Log.error("Communication error with SecSigner SOAP client: " + e);
				Log.exception(e);
			}
			catch (ThreadDeath e)
			{
				// ThreadDeath is rethrown so a thread stop still ends the loop. Every other
				// Throwable is logged and the server keeps accepting.
				throw e;
			}
			catch (Throwable e)
			{
				Log.error("SecSigner SOAP system error: " + e);
				Log.exception(e);
			}
			finally
			{
				// there is a connection which needs to be closed, whatever
				// happend
				if (null != socket)
				{
					// The client socket is closed after every request, whether it succeeded or
					// failed.
					try
					{
						socket.close();
						socket = null;
					}
					catch (Exception e)
					{
						Log.warn("Socket to SecSigner SOAP client could not be closed: " + e);
						Log.exception(e);
					}
				}
			}

			// output connection statement
			long duration = System.currentTimeMillis() - start;
			Log.info("SOAP request in " + duration + " milliseconds processed.");

		}
	}

	private final void handleRequest(java.net.Socket socket) throws StatusException, java.io.IOException, SoapHandlerException
	{
		File soapRequestFile = null;
		File soapResponseFile = null;

		if (null != debugFolder && this.debugSoap)
		{
			try
			{
				// Millisecond precision keeps the names of requests in different milliseconds
				// apart. Each name calls new Date() separately, so the request and response stamps
				// of one call can differ.
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
				File debugFolderFile = new File(debugFolder);
				soapRequestFile = new File(debugFolderFile, "SOAP-" + timeFormat.format(new Date()) + "-Request.xml");
				soapResponseFile = new File(debugFolderFile, "SOAP-" + timeFormat.format(new Date()) + "-Response.xml");
			}
			catch (Exception e)
			{
				Log.error("Could not write SOAP response to the debug folder '" + debugFolder + "': " + e.getMessage());
			}
		}

		// Each request gets its own handler, built with the SOAP debug flag.
		handler = new SecSignerSoapHandler(debugSoap);

		// The address always names localhost with the socket's local port, whatever -bindaddr was
		// given.
		String serverAddress = "http://localhost:" + socket.getLocalPort() + "/";
		// The dump files are still null when SOAP debugging is off.
		handler.handleRequest(socket.getInputStream(), socket.getOutputStream(), serverAddress, soapRequestFile, soapResponseFile, signer);

	}

}
