package welroren.secsigner.webstart;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import welroren.secsignerext.AbstractConfigHolder;
import welroren.secsignerext.Asn1Sequence;
import welroren.secsignerext.ByteCodec;
import welroren.secsignerext.ByteUtil;
import welroren.secsignerext.CMSSignedData;
import welroren.secsignerext.PublicConfigProperties;
import welroren.secsignerext.OrderedProperties;
import welroren.secsignerext.ConfigSelector;
import welroren.secsignerext.Configuration;
import welroren.secsignerext.ContentInfo;
import welroren.secsignerext.ContentInfoParser;
import welroren.secsignerext.DebugDumper;
import welroren.secsignerext.DerDecoder;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.FileSelectionDialog;
import welroren.secsignerext.UrlContent;
import welroren.secsignerext.Log;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.MessageResources;
import welroren.secsignerext.ProxyAuthenticator;
import welroren.secsignerext.UrlRetriever;
import welroren.secsignerext.StatusException;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.WindowDialogFactory;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
 * Web Start entry point for verifying signatures with the SecSigner. 
 */
public class SecVerifierWebStart {
	
	private SecSigner secSigner;

	/** documents submitted through parameter Base64Document (first signer) (null, if not set) */
	private String[] base64Documents;
	
	/** documents submitted through parameter DocumentURL (null, if not set) */
	private String[] documentUrls;
	
	/** signatures submitted through parameter Base64Signature (first signer) (null, if signatures are submitted through URL) */
	private String[] base64Signatures;
	
	/** signatures submitted through parameter SignatureURL (null, if not set) */
	private String[] signatureUrls;
	
	/** timestamps submitted through parameter Base64Timestamp (first signer) (null, if not set) */
	private String[] base64Timestamps;
	
	/** timestamps submitted through parameter TimestampURL (null, if not set) */
	private String[] timestampUrls;
	
	/** OCSP responses submitted through parameter Base64OCSPResponse (first signer) (null, if not set) */
	private String[] base64OcspResponses;
	
	/** OCSP responses submitted through parameter OCSPResponseURL (null, if not set) */
	private String[] ocspResponseUrls;

	/** evidence records submitted through parameters Base64EvidenceRecord */
	private String[] base64EvidenceRecords;
	
	/** evidence records submitted through parameters EvidenceRecordURL */
	private String[] evidenceRecordUrls;
	
	/** XmlDSigNodePath values of the signatures */
	private String[] xmlDSigNodePaths = null;
	
    /** base64-XmlDSigNodePaths of the signatures */
	private String[] xmlDSigNodePathsBase64 = null;
	
	/** documents data */
	private byte[][] documentData = null;
	
	/** documents file names (set when loaded from DocumentURL) */
	private String[] documentFileNames = null;
	
	/** signature data */
	private byte[][] signatureData = null;
	
	/** signature file names (set when loaded from SignatureURL) */
	private String[] signatureFileNames = null;
	
	/** timestamp data */
	private byte[][] timestampData = null;
	
	/** OCSP response data */
	private byte[][] ocspResponseData = null;
	
	/** Evidence record data */
	private byte[][] evidenceRecordData = null;

	/** true indicates that the signature is of type EnvelopedData */   
	private boolean encryptedData = false;
	
	/** URL of CGI script where signature and signed data are posted on successful signature (null, if stand-alone) */
	private String postUrl;
	
	private String postSignedDataParam;
	
	/** indicates that the signature posted to the post URL shall contain the signdata transported in the document (base64) param  */
	private boolean postSignedData = true;	
	
	/** URL shown after successful processing (null, if not set) */
	private String finishUrl;
	
	/** URL shown when the verification is cancelled (null, if not set) */
	private String cancelUrl;
	
	/** URL shown on errors (null, if not set) */
	private String errorUrl;
	
	/** Codebase URL where web-run files are located */
	private URL webRunCodeBase;
	
	/** character set used for the submitted parameters in auto-POST mode */
	private String charSet = null;
	
	/** parameters to be put to the CGI script in addition to the signature and signed data  (null,  if not set) */
	private Hashtable<String, Object> postParams = new Hashtable<String, Object>();
	
    /**
	 *  Parameters read from the command line:
	 * 	-WebRunCodeBase (URL)
	 * 	-PostURL (URL)
	 * 	-PostSignedData ("on" or "off")
	 *  -FinishURL
	 *  -CancelURL
	 *  -ErrorURL
	 *  -PostParams (comma-separated list of properties containing the param's values)
	 *  -CharSet (character set used for POST params)
	 *  -Base64Signature or SignatureURL
	 *  -Base64Document or DocumentURL
	 *  -Base64Timestamp or TimestampURL
	 *  -Base64OCSPResponse or OCSPResponseURL
     *  -Base64EvidenceRecord or EvidenceRecordURL
     *  -DocumentType
     *  -XmlDSigNodePath or XmlDSigNodePathBase64 [optional]
     *  -Modal ("on" or "off")
	 * 
	 *  @param args (-param, value) tupels (see above)
	 */
    public static void main(String[] args) {
        Properties properties = new Properties();
        // Arguments are consumed in pairs; a trailing unpaired argument is ignored, and pairs
        // whose name lacks a leading dash are dropped.
        for(int i = 0; i < args.length / 2; i++){
        	String tmpName = args[2 * i];
        	String tmpVal = args[2 * i + 1];
            if(tmpName.startsWith("-"))
                properties.setProperty(tmpName.substring(1), tmpVal);
        }

        new SecVerifierWebStart(properties);
    }

	/**
	 * Constructor called by main after application is running.
	 * @param properties Arguments provided by java web start
	 */
	public SecVerifierWebStart(Properties properties)
	{
		this.properties = properties;
		
		// Set default directory:
		File defaultDir = new File(AbstractConfigHolder.getHomeDirectory() + File.separator +".welroren"+File.separator+"temp");
		// The temp directory is created before the proxy authenticator, which is handed its
		// absolute path.
		defaultDir.mkdirs();
		
        // Set the ProxyAuthenticator to be the default authenticator object,
        // which is called by the sockets in order to authenticate proxy requests.
        Window parent = null;
        try {
            Authenticator.setDefault (
                new ProxyAuthenticator(
                    new WindowDialogFactory(), 
                    parent, 
                    (Configuration)null,
                    defaultDir.getAbsolutePath(),
                    SecSignerWebStart.getProgramArchivePath()
                )
            );
        }
        catch (SecSignerException e) {
            
            Log.exception(e);
        
            String msg = "Error reading the proxy settings: " + e;
        
            new MessageDialog(
                (Frame)null,
                "Proxy error",
                msg
            ).setVisible(true);
        
            // The constructor continues to initialize even after a proxy error; errorUrl is still
            // null at this point, so only the log entry is written.
            reportError(msg);
        }

		initialize();
        // The process always exits after initialize, including after errors, so no UI thread keeps
        // it alive.
        System.exit(0);
	}

	private final String getProperty(String name) {
		return properties.getProperty(name);
	}

    /** properties passed as program parameters */
    private Properties properties;
	
	/**
	 * Read the SecSigner public properties file either from the local program archive directory
	 * or from the codebase URL.
	 * @return Public properties used to create the SecSigner.
	 * @throws SecSignerException Public properties could not be read.
	 */
	private final OrderedProperties readPublicProperties() throws SecSignerException {
		
		String propFilePath = "secsigner.properties";
		OrderedProperties publicProperties = null;
	
		// calculate file name for local extracted public property file:
		if (null == webRunCodeBase) {
			Log.debug("The locally installed public SecSigner property file ("+propFilePath+") will be used since no web-run codebase has been specified in the secverifierwr file.");
			
			String publicFileName = "";
			// Only the local file name depends on the config selection; the codebase branch always
			// loads secsigner.properties.
			switch(ConfigSelector.selectConfig()) {
				case CONFIG_A: {
					publicFileName = "secsigner.properties";
					break;
				}
				case CONFIG_B: {
					publicFileName = "secsignerB.properties";
					break;
				}
				case CONFIG_C: {
					publicFileName = "secsignerC.properties";
					break;
				}
				default: {
					throw new SecSignerException("Illegal SecSigner config selection in webrun sign.");
				}
			}
	
			String archiveDir = "";
			try {
				archiveDir = new DebugDumper().getArchiveDirectory("SecSigner.jar").getAbsolutePath();
			} catch (IOException e) {
				Log.exception(e);
				throw new SecSignerException("SecSigner webrun verify program archive not found: "+e.getMessage());
			}
			String filePath4Open = archiveDir + '/' + publicFileName;
			
			try {
				Log.debug("Loading local public SecSigner property file from '" + filePath4Open + " for webrun verify call.");
				try (FileInputStream in = new FileInputStream(filePath4Open)) {
					publicProperties = new OrderedProperties(in);
				}
			} catch (Exception e) {
				Log.exception(e);
				throw new SecSignerException("Public local SecSigner property file ("+filePath4Open+") could not be loaded for webrun verify call: "+e);
			}
		}
		else {
			try {
				Log.debug("Loading public SecSigner property file from '" + propFilePath + "' in webrun verify base URL '" + webRunCodeBase + "'.");
				// The codebase string is concatenated directly, so WebRunCodeBase should end with
				// a slash for the file name to resolve.
				UrlContent content = UrlRetriever.retrieve(webRunCodeBase+propFilePath, true, null, 1, Integer.MAX_VALUE, false);
				publicProperties = new OrderedProperties(new ByteArrayInputStream(content.getData()));
			} catch (Exception e) {
				Log.exception(e);
				throw new SecSignerException("Public SecSigner property file (" + propFilePath + ") could not be loaded from webrun verify codebase: "+e);
			}
		}
		
		return publicProperties;
	}
	
	/**
	 * Get the values of the web start program parameters, read data from
	 * them and invoke the verification and display routines.
	 */
	private final void initialize()
	{
	    ////////////////////////////////////////////////////////////////////////////////
	    //
		// codebase URL handling:
	    //
	    ////////////////////////////////////////////////////////////////////////////////
		String codebase = emptyToNull(getProperty("WebRunCodeBase"));
		if (null != codebase) {
			try {
				webRunCodeBase = new URL(codebase);
				Log.debug("WebRunCodeBase="+webRunCodeBase);
			} catch (Exception e) {
				String msg = "The web run codebase URL " + codebase + " could not be parsed: "+e.getMessage();
				Log.error(msg);
				new MessageDialog((Frame)null, "Datenfehler", msg).setVisible(true);
	            // A bad codebase is reported but processing continues with webRunCodeBase null,
	            // falling back to the local properties file.
	            errorUrl = emptyToNull(getProperty("ErrorURL"));
	            reportError(msg);
			}
		}
        ////////////////////////////////////////////////////////////////////////////////
        //
        // param-handling:
        //
        ////////////////////////////////////////////////////////////////////////////////
	    if (postUrl == null)
	    	postUrl = emptyToNull(getProperty("PostURL"));
	    Log.debug("PostURL="+postUrl);
	    
	    postSignedDataParam = emptyToNull(getProperty("PostSignedData"));
	    if (null != postSignedDataParam)
	    	postSignedData = (postSignedDataParam.equalsIgnoreCase("on") ? true : false);
	    Log.debug("PostSignedData="+postSignedData);	    
	    
	    finishUrl = emptyToNull(getProperty("FinishURL"));
	    Log.debug("FinishURL="+finishUrl);

	    cancelUrl = emptyToNull(getProperty("CancelURL"));
	    Log.debug("CancelURL="+cancelUrl);
	    
	    errorUrl = emptyToNull(getProperty("ErrorURL"));
	    Log.debug("ErrorURL="+errorUrl);
	    
        String postParamsStr = emptyToNull(getProperty("PostParams"));
        if (null != postParamsStr) {
	    	StringTokenizer stok = new StringTokenizer(postParamsStr, ",");
	    	while (stok.hasMoreTokens()) {
	    		String pName = stok.nextToken();
	    		// Each listed name refers to another program parameter holding the value; a
	    		// missing one is posted as an empty string.
	    		String pVal = emptyToNull(getProperty(pName.trim()));
	    		if (null == pVal)
	    			pVal = "";
	    		// Names are trimmed so "a, b" works.
	    		postParams.put(pName.trim(), pVal);
	    		Log.debug("PostParams: " +pName.trim() + "=" +pVal);
	    	}
	    }
        
        // CharSet
        charSet = emptyToNull(getProperty("CharSet"));
        Log.debug("CharSet="+charSet);
        
	    ////////////////////////////////////////////////////////////////////////////////
	    //
		// Read base64-signatures from indexed parameters (.0 or without .suffix):
	    //
	    ////////////////////////////////////////////////////////////////////////////////
		base64Signatures = readIndexedParams("Base64Signature");
		// The signature count comes from the Base64 form if present, else from the URL form; this
		// count fixes how many document, timestamp, OCSP and node path values are read.
		int signatureNumber = (null == base64Signatures ? 0 : base64Signatures.length);

		if (null == base64Signatures) {	// no base64 signatures given
			signatureUrls = readIndexedParams("SignatureURL");
			signatureNumber = (null == signatureUrls ? 0 : signatureUrls.length);
		}

       	// base64 document data submitted through indexed parameters:
		base64Documents = readIndexedParamsCount("Base64Document", signatureNumber);
        if (null == base64Documents) {	// no base64 document data given
           	// read document data from url
           	documentUrls = readIndexedParamsCount("DocumentURL", signatureNumber);
		}			

       	// base64 timestamp data submitted through indexed parameters:
		base64Timestamps = readIndexedParamsCount("Base64Timestamp", signatureNumber);
        if (null == base64Timestamps) {	// no base64 timestamp data given
           	// read timestamp data from url
           	timestampUrls = readIndexedParamsCount("TimestampURL", signatureNumber);
		}			

       	// base64 OCSP response data submitted through indexed parameters:
		base64OcspResponses = readIndexedParamsCount("Base64OCSPResponse", signatureNumber);
        if (null == base64OcspResponses) {	// no base64 response data given
           	// read OCSP response data from url
           	ocspResponseUrls = readIndexedParamsCount("OCSPResponseURL", signatureNumber);
		}			

		// base64 Evidence records data submitted through indexed parameters
		base64EvidenceRecords = readIndexedParams("Base64EvidenceRecord");
		if (null == base64EvidenceRecords) {	// no base64 evidence record data given
			// read evidence record data from url
			evidenceRecordUrls = readIndexedParams("EvidenceRecordURL");
		}
        
	    ////////////////////////////////////////////////////////////////////////////////
	    //
		// read data type:
	    //
	    ////////////////////////////////////////////////////////////////////////////////
        Integer documentType = null;
		String inputDtStr = emptyToNull(getProperty("DocumentType"));
		if (null != inputDtStr) {
			Log.debug("DocumentType=" + inputDtStr);
			try {
				int inputDt = Integer.parseInt(inputDtStr);
				if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_BINARY;
			    else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_HTML;
			    else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_IMAGE;
			    else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_PDF;
			    else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
			    else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_RTF;
			    else if (SecSignerConstants.SIGNDATATYPE_XML.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_XML;
			    else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_ZIP;
			    else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue() == inputDt)
			        documentType = SecSignerConstants.SIGNDATATYPE_ZKS;
			}
			catch (NumberFormatException e) {
				// An unparsable or unknown type leaves documentType null instead of failing.
				Log.warn("Cannot parse data format type param: " + e.toString());
			}
		}
		
		// read xmldsig node path
		xmlDSigNodePaths = readIndexedParamsCount("XmlDSigNodePath", signatureNumber);
		if (null == xmlDSigNodePaths) {
			xmlDSigNodePathsBase64 = readIndexedParamsCount("XmlDSigNodePathBase64", signatureNumber);
		}

        boolean modal = true;
        String modalParam = emptyToNull(getProperty("Modal"));
		Log.debug("Modal=" + modalParam);
		if (null != modalParam)
			modal = (modalParam.equalsIgnoreCase("on") ? true : false);
		
		try {
			Window parent = null;
			OrderedProperties publicProperties = readPublicProperties();
			// The loaded properties are wrapped again in OrderedProperties before being turned
			// into PublicConfigProperties.
			PublicConfigProperties publicConfigProperties = new PublicConfigProperties(new OrderedProperties(publicProperties));	
			secSigner = new SecSigner(
				parent,
				publicConfigProperties,
				SecSignerWebStart.getProgramArchivePath()
			);
		} catch (Exception e) {
			Log.exception(e);
			String msg = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " + e;
			new MessageDialog((Frame)null, "Initialisierungsfehler", msg).setVisible(true);
            reportError(msg);
			return;
		}

		
		try {	
		    ////////////////////////////////////////////////////////////////////////////////
		    //
			// No signature data attached (show info frame):	
		    //
			////////////////////////////////////////////////////////////////////////////////
			if (base64Signatures == null && signatureUrls == null) {	
				byte[][] externSignersCerts = null;
				boolean offerFileOpenDlg = true;
				boolean allowSig = false;
				boolean ocspMandatory = false;
				try {
					SignatureRecord[] sigRecs = new SignatureRecord[1];
					sigRecs[0] = new SignatureRecord();
					
					handleStatus(secSigner.verify(sigRecs, externSignersCerts, allowSig, offerFileOpenDlg, ocspMandatory, modal).getStatus());
				}
				catch (Exception e) {
				    Log.exception(e);
					Log.debug(e.toString());
	                if(null != cancelUrl)
	                {
	                 	Log.debug("show CancelURL: " + cancelUrl);
	                 	SecSignerWebStart.retrieveUrlQuietly(cancelUrl);
	                }	
				}
			}
			
		    ////////////////////////////////////////////////////////////////////////////////
		    //
			// Signature data read from URL or base64-parameter(s):
		    //
			////////////////////////////////////////////////////////////////////////////////
			else
			{
				SignatureRecord[] sigRecs;

				boolean plainDataPosted = secSigner.getExtOptions().isPlainDataPosted();
				
				/////////////////////////////////////////////////////////////////////////
				// Read document, signature, timestamp, OCSP data from URL or params:
				prepareData();
				
				/////////////////////////////////////////////////////////////////////////
				// Initialize sign records:
				boolean[] documentPresent = new boolean[signatureNumber];
				sigRecs = new SignatureRecord[signatureNumber];
				for(int i=0; i<signatureNumber; i++)
				{
					sigRecs[i] = new SignatureRecord();
					sigRecs[i].setSignature(signatureData[i]);
					sigRecs[i].setSignatureFileName(signatureFileNames[i]);
					// signatureUrls is never null here: in Base64 mode prepareData replaces it
					// with an all-null array of the same length, so every index below
					// signatureNumber is valid.
					sigRecs[i].setSignatureUrl(signatureUrls[i]);
					sigRecs[i].setDocument(documentData[i]);
					String documentFileName = documentFileNames[i];
					// When no document name is known and the signature bytes are text, the
					// signature's file name or URL stands in, so the saved result still gets a
					// sensible base name.
					if( null == documentFileName && StringUtil.isText(signatureData[i]) ) {
						documentFileName = (null == signatureFileNames[i] ? signatureUrls[i] : signatureFileNames[i]);
					}
					sigRecs[i].setDocumentFileName(documentFileName);
					sigRecs[i].setDocumentType(documentType);
					// documentUrls is likewise always an array of length signatureNumber after
					// prepareData, either the URL list or an all-null array when Base64 data or no
					// document was given.
					sigRecs[i].setDocumentUrl(documentUrls[i]);				
					sigRecs[i].setTimestamp(timestampData[i]);
					sigRecs[i].setOCSPResponseFirstSigner(ocspResponseData[i]);
					// Every record gets the same evidence record array; evidence records are read
					// without a count and are not tied to a signature index.
					sigRecs[i].setEvidenceRecords(evidenceRecordData);
					// xmlDSigNodePaths always has iSize entries after prepareData, decoded from
					// the Base64 variant or all null when neither variant was given.
					sigRecs[i].setXmlDSigNodePath(xmlDSigNodePaths[i]);
					
					documentPresent[i] = null != documentData[i];
				}
				
				byte[][] externSignersCerts = null;
				boolean offerFileOpenDlg = false;
				boolean allowSig = true;
				boolean ocspMandatory = false;
				try {
					int verifyStatus =
						secSigner.verify(sigRecs, externSignersCerts, allowSig, offerFileOpenDlg, ocspMandatory, modal).getStatus();
				    
				    // Status 9 and the plain-data-posted option both take the save-or-post path
				    // instead of only loading the finish or error URL.
				    if(!plainDataPosted && verifyStatus != 9) {
                    	handleStatus(verifyStatus);
				    } else {
                    	finishSigning(sigRecs);
				    }
				}
				catch (Exception e) {
				    Log.exception(e);
					Log.debug(e.toString());
	                if (null != cancelUrl) {
	                	Log.debug("Show CancelURL: " + cancelUrl);
	                	SecSignerWebStart.retrieveUrlQuietly(cancelUrl);
	                }
				}
			}
		} catch (Exception e) {
			Log.exception(e);
			String msg = e.getMessage();
			new MessageDialog((Frame)null, "Fehler bei Signaturpr\u00fcfung", msg).setVisible(true);
            reportError(msg);
		}
	}

	/** 
	 * Reads the indexed parameter properties values, starting with index 0 or
	 * no index.
	 * @param propName Properties name
	 * @return Read values (length is set to number of sequentially starting indices)
	 */
	private final String[] readIndexedParams(String propName) {
		LinkedList<String> values = new LinkedList<String>();
		int suffix = -1;
		
		String val = emptyToNull(getProperty(propName));
		
		// try for param name with suffix .0
		if(val == null) {
			val = emptyToNull(getProperty(propName + ".0"));
			suffix=0;
		}
		Log.debug(propName + (suffix < 0 ? "" : ".0") + "=" + val);
	
		// property is NOT present (neither without index nor with index 0)
		if(val == null)
			return null;

		// first value is present, read the following indices
		values.add(val);
		int index = 1;
		// Stops at the first missing or empty index, so values after a gap are ignored; e.g. .0,
		// .1, .3 yields two values.
		while(val != null) {
			val = emptyToNull(getProperty(propName + "." + index));
			if(val != null) {
				Log.debug(propName + "." + index + "=" + val);
				values.add(val);
				index++;
			}
				
		}
		return values.toArray(new String[0]);
	}
	
	/** 
	 * Reads the indexed parameter properties values, starting with index 0 or
	 * no index.
	 * @param pName Properties name
	 * @param length Number of values to be read
	 * @return Read values (null, if length is 0 or the first value is not present)
	 */
	private final String[] readIndexedParamsCount(String pName, int length) {
		// A count of 0 means no signatures, so nothing is read.
		if (0 == length)
			return null;
			
		String[] vals = new String[length];
		String index = "";
		
		vals[0] = emptyToNull(getProperty(pName));
		
		// try for param name with suffix .0
		if(vals[0] == null) {
			vals[0] = emptyToNull(getProperty(pName + ".0"));
			index=".0"; 
		}
		Log.debug(pName + index+"=" + vals[0]);
	
		// property is NOT present (neither without index nor with index 0)
		if(vals[0] == null)
			return null;
			
		// Unlike readIndexedParams, later gaps stay as null entries and reading continues to
		// length.
		for(int i=1; i<length; i++) {
			vals[i] = emptyToNull(getProperty(pName + "." + i));
			if (null != vals[i])
				Log.debug(pName + "." + i + "=" + vals[i]);
		}
		
		return vals;
	}
	
	/**
	 * Report verify error to Error-URL (if set).
	 * @param msg Error message text.
	 */
	private final void reportError(String msg) {
        
		Log.error("verifyError: " + msg);
        
		if(null != errorUrl) {
			Log.debug("show ErrorURL: " + errorUrl);

			try {
                SecSignerWebStart.retrieveUrlQuietly(errorUrl);
            }
			catch(Exception e) {
                Log.error("Error-URL could not be retrieved: " + e.getMessage());
				Log.exception(e);
			}
		}
    }

	/**
	 * Handle the verification status: Load parameterized finish- or error-URL.
	 * @param verifyStatus Status returned by the verification
	 * @throws StatusException
	 * @throws IOException
	 */
	private final void handleStatus(int verifyStatus) throws StatusException, IOException {
		// The status codes are those returned by SecSigner.verify; only the valid outcomes load
		// the finish URL, all others and unknown values load the error URL.
		switch(verifyStatus) {
			case -2: {
                if (null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
	            break;
			}
			
			case -1: {
                if (null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
				break;
			}
			
			case 1: {
                Log.debug("Signature valid");
				if (null != finishUrl) {
	            	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
	    		}
				break;
			}
			
			case 2: {
                Log.debug("Signature invalid");
                if (null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
				break;
			}
			
			case 4: {
            	Log.debug("Certificate valid");
				if (null != finishUrl) {
	            	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
	    		}
				break;
			}
			
			case 5: {
				Log.debug("Certificate invalid");
				if (null != errorUrl)
					SecSignerWebStart.retrieveUrlQuietly(errorUrl);
				break;
			}

			case 6: {
		        Log.debug("Unsigned data decrypted");
                if (null != finishUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
                }
	            break;
			}

			case 13: {
                Log.debug("Timestamp valid");
                if (null != finishUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
                }
				break;
			}
	    
			case 14: {
                Log.debug("Timestamp invalid");
                if (null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
				break;
			}

			default: {				// unknown/error:
		        Log.debug("Unknown verify status: " + verifyStatus);
                if (null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
	    			break;
			}
		}
		
	}
    
    /**
 	 * Prepares signature, signed data, timestamp and OCSP response data for
     * signature verification. Signature data is retrieved from BASE64 parameters  
     * (Base64Signature) or from URL parameters (SignatureURL). Document data is
     * retrieved from BASE64 parameters (Base64Document) or from URL parameters
     * (DocumentURL). Timestamp data and OCSP response data is retrieved from
     * BASE64 parameters (Base64Timestamp, Base64OCSPResponse) or from URL
     * parameters (TimestampURL, OCSPResponseURL). 
     *
     * @throws Exception Some data is missing or illegally defined/undefined.
     */
    private final void prepareData() throws Exception {
    	int iSize;
    	// Base64 and URL signatures are exclusive; after a Base64 read signatureUrls becomes an
    	// all-null array so later indexing stays valid.
    	if (base64Signatures != null) {			// signature data submitted by BASE64 encoded parameter   
    		iSize = base64Signatures.length;
        	if (signatureUrls != null)
        		throw new Exception("URL and BASE64 signature are mutually exclusive");
        	signatureData = new byte[iSize][];
        	signatureFileNames = new String[iSize];
        	for (int is = 0; is < iSize; is++)
        		signatureData[is] = ByteCodec.decodeBase64(base64Signatures[is]);
        	signatureUrls = new String[iSize];
        }
        else {									// signature data submitted by parameter URL
            if (signatureUrls == null)			// no signature data given
                throw new Exception("No signature data given");
            iSize = signatureUrls.length;
            
        	signatureData = new byte[iSize][];
        	signatureFileNames = new String[iSize];
            
        	UrlContent content;
    		for (int is = 0; is < iSize; is++) {
    			try {
    				content = readUrl(signatureUrls[is]);
    				signatureData[is] = (null==content ? null : content.getData());
    	    		signatureFileNames[is] = (null==content ? null : content.getFileName());
    			}
    			catch (Exception e) {
    				if (!(e instanceof MalformedURLException))
    					throw new Exception("Cannot load signature data from " + signatureUrls[is] + ": " + e);
    				try {
    					content = readUrl("file:///" + signatureUrls[is]);
    					signatureData[is] = (null==content ? null : content.getData());
    		    		signatureFileNames[is] = (null==content ? null : content.getFileName());
    				}
    				catch (Exception e1) {
    					throw new Exception("Cannot load signature data from " + signatureUrls[is] + ": " + e1);
    				}
    			}
    		}
        }

        // read document data:
        documentData = new byte[iSize][];
        documentFileNames = new String[iSize];
        if (base64Documents != null) {
           	if (documentUrls != null)
           		throw new Exception("URL and BASE64 document are mutually exclusive");
        	// DER encoded document data given
        	for (int is = 0; is < iSize; is++)
            	documentData[is] = ByteCodec.decodeBase64(base64Documents[is]);
           	// ignore the DocumentURL value...
           	documentUrls = new String[iSize];
        }
        else if (documentUrls != null) {
        	// plain document data given
        	UrlContent content;
            for (int is = 0; is < iSize; is++) {
            	try {
            		content = readUrl(documentUrls[is]);
            		documentData[is] = (null==content ? null : content.getData());
            		documentFileNames[is] = (null==content ? null : content.getFileName());
           		}
            	catch (Exception e) {
            		throw new Exception("Cannot load document data from " + documentUrls[is] + ": " + e);
            	}
            }
        }
        else {
         	// ignore the DocumentURL value...
            documentUrls = new String[iSize];
        }
        
        // read timestamp data:
        timestampData = new byte[iSize][];
    	if (null != base64Timestamps) {
           	if (null != timestampUrls)
           		throw new Exception("URL and BASE64 timestamp are mutually exclusive");
           	// DER encoded timestamp data given
           	for (int is = 0; is < iSize; is++)
            	timestampData[is] = ByteCodec.decodeBase64(base64Timestamps[is]);
    	}
    	else if (null != timestampUrls) {
    		// urls given
    		for (int is = 0; is < iSize; is++) {
    			try {
    				// A failed timestamp load is only logged and leaves that entry null, unlike
    				// signatures and documents, which abort.
    				timestampData[is] = readUrl(timestampUrls[is]).getData();
    			}
    			catch (Exception e) {
    				Log.exception(e);
    			}
    		}
    	}
    	
        // read OCSP response data:
        ocspResponseData = new byte[iSize][];
    	if (null != base64OcspResponses) {
           	if (null != ocspResponseUrls)
           		throw new Exception("URL and BASE64 OCSP are mutually exclusive");
           	// DER encoded OCSP response data given
           	for (int is = 0; is < iSize; is++)
           		ocspResponseData[is] = ByteCodec.decodeBase64(base64OcspResponses[is]);
    	}
    	else if (null != ocspResponseUrls) {
    		// urls given
    		for (int is = 0; is < iSize; is++) {
    			try {
    				// Same rule as timestamps: a failed OCSP load leaves a null entry and is only
    				// logged.
    				ocspResponseData[is] = readUrl(ocspResponseUrls[is]).getData();
    			}
    			catch (Exception e) {
    				Log.exception(e);
    			}
    		}
    	}
    	
    	// encoded nodepaths
    	if( null != xmlDSigNodePathsBase64) {
    		xmlDSigNodePaths = new String[iSize];
    		for( int i=0; i<iSize; i++ ) {
    			// Base64 node paths are decoded as UTF-8; null entries stay null.
    			xmlDSigNodePaths[i] = ( xmlDSigNodePathsBase64[i]==null ? null : new String( ByteCodec.decodeBase64(xmlDSigNodePathsBase64[i]), "UTF-8") ); 
    		}
    	}
    	else if ( null == xmlDSigNodePaths ) {	// no node paths given
    		xmlDSigNodePaths = new String[iSize];
    	}
    	
    	// read evidence record data
		int iErSize = null == base64EvidenceRecords ? 0 : base64EvidenceRecords.length;
		int iErurSize = null == evidenceRecordUrls ? 0 : evidenceRecordUrls.length;

		if (iErSize > 0) {
			if (iErurSize != 0)
				throw new Exception("URL and BASE64 ERS are mutually exclusive");
			evidenceRecordData = new byte[iErSize][];
			// DER encoded evidence record data given
			for (int is = 0; is < iErSize; is++)
				evidenceRecordData[is] = ByteCodec.decodeBase64(base64EvidenceRecords[is]);
		}
		else if (iErurSize > 0) {
			try {
				evidenceRecordData = new byte[iErurSize][];
				// An evidence record that cannot be loaded stops the verification, as a
				// signature or document does.
				for(int i=0; i<iErurSize; i++)
					evidenceRecordData[i] = readUrl(evidenceRecordUrls[i]).getData();
			}
			catch(Exception e) {
				Log.exception(e);
				throw new Exception("Cannot load evidence record data: " + e);
			}
		}
		
    	// Check signature param type:
    	for(int is = 0; is < iSize; is++) {
    		CMSSignedData checkedSignature = null;
    		try {
    			// A signature that parses as SignedData is checked against the document below;
    			// otherwise it is probed for an EnvelopedData ContentInfo.
    			checkedSignature = new CMSSignedData(signatureData[is]);
    		}
    		catch (Exception e1) {
    			ContentInfo ci;
    			try {
    				// feststellen ob "EnvelopedData"
    				Asn1Sequence sequence = (Asn1Sequence)DerDecoder.decodeBytes(signatureData[is]);
    				ci = (new ContentInfoParser(sequence)).parseContentInfo();
    				
    				// Set once for any index; it then suppresses the ciphered signature for every
    				// record in finishSigning.
    				encryptedData = true;
    			}
    			catch (Exception e2) {	// if execution reaches here, signature is neither of type SignedData nor of type EnvelopedData
    				Log.debug("Not Signed- or EnvelopedData");
    				Log.exception(e1);
    				Log.exception(e2);
    			}
    		}
    		
    		// A signature that is not SignedData may not come with a separate document.
    		if (null==checkedSignature) {
    			// signature could not be read as SignedData:
    			if (null != documentData[is])
    				throw new Exception("encr and plain document given!");
    		}
    		else {
    			//signature can be read in as SignedData:
    			if (null == documentData[is]) {
    				// Without a supplied document, the content embedded in the signature becomes
    				// the document; a detached signature with no document aborts.
    				if (checkedSignature.hasContent())
    					documentData[is] = checkedSignature.getContent();
    				else
    					throw new Exception("no document given!");
    			}
    			else {
    				if (checkedSignature.hasContent()) {
    					byte[] signedDataInSignature = checkedSignature.getContent();
    					// When both an embedded and a supplied document exist they must be
    					// byte-identical.
    					if(!ByteUtil.areEqual(signedDataInSignature, documentData[is]))
    						throw new Exception("signedData within signature and signedDataURL NOT equal!");
    				}
    			}
    		}
    	}
    }
    
    /**
     * Convert empty string to null reference (makes life easier).
     * @param prop Property to check if it is not null and length 0
     * @return null, iff prop is not null and length is 0; the value itself else.
     */
    private final String emptyToNull(String prop) {
    	String result = prop;
   		// Only the empty string maps to null; whitespace values are kept.
   		if (null != prop && 0 == prop.length())
   			result = null;
   		return result;
   	}
    
    /**
     * Read resource from URL.
     * @param url URL string
     * @return Loaded resource containing bytes and meta data.
     * @throws IOException Error reading the resource
     */
    private final UrlContent readUrl(String url) throws IOException {
    	// Relative URLs resolve against the web-run codebase, which may be null.
    	return new DebugDumper().readUrl(getCodeBase(), url, true, false);
    }
    
    /**
     * Saves the verified signatures to files (stand-alone mode) or posts them
     * to the PostURL, then shows the FinishURL (if set).
     * @param sigRecs Verified signature records
     * @throws StatusException
     * @throws IOException
     */
    private final void finishSigning(SignatureRecord[] sigRecs) throws StatusException, IOException {
        int length = (null == sigRecs ? 0 : sigRecs.length);
        byte[][] signedDataArray = new byte[length][];
        byte[][] signatureArray = new byte[length][];
        byte[][] timestampArray = new byte[length][];
        String[] fileNameArray = new String[length];
        
        // The format type of the first record decides file naming for all records.
        int signatureFormatType = (length > 0 ? sigRecs[0].getSignatureFormatType() : 0);
        
        for (int i=0; i< length; i++) {
            signedDataArray[i] = sigRecs[i].getDocumentCiphered();
            if (null == signedDataArray[i])
                signedDataArray[i] = sigRecs[i].getDocument();
            
            // For enveloped data the plain signature bytes are used instead of the ciphered form.
            signatureArray[i] = (encryptedData ? null : sigRecs[i].getSignatureCiphered());
            if (null == signatureArray[i])
                signatureArray[i] = sigRecs[i].getSignature();
            
            timestampArray[i] = sigRecs[i].getTimestamp();
            
            // File name fallback order: signature URL, signature file name, document URL, document
            // file name, then signature_ plus the index.
            fileNameArray[i] = sigRecs[i].getSignatureUrl();
            if (null == fileNameArray[i]) {
            	fileNameArray[i] = sigRecs[i].getSignatureFileName();
            	if (null == fileNameArray[i])
            		fileNameArray[i] = sigRecs[i].getDocumentUrl();
            	if (null == fileNameArray[i]) {
            		fileNameArray[i] = sigRecs[i].getDocumentFileName();
            		if (null == fileNameArray[i])
            			fileNameArray[i] = "signature_" + i;
            	}
            }
        }
        
        boolean dataSent = false;
        
		//////////////////////////////////////////////////////////
		// Stand-alone mode: write signature to file(s)
		//
        if (null == postUrl) {
        	for (int i = 0; i < length; i++) {
        		if (signatureFormatType == 4
        		  || signatureFormatType == 3 ) {
            		// insert "-signed" before the extension of the data file name
        			String ext = FileNameUtil.getExtension(fileNameArray[i]);
	            	// Formats 3 and 4 keep the data file extension with -signed inserted before
	            	// it, e.g. report.xml becomes report-signed.xml; others get .pkcs7 appended.
	            	fileNameArray[i] = FileNameUtil.removeExtension(fileNameArray[i]) + (null==ext ? "-signed" : ext.length()>0 ? "-signed"+ext : "-signed");
        		}
        		else {
	            	fileNameArray[i] = fileNameArray[i] + ".pkcs7";
        		}

            	try {
        			// invokeAndWait keeps the save dialogs sequential, one per signature, on the
        			// event thread.
        			SwingUtilities.invokeAndWait(new SignatureSaver(signatureArray[i], fileNameArray[i]));
			    }
        		catch (Exception e) {
			        Log.exception(e);
				    Log.debug("Could not wait for saving the signature to a file: " + e);
        		}
        	}

    		//////////////////////////////////////////////////////////
    		// Stand-alone mode: if FinishURL set, send to URL 
        	//
        	if(null != finishUrl) {
            	Log.debug("post not sent; show FinishURL: " + finishUrl);
            	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
        	}
        }
        
		//////////////////////////////////////////////////////////
        // Post mode: post signature via http/https to the PostURL
        //
        else { 
        	try {
				for (int i = 0; i < length; i++) {
					// A suffix is added only with more than one signature, e.g. Signature.0,
					// Signature.1; a single one posts as plain Signature.
					String suffix = (length > 1 ? "."+i : "");
					String signature = new String(ByteCodec.encodeBase64(signatureArray[i], false, false),"UTF-8");
					
					// Posted values go into the shared postParams table, next to the PostParams
					// values, overwriting any of the same name.
					postParams.put("Signature"+suffix, signature);
					
					if (postSignedData && signedDataArray[i] != null) {
						String signedData = new String(ByteCodec.encodeBase64(signedDataArray[i], false, false),"UTF-8");
						postParams.put("SignedData"+suffix, signedData);				
					}
					
					if (timestampArray[i] != null) {
						String timestamp = new String(ByteCodec.encodeBase64(timestampArray[i], false, false),"UTF-8");
						postParams.put("Timestamp"+suffix, timestamp);				
					}
				}
				
				DebugDumper.post(postUrl, postParams, charSet, false);
				
        		dataSent = true;       		
			}
			catch (Exception e) {
				Log.debug(""+e);
        		new MessageDialog((Frame)null,
			    	"Übertragungsfehler",
			    	"Die Signatur konnte nicht gesendet werden. Technische Ursache: " +e
			    ).show();
                if(null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
                return;
			}
        	catch (OutOfMemoryError e) {
				Log.exception(e);
        		new MessageDialog((Frame)null, AbstractConfigHolder.getOutOfMemoryMessage()).show();

                if(null != errorUrl) {
                	SecSignerWebStart.retrieveUrlQuietly(errorUrl);
                }
                return;
			}
				
	    	// Each catch above shows its own dialog, loads the error URL once and returns.
	    	if (!dataSent) {
	    		String msg = "Keine Antwort vom Webserver auf das Prüfergebnis erhalten.";
	    		new MessageDialog((Frame)null, "Kommunikationsfehler", msg).setVisible(true);
	            reportError(msg);
	    		return;
	    	}

			//////////////////////////////////////////////////////////
    		// Post mode:  if FinishURL set, send to URL 
        	//
			if(null != finishUrl) {
            	Log.debug("show FinishURL: " + finishUrl);
            	SecSignerWebStart.retrieveUrlQuietly(finishUrl);
        	}
        }
    }
    
	/**
	 * Result of verify: Save signature to file (name given).
	 */
	class SignatureSaver implements Runnable {
		private byte[] signatureBytes;
		private String suggestedFileName;
		
		/**
		 * Holds the bytes and suggested name for one save dialog run on the event thread.
		 */
		public SignatureSaver(byte[] signatureBytes, String suggestedFileName) {
			this.signatureBytes = signatureBytes;
			this.suggestedFileName = suggestedFileName;
		}
		
		@Override
    	public void run() {
		    try
		    {
				FileSelectionDialog fsd = new FileSelectionDialog(
		            (Frame)null, 
		            MessageResources.getText(10350002),
		            1,
		            0,
		            null
		        );
				fsd.setSelectedFileName(suggestedFileName);
				fsd.showDialog();
			
                File outFile = fsd.getSelectedFile();

                // A cancelled dialog returns no file and nothing is written.
                if (null!=outFile)
                    DebugDumper.writeFileBytes(outFile, signatureBytes);
    		}
		    catch(Exception e)
		    {
		    	Log.exception(e);
			    Log.debug("Could not save the signature to file: " + e);
		    }
    	}
	}

	/**
	 * @return URL of codebase where web-run archive jar files can be loaded and local data files can be read
	 */
    private final URL getCodeBase() {
		return webRunCodeBase;
	}
	
}
