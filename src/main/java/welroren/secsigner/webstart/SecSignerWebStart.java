/*
 * Reads start parameters given as dash-prefixed name and value pairs, turns them into signing jobs
 * for the signer library, runs the signing and reports the outcome to web addresses named in those
 * parameters. The constructor installs a proxy authenticator, calls runSigning and then ends the
 * JVM, so all the work happens in one pass. runSigning builds a SecSigner from the public property
 * file merged with the start parameters. It then gathers documents, old signatures, cipher
 * certificates, XPath filters and per-document PDF stamp settings into SignatureRecord objects and
 * hands them to the signer. finishSigning either posts the Base64 results to PostURL or saves them
 * to files, and the FinishURL, CancelURL or ErrorURL is fetched quietly depending on the outcome.
 * The fields hold settings that runSigning writes and finishSigning reads later, so runSigning
 * must have filled them first.
 */
package welroren.secsigner.webstart;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.FileSelectionDialog;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.UrlRetriever;
import welroren.secsignerext.SeededRandom;
import welroren.secsignerext.ProxyAuthenticator;
import welroren.secsignerext.Log;
import welroren.secsignerext.CMSSignedData;
import welroren.secsignerext.PublicKeyCertificate;
import welroren.secsignerext.WindowDialogFactory;
import welroren.secsignerext.MessageResources;
import welroren.secsignerext.AbstractConfigHolder;
import welroren.secsignerext.StatusException;
import welroren.secsignerext.PublicConfigProperties;
import welroren.secsignerext.ConfigSelector;
import welroren.secsignerext.UrlContent;
import welroren.secsignerext.DebugDumper;
import welroren.secsignerext.RetrievalContext;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.Configuration;
import welroren.secsignerext.HexUtil;
import welroren.secsignerext.OrderedProperties;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.ByteCodec;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Class to start SecSigner in a Java Web-Start environment
 */
public class SecSignerWebStart {

    /** Reference to the {@link SecSigner} object of this {@link SecSignerWebStart}. */
    private SecSigner secSigner;

    /**
     * Start parameters with the leading dash already stripped from each key by main. Every lookup
     * through getProperty reads this map, and loadPublicProperties copies all of its entries over
     * the loaded public property file, so these values win over the file.
     */
    private Properties properties;

    /** FinishURL to be called if the program ends. */
    private String finishUrl;
    /** CancelURL to be called if the user hits cancel. */
    private String cancelUrl;
    /** ErrorURL to be called if there is an error. */
    private String errorUrl;
    /** Post URL where the signed data has to be sent to. */
    private String postUrl;
    /** defines if the signed data should be sent or not. */
    private boolean postSignedData = true;
    /** defines if the certificates used to sign and encrypt should be sent or not. */
    private boolean postCertificates = false;
    /** defines if the file name of the signed document should be sent or not. */
    private boolean postFileName = false;
    /** Saves the document url as given as parameters. */
    private String[] documentUrls = null;
    /** Saves the document streaming url as given as parameters. */
    private String[] documentStreamUrls = null;
    /** Saves the hash algorithm. */
    private String hashAlgorithm = null;
    /**
     * Saves the padding scheme used for RSA signatures
     * false: PKCS1#1.5 padding
     * true: (Default) RSA/PSS padding
     */
    private boolean pssPadding = true;    
    /** Determines whether the serial number of the signature certificate is sent to the server. */
    private boolean postSignCertSerialNumber = false;
    /** Determines whether the signer's name and the signing time are sent to the server. */
    private boolean postSignerAndSigningTime = false;
    /** Saves the xml dsig node paths for signaturing pieces from within the document. */
    private String[] xmlDSigNodePaths = null;
    /** Saves the xml dsig singtaure ids for creating additonal signature. */
    private String[] xmlDSigSignatureIds = null;
    /** Whether encrypt data only instead of a normal signing. */
    private boolean encryptDataOnly = false;
    /** Paths for saving the signatures. */
    private String[] signaturePaths = null;

    /** Web-run codebase. */
    private URL webRunCodeBase;

    /** document specific parmeters for PDF. */

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * "on" if an annotation should be displayed.
     */
    public static final String PDF_DISPLAY_ANNOTATION = "PDFAnnotation.displayAnnotation";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the image for displaying in the annotation.
     */
    public static final String PDF_SIG_IMAGE_BASE64 = "PDFAnnotation.imageBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed: the URL of the image for displaying in the
     * annotation.
     */
    public static final String PDF_SIG_IMAGE_URL = "PDFAnnotation.imageURL";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * "on" if the background should be transparent.
     */
    public static final String PDF_TRANSPARENT_BACKGROUND = "PDFAnnotation.transparentBackground";

    /** Document specific parameter to the PDF signature to be displayed: the position inside the document */
    public static final String PDF_POSITION = "PDFAnnotation.position";

    /** Document specific parameter to the PDF signature to be displayed: the width of the annotation */
    public static final String PDF_ANNOT_WIDTH = "PDFAnnotation.width";

    /** Document specific parameter to the PDF signature to be displayed: the height of the annotation */
    public static final String PDF_ANNOT_HEIGHT = "PDFAnnotation.height";

    /** Document specific parameter to the PDF signature to be displayed: the location of the signer */
    public static final String PDF_LOCATION = "PDFAnnotation.locationBase64";

    /** Document specific parameter to the PDF signature to be displayed: the reason for the signing */
    public static final String PDF_REASON = "PDFAnnotation.reasonBase64";

    /** Document specific parameter to the PDF signature to be displayed: a value, that determines if the signing date should be displayed. */
    public static final String PDF_SHOWDATE = "PDFAnnotation.showdate";

    /**
     * Document specific parameter to the PDF signature to be displayed: whether a
     * text overlays the background image.
     */
    public static final String PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY = "PDFAnnotation.sigBackgroundImageTextOverlay";

    /** Document specific paramater to the marker image to be displayed: the font size */
    public static final String PDF_FONT_SIZE = "PDFAnnotation.fontSize";

    /**
    * Document specific parameter to the PDF signature to be displayed:
    * the type ID of the contact info.
    */
    public static final String PDF_CONTACTINFO_TYPE = "PDFAnnotation.contactInfoType";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the image for displaying in the signature field.
     */
    public static final String PDF_SIG_SIGNER_ICON_BASE64 = "PDFAnnotation.signerIconBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the signature icon should be displayed.
     */
    public static final String PDF_SHOW_SIGNER_ICON = "PDFAnnotation.showSignerIcon";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the signature icon should be drawn as high as the annotation.
     */
    public static final String PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION =
        "PDFAnnotation.showSignerIconAsHighAsAnnotation";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the contact information should be displayed or not.
     */
    public static final String PDF_SIG_SHOW_CONTACT_INFO = "PDFAnnotation.showContactInfo";

    /** Document specific parameter to the PDF signature to be displayed: the contact info of the signer */
    public static final String PDF_SIG_CONTACT_INFO = "PDFAnnotation.contactInfoBase64";

    /** Document specific parameter to the marker image to be displayed: the user's initial/short name */
    public static final String PDF_SIG_USER_INITIAL = "PDFAnnotation.userInitialBase64";

    /** Document specific paramater to the marker image to be displayed: the initial/short name font size */
    public static final String PDF_INITIAL_FONT_SIZE = "PDFAnnotation.initialFontSize";

    /** Document specific paramater to the marker image to be displayed: the procuration signer name addition */
    public static final String PDF_PROCURATION_SIGNER_NAME_ADDITION =
        "PDFAnnotation.procurationNameAdditionBase64";

    /** Document specific parameter to the PDF signature to be displayed: the description of the document */
    public static final String PDF_SIG_DESCRIPTION = "PDFAnnotation.sigDescriptionBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the image for displaying the user signature in the signature field.
     */
    public static final String PDF_SIG_USER_IMAGE_BASE64 = "PDFAnnotation.userSigImageBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the user signature image should be drawn as background image.
     */
    public static final String PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG =
        "PDFAnnotation.userSigImageAsBackgroundImage";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * marks the document position to sign on.
     */
    public static final String PDF_SIG_POS_ON_PAGE = "PDFAnnotation.sigPositionOnPage";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * marks the document position to sign on.
     *  Format: sigPositionArray.{Document Number}.{page, x, or y}. Numbering of the documents starts with 0.
     */
    public static final String PDF_SIG_POS_ARRAY = "PDFAnnotation.sigPositionArray";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * If set, then the signature position arrary is given in percent instead of points.
     */
    public static final String PDF_SIG_POS_USES_PERCENT = "PDFAnnotation.sigPositionUsesPercent";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * whether the elements of the signature annotation should be scaled.
     */
    public static final String PDF_SIG_SCALE_ANNOT_ELEMENTS = "PDFAnnotation.scaleSigAnnotationElements";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the name of the form field into which to put the signature annotation.
     */
    public static final String PDF_SIG_POS_IN_FORM_FIELD_NAME = "PDFAnnotation.sigPositionInFormFieldNameBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the name of the PDF outline element into which to put the signature annotation.
     */
    public static final String PDF_SIG_POS_IN_OUTLINE_NAME = "PDFAnnotation.sigPositionInOutlineNameBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the initial handwriting font font should be used.
     */
    public static final String PDF_INITIAL_HANDWRITING_FONTFACE = "PDFAnnotation.initialHandwritingFontface";

    /** Document specific parameter to the PDF signature to be displayed: the font color of the signature annotation */
    public static final String PDF_SIG_FONT_COLOR = "PDFAnnotation.sigFontColor";

    /** Document specific parameter to the PDF signature to be displayed: the background color of the signature annotation */
    public static final String PDF_SIG_BACKGROUND_COLOR = "PDFAnnotation.sigBackgroundColor";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * a parameter determining, if the labels of the signature annotation elements should be displayed.
     */
    public static final String PDF_SIG_ANNOT_LABELS = "PDFAnnotation.sigAnnotationLabels";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the keyword in the document where the signature rectangle should be placed on.
     */
    public static final String PDF_SIG_POS_KEYWORD = "PDFAnnotation.sigPositionKeywordBase64";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * the position of the signature rectangle relative to the given keyword.
     */
    public static final String PDF_SIG_POS_ALIGNMENT = "PDFAnnotation.sigPositionAlignment";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * The estimated size of the signature stamp annotation.
     */
    public static final String PDF_ESTIMATED_ANNOT_SIZE = "PDFAnnotation.estimatedAnnotationSize";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * The template id for the signature position.
     */
    public static final String PDF_SIG_POS_TEMPLATE_ID = "PDFAnnotation.sigPositionTemplateId";

    /**
     * Document specific parameter to the PDF signature to be displayed:
     * The padding of the signature stamp annotation.
     */
    public static final String PDF_SIG_PADDING = "PDFAnnotation.sigPadding";

    /** Character set to be used for posting xml data. */
    private String charSet = null;

    /** Additional post params named in the PostParams parameter. */
    private Hashtable<String, Object> postParams = new Hashtable<String, Object>();

    /**
     * Starts SecSigner-WebStart.
     */
    public static void main(String[] args) {
        // Arguments are read in pairs, key then value, and the integer division drops the last
        // argument when the count is odd. For example, -PostURL x Init on yields only PostURL,
        // because a key without a leading dash is skipped together with its value.
        Properties properties = new Properties();
        for (int i = 0; i < args.length / 2; i++) {
            String key = args[2 * i];
            String value = args[2 * i + 1];
            if (key.startsWith("-")) {
                // substring(1) strips exactly one character, so a key given as --Modal is stored
                // as -Modal and is never found by getProperty("Modal").
                properties.setProperty(key.substring(1), value);
            }
        }
        // The constructor does all the work and ends the JVM itself through System.exit, so
        // nothing placed after this call would run.
        new SecSignerWebStart(properties);
    }

    /**
     * Installs the proxy authenticator, runs the signing and exits afterwards.
     */
    public SecSignerWebStart(Properties properties) {
        // Must be set first, because getProperty reads this field and every later step in
        // runSigning relies on getProperty.
        this.properties = properties;

        // Working folder handed to ProxyAuthenticator, built as home/.welroren/temp from the home
        // directory that AbstractConfigHolder reports, with the platform separator between the
        // parts.
        File tempDir =
            new File(
                  AbstractConfigHolder.getHomeDirectory()
                + File.separator
                + "."
                + "welroren"
                + File.separator
                + "temp");
        // mkdirs also creates missing parent folders. Its boolean result is ignored, so an
        // existing folder and a folder that could not be created are treated alike.
        tempDir.mkdirs();
        // Define Proxy
        try {
            // Installed as the JVM-wide default Authenticator, so every later HTTP access in this
            // process goes through it when a proxy asks for credentials. That includes the
            // property file download, the document fetches and the result post. The null window
            // and null configuration are passed as they stand.
            Authenticator.setDefault(
                new ProxyAuthenticator(
                    new WindowDialogFactory(),
                    (Window) null,
                    (Configuration) null,
                    tempDir.getAbsolutePath(),
                    getProgramArchivePath()));
        } catch (SecSignerException e) {
            // errorUrl is still null here because ErrorURL is only read inside runSigning, so
            // showError can only log. The run still goes on to signing without the proxy
            // authenticator.
            Log.exception(e);
            String errmsg = "Error reading the proxy settings: " + e;
            new MessageDialog((Frame) null, "Proxy error", errmsg).setVisible(true);
            showError(-1, errmsg);
        }
        // signing
        runSigning();
        // Ends the JVM with status 0 whatever runSigning did, including after errors. runSigning
        // reports errors only through dialogs, log entries and the error or cancel URLs.
        System.exit(0);
    }

    /** returns a common parameter to start the signing. */
    private final String getProperty(String name) {
        // Reads only the start parameters, not the loaded public property file, and returns null
        // for an absent key. Most callers pass the result through emptyToNull so that an empty
        // value counts as absent.
        return properties.getProperty(name);
    }

    /**
     * loads the public property file from the web-run codebase or, if no codebase is given, from the
     * local program folder. Then all cmd-line parameters are put into this property file.
     *
     * @return instance of {@link OrderedProperties}
     * @throws SecSignerException
     *             if somthing goes wrong.
     */
    private final OrderedProperties loadPublicProperties() throws SecSignerException {
        OrderedProperties result;
        OrderedProperties props;

        // Used for the download from the web-run codebase and in log text. The local branch below
        // picks its own file name from the config selection instead.
        String propFileName = "secsigner.properties";
        // Depends on runSigning having parsed WebRunCodeBase before this call. A null codebase,
        // whether the parameter was absent or could not be parsed, falls back to the local file.
        if (null == webRunCodeBase) {
            Log.debug(
                  "The locally installed public SecSigner property file ("
                + propFileName
                + ") will be used since no web-run codebase has been specified in the secsignerwr file.");

            String detectedConfigPropFileName;
            // Each of the three config selections maps to its own property file name next to the
            // program archive. Any other value aborts with SecSignerException, which runSigning
            // shows as an initialisation error.
            switch (ConfigSelector.selectConfig()) {
                case CONFIG_B :
                    detectedConfigPropFileName = "secsignerB.properties";
                    break;
                case CONFIG_C :
                    detectedConfigPropFileName = "secsignerC.properties";
                    break;
                case CONFIG_A :
                    detectedConfigPropFileName = "secsigner.properties";
                    break;
                default :
                    throw new SecSignerException("Illegal SecSigner config selection in webrun sign.");
            }
            String programArchive;
            try {
                // Same lookup as getProgramArchivePath, done here again so that the error message
                // names the webrun sign call.
                programArchive =
                    new DebugDumper().getArchiveDirectory("SecSigner.jar").getAbsolutePath();
            } catch (IOException e) {
                Log.exception(e);
                throw new SecSignerException(
                    "SecSigner webrun sign program archive not found: " + e.getMessage());
            }
            // Joined with a forward slash. The folder holding SecSigner.jar must contain the
            // selected property file, otherwise FileInputStream fails and the catch below wraps
            // the error together with the path.
            String localFilePath = programArchive + '/' + detectedConfigPropFileName;
            try {
                Log.debug(
                      "Loading local public SecSigner property file from '"
                    + localFilePath
                    + " for webrun sign call.");
                // try-with-resources closes the stream once OrderedProperties has read it, also
                // when parsing throws.
                try (FileInputStream in = new FileInputStream(localFilePath)) {
                    props = new OrderedProperties(in);
                }
            } catch (Exception e) {
                // Any failure while opening or parsing becomes a SecSignerException that carries
                // the path, which runSigning then shows in a dialog.
                Log.exception(e);
                throw new SecSignerException(
                      "Public local SecSigner property file ("
                    + localFilePath
                    + ") could not be loaded for webrun sign call: "
                    + e);
            }
        } else {
            try {
                Log.debug(
                      "Loading public SecSigner property file from '"
                    + propFileName
                    + "' in webrun sign base URL '"
                    + webRunCodeBase
                    + "'.");
                // The codebase is joined to the file name by plain string concatenation, so it has
                // to end with a slash for the file to be looked up inside that folder. The remote
                // branch always fetches secsigner.properties, whatever ConfigSelector would pick
                // locally.
                UrlContent input =
                    UrlRetriever.retrieve(
                        webRunCodeBase + propFileName,
                        true,
                        null,
                        1,
                        Integer.MAX_VALUE,
                        false);
                // The whole response body is held in memory and parsed from there.
                props = new OrderedProperties(new ByteArrayInputStream(input.getData()));
            } catch (Exception e) {
                Log.exception(e);
                throw new SecSignerException(
                      "Public SecSigner property file ("
                    + propFileName
                    + ") could not be loaded from webrun sign codebase: "
                    + e);
            }
        }
        // put the cmd line parameters into the loaded public property file
        result = props;
        // Every start parameter overwrites a loaded entry with the same key, so the command line
        // wins. For example, Key=a in the file and the start parameter -Key b give b. result and
        // props are the same object.
        for (Object paramName : properties.keySet()) {
            Object value = properties.get(paramName);
            Log.debug(
                  "Cmd line param "
                + paramName
                + '='
                + value
                + " inserted in the loaded public properties file.");
            result.put(paramName, value);
        }
        return result;
    } // of loadPublicProperties

    /**
     * Reads every signing parameter, builds the SecSigner, assembles one SignatureRecord per
     * document and signs them. Failures end in a dialog and the ErrorURL or CancelURL, never in an
     * exception to the caller. Order matters: WebRunCodeBase before loadPublicProperties,
     * SecSigner creation before readCipherCerts, which calls into it, and countDoc must be final
     * before the per-document arrays are sized.
     */
    private final void runSigning() {
        try {
            // detect the web run codebase
            String webRunUrlStr = emptyToNull(getProperty("WebRunCodeBase"));
            if (null != webRunUrlStr) {
                try {
                    // new URL only checks the syntax here; nothing is fetched yet.
                    webRunCodeBase = new URL(webRunUrlStr);
                    Log.debug("WebRunCodeBase=" + webRunCodeBase);
                } catch (Exception e) {
                    String message =
                          "The web run codebase URL "
                        + webRunUrlStr
                        + " could not be parsed: "
                        + e.getMessage();
                    Log.error(message);
                    new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                    // No return follows, so the run continues with a null codebase and the local
                    // property file. ErrorURL has not been read yet at this point, so showError
                    // only logs.
                    showError(-1, message);
                }
            }
            // read document URLs and file subjects
            documentUrls = getParamValues("DocumentURL");
            if (null != documentUrls) {
                for (String url : documentUrls)
                    Log.info("Read parameter DocumentURL '" + url + "'");
            }

            // Var filesubjects must not be used unless documentUrls equals null!
            String[] filesubjects = getParamValues("FileSubject");
            if (null != filesubjects) {
                // File choice dialogs appear only when no DocumentURL was given, one dialog per
                // subject and in list order.
                if (null == documentUrls) {
                    Vector<String> chosenFiles = new Vector<String>();
                    for (int i = 0; i < filesubjects.length; i++) {
                        if (null != filesubjects[i]) {
                            FileSelectionDialog fd =
                                new FileSelectionDialog(
                                    (Frame) null,
                                    filesubjects[i],
                                    0,
                                    0,
                                    null);
                            fd.showDialog();
                            File f = fd.getSelectedFile();
                            if (null != f) {
                                String filesubject = "file" + ":///" + f.getAbsolutePath();
                                chosenFiles.add(filesubject);
                            }
                        }
                    }
                    // Remember the file subjects
                    if (chosenFiles.size() > 0) {
                        documentUrls = chosenFiles.toArray(new String[0]);
                    }
                }
                else {
                    Log.debug("Ignoring given file subjects as data itself has been submitted.");
                }
            }

            // documents holds one byte array per document to sign, and documentFileNames holds the
            // names reported when the documents are fetched. Both stay null until a source below
            // fills them.
            byte documents[][] = null;
            String documentFileNames[] = null;
            // Inline documents take precedence: DocumentBase64 is only consulted when no Document
            // parameter was given.
            String[] docParams = getParamValues("Document");
            if (null != docParams) {
                int countParams = docParams.length;// must always be > 0
                documents = new byte[countParams][];
                for (int i = 0; i < countParams; i++) {
                    try {
                        // Each value is first run through StringUtil.decode and the resulting text
                        // is stored as UTF-8 bytes. If decoding throws, that slot stays null and
                        // only a log entry remains.
                        String decodedDocument = StringUtil.decode(docParams[i]);
                        documents[i] = decodedDocument.getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }
            } else { // load params 'DocumentBase64'from properties
                String base64Docs[] = getParamValues("DocumentBase64");
                if (null != base64Docs) {
                    int countParams = base64Docs.length; // must always be > 0
                    boolean isSet[] = new boolean[countParams];
                    int numberOfSetDocs = 0;
                    // Counts the non-empty entries so that the result array has no gaps; documents
                    // then holds only those entries, in their original order.
                    for (int i = 0; i < countParams; i++) {
                        isSet[i] = base64Docs[i].length() > 0;
                        numberOfSetDocs += isSet[i] ? 1 : 0;
                    }
                    documents = new byte[numberOfSetDocs][];
                    int docCount = 0;
                    for (int i = 0; i < countParams; i++) {
                        if (isSet[i]) {
                            documents[docCount++] = ByteCodec.decodeBase64(base64Docs[i]);
                        }
                    }
                }
            }
            // countDoc is the number of documents to sign. It is revised below by document
            // streams, fileopen URLs and the URL fetch, and after that it sizes every per-document
            // array.
            int countDoc = 0;
            if (null != documents) {
                countDoc = documents.length;
                for (int i = 0; i < countDoc; i++) {
                    // Documents longer than 1000 bytes are logged only by their size, shorter ones
                    // in full as hex. For example a 1500-byte document is logged as [1500 byte].
                    Log.debug(
                          "Document="
                        + (null == documents[i]
                            ? null
                            : documents[i].length > 1000
                                ? "[" + documents[i].length + " byte]"
                                : HexUtil.toHex(documents[i])));
                }
            }

            // Streams are used only when neither inline documents nor document URLs exist. Then
            // documents gets countDoc empty slots, and the content comes from the streams opened
            // further down.
            documentStreamUrls = getParamValues("DocumentStreamURL");
            if (null != documentStreamUrls) {
                if (null == documents && null == documentUrls) {
                    countDoc = documentStreamUrls.length;
                    documents = new byte[countDoc][];
                } else {
                    Log.warn("Both document(s) and document stream(s) given - ignore document stream(s)");
                    // Cleared so that both the stream-opening step and finishSigning see no stream
                    // URLs.
                    documentStreamUrls = null;
                }
            }

            // read old signatures
            String[] oldSigUrls = getParamValues("OldSignatureURL");
            // Both old-signature sources are read, but when both are given the URL list wins
            // below.
            String[] oldSigBase64s = getParamValues("Base64OldSignature");

            String encryptDataOnlyStr = emptyToNull(getProperty("EncryptDataOnly"));
            // Only the value on, in any letter case, turns encryption-only mode on; any other
            // value leaves it off.
            encryptDataOnly =
                null == encryptDataOnlyStr
                    ? false
                    : encryptDataOnlyStr.equalsIgnoreCase("on"); // NO null pointer here!
            if (null != encryptDataOnlyStr)
                Log.debug("EncryptDataOnly=" + encryptDataOnlyStr);

            // post url
            if (null == postUrl) {
                // Without a PostURL, finishSigning saves the results to local files instead of
                // posting them.
                postUrl = emptyToNull(getProperty("PostURL"));
            }
            Log.debug("PostURL=" + postUrl);

            // FinishUrl
            finishUrl = emptyToNull(getProperty("FinishURL"));
            Log.debug("FinishURL=" + finishUrl);

            // post signed data
            String postSignedDataOnStr = emptyToNull(getProperty("PostSignedData"));
            // The post flags share one rule. An absent or empty value keeps the field's default,
            // on in any letter case means true, and any other value means false. For example
            // PostSignedData off clears the default true.
            if (null != postSignedDataOnStr) {
                postSignedData = postSignedDataOnStr.equalsIgnoreCase("on");
            }
            Log.debug("PostSignedData=" + postSignedData);

            // post file name
            String postFileNameOnStr = emptyToNull(getProperty("PostFileName"));
            if (null != postFileNameOnStr) {
                postFileName = postFileNameOnStr.equalsIgnoreCase("on");
            }
            Log.debug("PostFileName=" + postFileName);

            // post signature-certificate serialnumber
            String postSigCertSerialNumberStr =
                emptyToNull(getProperty("PostSignCertSerialNumber"));
            if (null != postSigCertSerialNumberStr) {
                postSignCertSerialNumber = postSigCertSerialNumberStr.equalsIgnoreCase("on");
            }
            Log.debug("PostSignCertSerialNumber=" + postSignCertSerialNumber);

            // post name of signer and signing time
            String postSignerAndSigningTimeStr =
                emptyToNull(getProperty("PostSignerAndSigningTime"));
            if (null != postSignerAndSigningTimeStr) {
                postSignerAndSigningTime = postSignerAndSigningTimeStr.equalsIgnoreCase("on");
            }
            Log.debug("PostSignerAndSigningTime=" + postSignerAndSigningTime);

            // post certificates
            String postCertStr = emptyToNull(getProperty("PostCertificates"));
            if (null != postCertStr) {
                postCertificates = postCertStr.equalsIgnoreCase("on");
            }
            Log.debug("PostCertificates=" + postCertificates);

            cancelUrl = emptyToNull(getProperty("CancelURL"));
            Log.debug("CancelURL=" + cancelUrl);
            // From here on, showError also fetches this URL; errors reported earlier in this
            // method reach only the log.
            errorUrl = emptyToNull(getProperty("ErrorURL"));
            Log.debug("ErrorURL=" + errorUrl);

            // additional post params to sent extra data to the post-URL
            String postParamsStr = emptyToNull(getProperty("PostParams"));

            // PostParams is a comma-separated list of parameter names, not values; each name is
            // trimmed and its value is looked up under that name. For example PostParams "a, b"
            // with a=1 and no b posts a as 1 and b as an empty string.
            if (null != postParamsStr) {
                String postParamName =
                    "";
                for (StringTokenizer st = new StringTokenizer(postParamsStr, ",");
                    st.hasMoreTokens();
                    ) {
                    postParamName = st.nextToken();
                    // the value is given by the parameter of that name
                    String postParamValue = emptyToNull(getProperty(postParamName.trim()));
                    if (null == postParamValue) {
                        postParamValue = "";
                    }
                    // These entries share the hashtable that finishSigning fills with Signature,
                    // SignedData and the other result keys, so a post parameter with one of those
                    // names is overwritten there.
                    postParams.put(postParamName.trim(), postParamValue);
                    Log.debug("PostParams: " + postParamName.trim() + '=' + postParamValue);
                }
            }
            //charSet
            charSet = emptyToNull(getProperty("CharSet"));
            Log.debug("CharSet=" + charSet);

            // formatType stays null unless DocumentType parses to one of the listed
            // SecSignerConstants values. An unknown number is accepted without a message and also
            // leaves it null.
            Integer formatType = null;
            String formatTypeStr = emptyToNull(getProperty("DocumentType"));
            if (null != formatTypeStr) {
                Log.debug("DocumentType=" + formatTypeStr);
                try {
                    int ft = Integer.parseInt(formatTypeStr);
                    // Compared through intValue, so the shared constant objects themselves are
                    // stored in the records rather than newly boxed numbers.
                    if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_BINARY;
                    else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_HTML;
                    else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_IMAGE;
                    else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_PDF;
                    else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
                    else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_RTF;
                    else if (SecSignerConstants.SIGNDATATYPE_XML.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_XML;
                    else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_ZIP;
                    else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue() == ft)
                        formatType = SecSignerConstants.SIGNDATATYPE_ZKS;

                } catch (NumberFormatException e) {
                    // A non-numeric DocumentType is logged and then treated like an absent one.
                    Log.error("Cannot parse data format type param: " + e.toString());
                }
            }

            String signatureFormatTypeStr = emptyToNull(getProperty("SignatureFormatType"));
            // Defaults to 0. The value is passed unchanged to every record, and finishSigning
            // later uses it to choose between the .pkcs7 suffix and the -signed file name form.
            int signatureFormatType = 0;
            if (null != signatureFormatTypeStr) {
                try {
                    signatureFormatType = Integer.parseInt(signatureFormatTypeStr);
                } catch (NumberFormatException e) {
                    Log.error("Cannot parse signature format type param: " + e.toString());
                }
            }
            Log.debug("SignatureFormatType=" + signatureFormatType);

            // reading hashAlgorithm
            hashAlgorithm = emptyToNull(getProperty("HashAlg"));
            if (null == hashAlgorithm) {
                // Without HashAlg the literal autoselect is handed to every record.
                hashAlgorithm = "autoselect";
            }
            Log.debug("HashAlg=" + hashAlgorithm);

            // reading padding scheme
            String padStr = emptyToNull(getProperty("PaddingRsaPss"));
            // PSS stays the default unless PaddingRsaPss is given with a value other than on.
            if (null != padStr) {
              pssPadding = padStr.equalsIgnoreCase("on");
            }
            Log.debug("PaddingRsaPss=" + pssPadding);
              
            // XmlDSig
            xmlDSigNodePaths = getParamValues("XmlDSigNodePath");
            // The Base64 variant is used only when no plain XmlDSigNodePath was given. If both
            // exist, the plain list is kept and the Base64 one is dropped with an error log.
            String[] xmlDSigNodePaths64 = getParamValues("XmlDSigNodePathBase64");
            if (null != xmlDSigNodePaths64) {
                if (null != xmlDSigNodePaths) {
                    Log.error(
                        "Error: Both XmlDSigNodePath and XmlDSigNodePathBase64 parameters given. Will use XmlDSigNodePath.");
                } else {
                    // Decoded entry by entry as UTF-8 into an array of the same length, so index i
                    // still belongs to document i.
                    xmlDSigNodePaths = new String[xmlDSigNodePaths64.length];
                    for (int i = 0; i < xmlDSigNodePaths64.length; i++) {
                        if (xmlDSigNodePaths64[i].length() > 0) {
                            xmlDSigNodePaths[i] =
                                new String(
                                    ByteCodec.decodeBase64(xmlDSigNodePaths64[i]),
                                    StandardCharsets.UTF_8);
                        }
                    }
                }
            }
            // Checked against countDoc further down, once that count is final.
            xmlDSigSignatureIds = getParamValues("XmlDSigSignatureId");

            try {
                Window appFrame = null;
                // Must come after WebRunCodeBase is parsed, because the codebase decides whether
                // the file is downloaded or read locally. The merged properties are copied once
                // more before being wrapped for SecSigner.
                OrderedProperties publicConfigProps = loadPublicProperties();
                // The application frame is null, so the signer has no parent window.
                secSigner =
                    new SecSigner(
                        appFrame,
                        new PublicConfigProperties(
                            new OrderedProperties(publicConfigProps)),
                        getProgramArchivePath());
            } catch (Exception e) {
                Log.exception(e);
                String message =
                    "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: "
                        + e;
                new MessageDialog((Frame) null, "Initialisierungsfehler", message).setVisible(true);
                showError(-1, message);
                // Without a SecSigner nothing else can run, so the method ends here after the
                // dialog and the ErrorURL.
                return;
            }

            // modal
            boolean modal = false;
            // Modal is only passed to sign; Init runs and encryption-only runs do not use it.
            String modalStr = emptyToNull(getProperty("Modal"));
            Log.debug("Modal=" + modalStr);
            if (null != modalStr) {
                modal = modalStr.equalsIgnoreCase("on");
            }

            // init?
            String initStr = emptyToNull(getProperty("Init"));
            Log.debug("Init=" + initStr);
            // Init mode signs nothing. It initialises the sign units without resetting data, then
            // calls finishSigning with no records, which with a PostURL posts only the
            // certificates, the PostParams and, if asked for, the serial number; without a PostURL
            // it just fetches the FinishURL.
            if (null != initStr && initStr.equalsIgnoreCase("on")) {
                boolean resetData = false;
                try {
                    secSigner.initSignUnits(resetData);
                    // Forced on so that the certificates are posted in Init mode whatever
                    // PostCertificates says.
                    postCertificates = true;
                    finishSigning(null);
                } catch (Exception e) {
                    Log.error("initSignUnits failed: " + e.getMessage());
                    Log.exception(e);
                    if (null != cancelUrl) {
                        Log.debug("show CancelURL: " + cancelUrl);
                        // Any exception, including one from fetching the FinishURL inside
                        // finishSigning, ends up here and leads to the CancelURL.
                        retrieveUrlQuietly(cancelUrl);
                    }
                }
                return;

            }
            String acceptCharset = null;
            byte[][] cipherCerts = null;
            try {
                // Must run after the SecSigner exists, because readCipherCerts switches random
                // collection on it when certificates are given. A null result means no cipher
                // certificate was given.
                cipherCerts = readCipherCerts();
            } catch (Exception e) {
                Log.exception(e);
                String message = e.getMessage();
                new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                showError(-1, message);
                return;
            }

            // This inner try covers everything from document loading to signing. Its catch reports
            // a start error and returns, so the outer catch only sees failures from the parameter
            // reading above.
            try {
            boolean isFileOpen = false;
            // With document URLs, their count is checked against any inline documents and fileopen
            // markers are handled; without URLs, empty document slots are prepared further down.
            if (null != documentUrls) {

                // Calculate the number of documents to be sent
                int countUrl = documentUrls.length;
                // A mismatch is an error only when both counts are non-zero. For example 2 URLs
                // with 3 inline documents stop the run here, while 2 URLs with no inline documents
                // go on to be fetched.
                if (countUrl > 0 && countDoc > 0 && countUrl != countDoc) {
                    String message =
                        "Es sind "
                            + countUrl
                            + " URLs für "
                            + countDoc
                            + " Dokumente übergeben worden werden.";
                    Log.error(message);
                    new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                    showError(-1, message);
                    return;
                }

                // Test if there is one url to load a file from local fileSystem. It must be single signing only!
                for (int i = 0; i < countUrl; i++) {
                    // A URL starting with fileopen or streamfileopen switches to a single empty
                    // document slot, replacing any inline documents. With more than one URL the
                    // error is reported, but no return follows, so the run continues with countDoc
                    // 1.
                    if (documentUrls[i].startsWith("fileopen")
                        || documentUrls[i].startsWith("streamfileopen")) {
                        isFileOpen = true;
                        countDoc = 1;
                        documents = new byte[countDoc][];
                        if (countUrl > 1) {
                            String message =
                                "'Fileopen' kann nur für die Einzelsignatur verwendet werden.";
                            Log.error(message);
                            new MessageDialog((Frame) null, "Datenfehler", message)
                                .setVisible(true);
                            showError(-1, message);
                        }
                    }
                }

                // URLs are fetched only when there are no inline documents and no fileopen marker;
                // otherwise the URLs merely label the inline documents in the records.
                if (!isFileOpen && countDoc == 0) {
                    // No fileopen counts
                    countDoc = countUrl;
                    documents = new byte[countDoc][];
                    documentFileNames = new String[countDoc];

                    for (int i = 0; i < countDoc; i++) {
                        try {
                            // Fetched relative to the web-run codebase. If any single URL fails,
                            // the whole run stops after a dialog and the ErrorURL.
                            UrlContent docContent =
                                readUrl(documentUrls[i]);
                            Log.info(
                                  "Read "
                                + docContent.getLength()
                                + "bytes from url '"
                                + documentUrls[i]
                                + "'.");
                            documents[i] = docContent.getData();
                            documentFileNames[i] = docContent.getFileName();
                            // Overwritten on each pass, so the charset of the last fetched
                            // document is the one handed to every record.
                            acceptCharset = docContent.getCharset();
                        } catch (Exception e) {
                            Log.exception(e);
                            String message =
                                  "Von der URL "
                                + documentUrls[i]
                                + " konnten keine Daten gelesen werden: "
                                + e;
                            new MessageDialog((Frame) null, "Datenfehler", message)
                                .setVisible(true);
                            showError(-1, message);
                            return;
                        }
                    }
                }
            } else {
                // With no URL and no documents, countDoc becomes the number of
                // welroren.secsigner.loaddocumentdescription entries, at least 1, and the slots
                // stay empty with isFileOpen set. For example three description entries give three
                // empty slots; none give one.
                if (countDoc == 0) {
                    String[] loadDocDescArr = getParamValues("welroren.secsigner.loaddocumentdescription");
                    isFileOpen = true;
                    countDoc = (null == loadDocDescArr) ? 1 : Math.max(1, loadDocDescArr.length);
                    documents = new byte[countDoc][];
                }
            }

            //now load old signature
            byte[][] signatures = new byte[countDoc][];
            // Old signatures are matched to documents by position and must be exactly one per
            // document. URL entries are read relative to the codebase.
            if (null != oldSigUrls) {
                if (oldSigUrls.length != countDoc) {
                    String message =
                        "Es sind "
                            + oldSigUrls.length
                            + " Signaturen für "
                            + countDoc
                            + " Dokumente übergeben worden.";
                    Log.error(message);
                    new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                    showError(-1, message);
                    return;
                }

                for (int i = 0; i < countDoc; i++) {
                    try {
                        signatures[i] = readUrl(oldSigUrls[i]).getData();
                    } catch (Exception e) {
                        Log.exception(e);
                        String message = "Von der URL " + oldSigUrls[i] + " konnte nicht gelesen werden: " + e;
                        new MessageDialog((Frame) null, "Datenfehler", message)
                            .setVisible(true);
                        // This path returns after the dialog without calling showError, so no
                        // ErrorURL is fetched when an old signature cannot be read.
                        return;
                    }
                }
            } else if (null != oldSigBase64s) {
                if (oldSigBase64s.length != countDoc) {
                    String message =
                        "Es sind "
                            + oldSigBase64s.length
                            + " Signaturen für "
                            + countDoc
                            + " Dokumente übergeben worden.";
                    Log.error(message);
                    new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                    showError(-1, message);
                    return;
                }
                for (int i = 0; i < countDoc; i++) {
                    // An empty Base64 entry leaves that document without an old signature.
                    if (oldSigBase64s[i].length() > 0) {
                        signatures[i] = ByteCodec.decodeBase64(oldSigBase64s[i]);
                    }
                }
            }
            // Filled with nulls so that documentUrls[i] can be read for every document when the
            // records are built.
            if (null == documentUrls) {
                documentUrls = new String[countDoc];
            }

            // open the document streams
            InputStream[] docStreams = new InputStream[countDoc];
            // Only non-null when there were no inline documents and no URLs, in which case
            // countDoc equals the number of stream URLs, so every index has one. Each stream is
            // opened here with no base URL and handed to its record unread.
            if (null != documentStreamUrls) { // insert document-streams
                for (int i = 0; i < countDoc; i++) {
                    docStreams[i] = new DebugDumper().openStream((URL) null, documentStreamUrls[i]);
                }
            }

            // Document specific parameters to PDF signatures to be displayed
            // an array containing one PDFAnnotationDataItem for each sourceDocument

            PDFAnnotationDataItem pdfAnnotation[] = new PDFAnnotationDataItem[countDoc];
            // Each PDF stamp setting below follows one pattern. readParamList in single mode
            // returns the per-document values X.0, X.1 and so on, skipping the plain name, and the
            // plain X is read separately as the default for all documents. A document uses its own
            // entry when the list reaches its index, else the default. The list must start at .0:
            // an X.1 without X.0 is ignored.
            String pdfDisplayAnnotation[] = readParamList(PDF_DISPLAY_ANNOTATION, true);
            // The plain key is read directly, not through emptyToNull; an empty value simply does
            // not match on.
            String pdfDisplayAnnotation0 = getProperty(PDF_DISPLAY_ANNOTATION);
            Log.debug(PDF_DISPLAY_ANNOTATION + '=' + pdfDisplayAnnotation0);
            boolean tmpPdfDisplayAnnotation =
                (null == pdfDisplayAnnotation0)
                    ? false
                    : (pdfDisplayAnnotation0.equalsIgnoreCase("on"));
            // Example with three documents: displayAnnotation on and displayAnnotation.0 off give
            // off for document 0 and on for documents 1 and 2. A PDFAnnotationDataItem is created
            // only once some setting applies to that document.
            if (null != pdfDisplayAnnotation || tmpPdfDisplayAnnotation) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfDisplayAnnotation
                        && i < pdfDisplayAnnotation.length
                        && null != pdfDisplayAnnotation[i]) {
                        pdfAnnotation[i].setPdfDisplayAnnotation(
                            pdfDisplayAnnotation[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfDisplayAnnotation(tmpPdfDisplayAnnotation);
                    }
                }
            }

            // The icon is Base64 image data. The default is decoded once up front, and the same
            // decoded array is handed to every document that has no entry of its own.
            String pdfSigSignerIconBase64[] = readParamList(PDF_SIG_SIGNER_ICON_BASE64, true);
            String pdfSigSignerIconBase640 = getProperty(PDF_SIG_SIGNER_ICON_BASE64);
            Log.debug(PDF_SIG_SIGNER_ICON_BASE64 + '=' + pdfSigSignerIconBase640);
            byte[] tmpPdfSigSignerIconBase64 = null;
            boolean signerIconSet = null != pdfSigSignerIconBase640 && pdfSigSignerIconBase640.length() > 0;
            if(signerIconSet)
                tmpPdfSigSignerIconBase64 = ByteCodec.decodeBase64(emptyToNull(pdfSigSignerIconBase640));
            if (null !=pdfSigSignerIconBase64 || signerIconSet) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigSignerIconBase64 && i < pdfSigSignerIconBase64.length && null != pdfSigSignerIconBase64[i])
                        pdfAnnotation[i].setPdfSignatureSignerIcon(
                            ByteCodec.decodeBase64(pdfSigSignerIconBase64[i]));
                    else 
                        pdfAnnotation[i].setPdfSignatureSignerIcon(tmpPdfSigSignerIconBase64);
                }
            }

            // Same on/off rule as the other flags; an absent default means false.
            String pdfShowSignerIcon[] = readParamList(PDF_SHOW_SIGNER_ICON, true);
            String pdfShowSignerIcon0 = getProperty(PDF_SHOW_SIGNER_ICON);
            Log.debug(PDF_SHOW_SIGNER_ICON + '=' + pdfShowSignerIcon0);
            boolean tmpPdfShowSignerIcon =
                (null == pdfShowSignerIcon0)
                    ? false
                    : (pdfShowSignerIcon0.equalsIgnoreCase("on"));
            if (null != pdfShowSignerIcon || tmpPdfShowSignerIcon) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfShowSignerIcon
                        && i < pdfShowSignerIcon.length
                        && null != pdfShowSignerIcon[i]) {
                        pdfAnnotation[i].setPdfShowSignerIcon(
                            pdfShowSignerIcon[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfShowSignerIcon(tmpPdfShowSignerIcon);
                    }
                }
            }

            // Only matters together with the signer icon; follows the same on/off pattern with
            // false as the default.
            String pdfShowSignerIconAsHighAsAnnotation[] = readParamList(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION, true);
            String pdfShowSignerIconAsHighAsAnnotation0 = getProperty(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION);
            Log.debug(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION + '=' + pdfShowSignerIconAsHighAsAnnotation0);
            boolean tmpPdfShowSignerIconAsHighAsAnnotation =
                (null == pdfShowSignerIconAsHighAsAnnotation0)
                    ? false
                    : (pdfShowSignerIconAsHighAsAnnotation0.equalsIgnoreCase("on"));
            if (null != pdfShowSignerIconAsHighAsAnnotation || tmpPdfShowSignerIconAsHighAsAnnotation) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfShowSignerIconAsHighAsAnnotation
                        && i < pdfShowSignerIconAsHighAsAnnotation.length
                        && null != pdfShowSignerIconAsHighAsAnnotation[i]) {
                        pdfAnnotation[i].setPdfShowSignerIconAsHighAsAnnotation(
                            pdfShowSignerIconAsHighAsAnnotation[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfShowSignerIconAsHighAsAnnotation(tmpPdfShowSignerIconAsHighAsAnnotation);
                    }
                }
            }

            // The background image has two sources, Base64 data and a URL whose content is
            // fetched. Per document, its own Base64 entry beats its own URL entry; without either,
            // the Base64 default beats the URL default.
            String pdfSigImageBase64[] = readParamList(PDF_SIG_IMAGE_BASE64, true);
            String pdfSigImageBase640 = getProperty(PDF_SIG_IMAGE_BASE64);
            // Only whether the Base64 default is present is logged, not its content.
            boolean pdfSigImageBase64Set = null != pdfSigImageBase640 && pdfSigImageBase640.length() > 0;
            Log.debug(PDF_SIG_IMAGE_BASE64 + '=' + pdfSigImageBase64Set);
            
            String pdfSigImageUrl[] = readParamList(PDF_SIG_IMAGE_URL, true);
            String pdfSigImageUrl0 = getProperty(PDF_SIG_IMAGE_URL);
            Log.debug(PDF_SIG_IMAGE_URL + '=' + pdfSigImageUrl0);
            boolean pdfSigImageUrlSet =
                (null != pdfSigImageUrl0) && pdfSigImageUrl0.length() > 0;
        
            // The URL default is fetched once here whenever it is set, even if every document
            // later uses an image of its own.
            if (null != pdfSigImageBase64 || null != pdfSigImageUrl || pdfSigImageBase64Set || pdfSigImageUrlSet) {
                byte[] tmpPdfSigImageBase64 = null;
                if (pdfSigImageBase64Set) {
                    tmpPdfSigImageBase64 = ByteCodec.decodeBase64(emptyToNull(pdfSigImageBase640));
                }
                byte[] tmpPdfSigImageUrl = null;
                if (pdfSigImageUrlSet) {
                    // readUrl resolves against the web-run codebase. An IOException here reaches
                    // the inner try's catch and ends the run with a start error.
                    tmpPdfSigImageUrl = readUrl(emptyToNull(pdfSigImageUrl0)).getData();
                }
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    boolean docImageBase64Set = false;
                    if (null != pdfSigImageBase64 && i < pdfSigImageBase64.length && null != pdfSigImageBase64[i]) {
                        // a single base64 encoded image for the signature
                        pdfAnnotation[i].setPdfSigBackgroundImage(
                            ByteCodec.decodeBase64(pdfSigImageBase64[i]));
                        docImageBase64Set = true;
                    } else if (null != pdfSigImageUrl
                        && i < pdfSigImageUrl.length
                        && null != pdfSigImageUrl[i]) {
                        // a single image for the signature at this URL
                        if (docImageBase64Set)
                            Log.warn(
                                "Both URL and Base64 encoded signature image given for document "
                                    + i
                                    + ". Skipping URL.");
                        else
                            pdfAnnotation[i].setPdfSigBackgroundImage(
                                readUrl(pdfSigImageUrl[i]).getData());
                    } else {
                        // default
                        if (pdfSigImageBase64Set && pdfSigImageUrlSet)
                            Log.warn(
                                "Both URL and Base64 encoded signature image given for all documents. Skipping URL for document "
                                    + i
                                    + ".");
                        // Example: a Base64 default and a URL default, with no per-document
                        // entries, give every document the decoded Base64 image and log one
                        // warning per document.
                        pdfAnnotation[i].setPdfSigBackgroundImage(
                            null == tmpPdfSigImageBase64 ? tmpPdfSigImageUrl : tmpPdfSigImageBase64);
                    }
                }
            }

            String pdfTransparentBackground[] =
                readParamList(PDF_TRANSPARENT_BACKGROUND, true);
            String pdfTransparentBackground0 = getProperty(PDF_TRANSPARENT_BACKGROUND);
            Log.debug(PDF_TRANSPARENT_BACKGROUND + '=' + pdfTransparentBackground0);
            boolean tmpPdfTransparentBackground =
                (null == pdfTransparentBackground0)
                    ? false
                    : (pdfTransparentBackground0.equalsIgnoreCase("on"));
            // Same on/off pattern; without any transparency key no item is created for this
            // setting.
            if (null != pdfTransparentBackground || tmpPdfTransparentBackground) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfTransparentBackground
                        && i < pdfTransparentBackground.length
                        && null != pdfTransparentBackground[i]) {
                        pdfAnnotation[i].setPdfTransparentBackground(
                            pdfTransparentBackground[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfTransparentBackground(tmpPdfTransparentBackground);
                    }
                }
            }

            // Numeric settings use Integer.parseInt without a catch of their own, so a non-numeric
            // value such as 12pt throws NumberFormatException and ends the run through the inner
            // try's catch. An empty default counts as absent.
            String pdfFontSize[] =
                readParamList(PDF_FONT_SIZE, true);
            String pdfFontSize0 = getProperty(PDF_FONT_SIZE);
            int pdfFontSize1 = -1;
            String tmpPdfFontSize0 = (null == pdfFontSize0) ? null : (emptyToNull(pdfFontSize0));
            Log.debug(PDF_FONT_SIZE + '=' + tmpPdfFontSize0);
            if (null != pdfFontSize || null != tmpPdfFontSize0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfFontSize
                        && i < pdfFontSize.length
                        && null != pdfFontSize[i]) {
                        pdfFontSize1 = Integer.parseInt(pdfFontSize[i]);
                        pdfAnnotation[i].setPdfSigFontSize(pdfFontSize1);
                    } else if (null != tmpPdfFontSize0) {
                        pdfFontSize1 = Integer.parseInt(tmpPdfFontSize0);
                        pdfAnnotation[i].setPdfSigFontSize(pdfFontSize1);
                    }
                }
            }

            // Same on/off pattern for showing the contact info.
            String pdfShowContactInfo[] = readParamList(PDF_SIG_SHOW_CONTACT_INFO, true);
            String pdfShowContactInfo0 = getProperty(PDF_SIG_SHOW_CONTACT_INFO);
            Log.debug(PDF_SIG_SHOW_CONTACT_INFO + '=' + pdfShowContactInfo0);
            boolean tmpPdfShowContactInfo =
                (null == pdfShowContactInfo0)
                    ? false
                    : pdfShowContactInfo0.equalsIgnoreCase("on");
            if (null != pdfShowContactInfo || tmpPdfShowContactInfo) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }

                    if (null != pdfShowContactInfo
                        && i < pdfShowContactInfo.length
                        && null != pdfShowContactInfo[i]) {
                        pdfAnnotation[i].setPdfSigShowContactInfo(
                            pdfShowContactInfo[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigShowContactInfo(tmpPdfShowContactInfo);
                    }
                }
            }

            // Settings whose keys end in Base64 are decoded from Base64 and read as UTF-8 text
            // before being stored.
            String pdfContactInfo[] =
                readParamList(PDF_SIG_CONTACT_INFO, true);
            String pdfContactInfo0 = getProperty(PDF_SIG_CONTACT_INFO);
            Log.debug(PDF_SIG_CONTACT_INFO + '=' + pdfContactInfo0);
            String tmpPdfContactInfo0 =
                (null == pdfContactInfo0) ? null : (emptyToNull(pdfContactInfo0));
            if (null != pdfContactInfo || null != tmpPdfContactInfo0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfContactInfo
                        && i < pdfContactInfo.length
                        && null != pdfContactInfo[i]) {
                        pdfAnnotation[i].setPdfSigContactInfo(
                            new String(
                                ByteCodec.decodeBase64(pdfContactInfo[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigContactInfo(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfContactInfo0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // The contact info type is a plain integer, parsed like the font size.
            String pdfContactInfoType[] =
                readParamList(PDF_CONTACTINFO_TYPE, true);
            String pdfContactInfoType0 = getProperty(PDF_CONTACTINFO_TYPE);
            int pdfContactInfoType1 = -1;
            String tmpPdfContactInfoType0 =
                (null == pdfContactInfoType0) ? null : (emptyToNull(pdfContactInfoType0));
            Log.debug(PDF_CONTACTINFO_TYPE + '=' + tmpPdfContactInfoType0);
            if (null != pdfContactInfoType || null != tmpPdfContactInfoType0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfContactInfoType
                        && i < pdfContactInfoType.length
                        && null != pdfContactInfoType[i]) {
                        pdfContactInfoType1 = Integer.parseInt(pdfContactInfoType[i]);
                        pdfAnnotation[i].setPdfSigAnnotContactInfoTypeId(pdfContactInfoType1);
                    } else if (null != tmpPdfContactInfoType0) {
                        pdfContactInfoType1 = Integer.parseInt(tmpPdfContactInfoType0);
                        pdfAnnotation[i].setPdfSigAnnotContactInfoTypeId(pdfContactInfoType1);
                    }
                }
            }

            // Location text follows the Base64 text rule.
            String pdfSigLocation[] =
                readParamList(PDF_LOCATION, true);
            String pdfSigLocation0 = getProperty(PDF_LOCATION);
            String tmpPdfSigLocation0 =
                (null == pdfSigLocation0) ? null : (emptyToNull(pdfSigLocation0));
            Log.debug(PDF_LOCATION + '=' + tmpPdfSigLocation0);
            if (null != pdfSigLocation || null != tmpPdfSigLocation0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigLocation
                        && i < pdfSigLocation.length
                        && null != pdfSigLocation[i]) {
                        pdfAnnotation[i].setPdfSigLocation(
                            new String(
                                ByteCodec.decodeBase64(pdfSigLocation[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigLocation(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigLocation0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Integer.valueOf fails on non-numbers just as parseInt does.
            String pdfSigPosition[] =
                readParamList(PDF_POSITION, true);
            String pdfSigPosition0 = getProperty(PDF_POSITION);
            String tmpPdfSigPosition0 =
                (null == pdfSigPosition0) ? null : (emptyToNull(pdfSigPosition0));
            Log.debug(PDF_POSITION + '=' + tmpPdfSigPosition0);
            if (null != pdfSigPosition || null != tmpPdfSigPosition0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigPosition
                        && i < pdfSigPosition.length 
                        && null != pdfSigPosition[i]) {
                        pdfAnnotation[i].setPdfSigPosition(Integer.valueOf(pdfSigPosition[i]));
                    } else if (null != tmpPdfSigPosition0)
                        pdfAnnotation[i].setPdfSigPosition(Integer.valueOf(tmpPdfSigPosition0));
                }
            }

            // Width and height are handled separately, so either may be given alone.
            String pdfSigWidth[] = readParamList(PDF_ANNOT_WIDTH, true);
            String pdfSigWidth0 = getProperty(PDF_ANNOT_WIDTH);
            int pdfSigWidth1 = -1;
            String tmpPdfSigWidth0 = (null == pdfSigWidth0) ? null : (emptyToNull(pdfSigWidth0));
            Log.debug(PDF_ANNOT_WIDTH + '=' + tmpPdfSigWidth0);
            if (null != pdfSigWidth || null != tmpPdfSigWidth0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigWidth
                        && i < pdfSigWidth.length
                        && null != pdfSigWidth[i]) {
                        pdfSigWidth1 = Integer.parseInt(pdfSigWidth[i]);
                        pdfAnnotation[i].setPdfSigWidth(pdfSigWidth1);
                    } else if (null != tmpPdfSigWidth0) {
                        pdfSigWidth1 = Integer.parseInt(tmpPdfSigWidth0);
                        pdfAnnotation[i].setPdfSigWidth(pdfSigWidth1);
                    }
                }
            }

            String pdfSigHeight[] = readParamList(PDF_ANNOT_HEIGHT, true);
            String pdfSigHeight0 = getProperty(PDF_ANNOT_HEIGHT);
            int pdfSigHeight1 = -1;
            String tmpPdfSigHeight0 = (null == pdfSigHeight0) ? null : (emptyToNull(pdfSigHeight0));
            Log.debug(PDF_ANNOT_HEIGHT + '=' + tmpPdfSigHeight0);
            if (null != pdfSigHeight || null != tmpPdfSigHeight0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigHeight
                        && i < pdfSigHeight.length
                        && null != pdfSigHeight[i]) {
                        pdfSigHeight1 = Integer.parseInt(pdfSigHeight[i]);
                        pdfAnnotation[i].setPdfSigHeight(pdfSigHeight1);
                    } else if (null != tmpPdfSigHeight0) {
                        pdfSigHeight1 = Integer.parseInt(tmpPdfSigHeight0);
                        pdfAnnotation[i].setPdfSigHeight(pdfSigHeight1);
                    }
                }
            }

            // Reason text follows the Base64 text rule.
            String pdfSigReason[] =
                readParamList(PDF_REASON, true);
            String pdfSigReason0 = getProperty(PDF_REASON);
            String tmpPdfSigReason0 =
                (null == pdfSigReason0) ? null : (emptyToNull(pdfSigReason0));
            Log.debug(PDF_REASON + '=' + tmpPdfSigReason0);
            if (null != pdfSigReason || null != tmpPdfSigReason0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigReason
                        && i < pdfSigReason.length
                        && null != pdfSigReason[i]) {
                        pdfAnnotation[i].setPdfSigReason(
                            new String(
                                ByteCodec.decodeBase64(pdfSigReason[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigReason(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigReason0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            String pdfSigAnnotShowdate[] = readParamList(PDF_SHOWDATE, true);
            String pdfSigAnnotShowdate0 = getProperty(PDF_SHOWDATE);
            boolean tmpPdfSigAnnotShowdate0 =
                (null == pdfSigAnnotShowdate0)
                    ? false
                    : (pdfSigAnnotShowdate0.equalsIgnoreCase("on"));
            Log.debug(PDF_SHOWDATE + '=' + tmpPdfSigAnnotShowdate0);
            // Unlike the other on/off settings, this block runs whenever the plain key exists at
            // all, so showdate off still creates an item for every document, with the date display
            // set to false.
            if (null != pdfSigAnnotShowdate || null != pdfSigAnnotShowdate0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }

                    if (null != pdfSigAnnotShowdate
                        && i < pdfSigAnnotShowdate.length
                        && null != pdfSigAnnotShowdate[i]) {
                        pdfAnnotation[i].setPdfSigShowDate(
                            pdfSigAnnotShowdate[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigShowDate(tmpPdfSigAnnotShowdate0);
                    }
                }
            }

            // User initial text follows the Base64 text rule.
            String pdfUserInitial[] = readParamList(PDF_SIG_USER_INITIAL, true);
            String pdfUserInitial0 = getProperty(PDF_SIG_USER_INITIAL);
            Log.debug(PDF_SIG_USER_INITIAL + '=' + pdfUserInitial0);
            String tmpPdfUserInitial0 =
                (null == pdfUserInitial0) ? null : (emptyToNull(pdfUserInitial0));
            if (null != pdfUserInitial || null != tmpPdfUserInitial0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfUserInitial
                        && i < pdfUserInitial.length
                        && null != pdfUserInitial[i]) {
                        pdfAnnotation[i].setPdfSigUserInitial(
                            new String(
                                ByteCodec.decodeBase64(pdfUserInitial[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigUserInitial(
                            new String(
                                ByteCodec.decodeBase64(pdfUserInitial0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Procuration name addition follows the Base64 text rule.
            String procurationSignerNameAddition[] =
                readParamList(PDF_PROCURATION_SIGNER_NAME_ADDITION, true);
            String procurationSignerNameAddition0 = getProperty(PDF_PROCURATION_SIGNER_NAME_ADDITION);
            Log.debug(PDF_PROCURATION_SIGNER_NAME_ADDITION + '=' + procurationSignerNameAddition0);
            String tmpProcurationSignerNameAddition0 =
                (null == procurationSignerNameAddition0) ? null : (emptyToNull(procurationSignerNameAddition0));
            if (null != procurationSignerNameAddition || null != tmpProcurationSignerNameAddition0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != procurationSignerNameAddition
                        && i < procurationSignerNameAddition.length
                        && null != procurationSignerNameAddition[i]) {
                        pdfAnnotation[i].setProcurationSignerNameAddition(
                            new String(
                                ByteCodec.decodeBase64(procurationSignerNameAddition[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setProcurationSignerNameAddition(
                            new String(
                                ByteCodec.decodeBase64(tmpProcurationSignerNameAddition0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Description text follows the Base64 text rule.
            String pdfSigDescription[] =
                readParamList(PDF_SIG_DESCRIPTION, true);
            String pdfSigDescription0 = getProperty(PDF_SIG_DESCRIPTION);
            Log.debug(PDF_SIG_DESCRIPTION + '=' + pdfSigDescription0);
            String tmpPdfSigDescription0 =
                (null == pdfSigDescription0) ? null : (emptyToNull(pdfSigDescription0));
            if (null != pdfSigDescription || null != tmpPdfSigDescription0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigDescription
                        && i < pdfSigDescription.length
                        && null != pdfSigDescription[i]) {
                        pdfAnnotation[i].setPdfSigDescription(
                            new String(
                                ByteCodec.decodeBase64(pdfSigDescription[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigDescription(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigDescription0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Same on/off pattern for text over the background image.
            String pdfSigBackgroundImageTextOverlay[] =
                readParamList(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY, true);
            String pdfSigBackgroundImageTextOverlay0 =
                getProperty(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY);
            boolean tmpPdfSigBackgroundImageTextOverlay =
                (null == pdfSigBackgroundImageTextOverlay0)
                    ? false
                    : (pdfSigBackgroundImageTextOverlay0.equalsIgnoreCase("on"));
            Log.debug(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY + '=' + tmpPdfSigBackgroundImageTextOverlay);
            if (null != pdfSigBackgroundImageTextOverlay || tmpPdfSigBackgroundImageTextOverlay) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigBackgroundImageTextOverlay
                        && i < pdfSigBackgroundImageTextOverlay.length
                        && null != pdfSigBackgroundImageTextOverlay[i]) {
                        pdfAnnotation[i].setPdfSigBackgroundImageTextOverlay(
                            pdfSigBackgroundImageTextOverlay[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigBackgroundImageTextOverlay(
                            tmpPdfSigBackgroundImageTextOverlay);
                    }
                }
            }

            // The user signature image follows the same decode-once default rule as the signer
            // icon.
            String pdfUserSigImageBase64[] = readParamList(PDF_SIG_USER_IMAGE_BASE64, true);
            String pdfUserSigImageBase640 = getProperty(PDF_SIG_USER_IMAGE_BASE64);
            Log.debug(PDF_SIG_USER_IMAGE_BASE64 + '=' + pdfUserSigImageBase640);
            byte[] tmpUserSigImageBase64 = null;
            boolean userSigImageSet = null != pdfUserSigImageBase640 && pdfUserSigImageBase640.length() > 0;
            if (userSigImageSet)
                tmpUserSigImageBase64 = ByteCodec.decodeBase64(emptyToNull(pdfUserSigImageBase640));
            if (null != pdfUserSigImageBase64 || userSigImageSet) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfUserSigImageBase64 && i < pdfUserSigImageBase64.length && null != pdfUserSigImageBase64[i])
                        pdfAnnotation[i].setPdfSigUserSignatureImage(ByteCodec.decodeBase64(pdfUserSigImageBase64[i]));
                    else
                        pdfAnnotation[i].setPdfSigUserSignatureImage(tmpUserSigImageBase64);
                }
            }

            // Same on/off pattern for using the user signature image as background.
            String pdfUserSigImageAsBackgroundImage[] =
                readParamList(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG, true);
            String pdfUserSigImageAsBackgroundImage0 =
                getProperty(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG);
            Log.debug(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG + '=' + pdfUserSigImageAsBackgroundImage0);
            boolean tmpPdfUserSigImageAsBackgroundImage =
                (null == pdfUserSigImageAsBackgroundImage0)
                    ? false
                    : (pdfUserSigImageAsBackgroundImage0.equalsIgnoreCase("on"));
            if (null != pdfUserSigImageAsBackgroundImage || tmpPdfUserSigImageAsBackgroundImage) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfUserSigImageAsBackgroundImage
                        && i < pdfUserSigImageAsBackgroundImage.length
                        && null != pdfUserSigImageAsBackgroundImage[i]) {
                        pdfAnnotation[i].setPdfSigUserSignatureImageAsBackgroundImage(
                            pdfUserSigImageAsBackgroundImage[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigUserSignatureImageAsBackgroundImage(
                            tmpPdfUserSigImageAsBackgroundImage);
                    }
                }
            }

            // read signature position page, x and y
            String pdfSigPositionOnPage[] =
                readParamList(PDF_SIG_POS_ON_PAGE, true);
            // The page position is an integer parsed with parseInt, so a non-numeric value ends
            // the run.
            String pdfSigPositionOnPage0 = getProperty(PDF_SIG_POS_ON_PAGE);
            String tmpPdfSigPositionOnPage0 =
                (null == pdfSigPositionOnPage0) ? null : (emptyToNull(pdfSigPositionOnPage0));
            Log.debug(PDF_SIG_POS_ON_PAGE + '=' + tmpPdfSigPositionOnPage0);
            if (null != pdfSigPositionOnPage || null != tmpPdfSigPositionOnPage0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigPositionOnPage
                        && i <  pdfSigPositionOnPage.length
                        && null != pdfSigPositionOnPage[i]) {
                        pdfAnnotation[i].setPdfSignaturePositionOnPage(
                            Integer.parseInt(pdfSigPositionOnPage[i]));
                    } else if (null != tmpPdfSigPositionOnPage0) {
                        pdfAnnotation[i].setPdfSignaturePositionOnPage(
                            Integer.parseInt(tmpPdfSigPositionOnPage0));
                    }
                }
            }
            {
                // Position arrays are read per document under
                // PDFAnnotation.sigPositionArray.i.page, .x and .y, and all three must be present,
                // otherwise that document gets no array. For example .1.page=2, .1.x=100 and
                // .1.y=50 give document 1 the array [2, 100, 50].
                for (int i = 0; i < countDoc; ++i) {
                    String pagePos = emptyToNull(getProperty(PDF_SIG_POS_ARRAY + '.' + i + ".page" ));
                    String xPos = emptyToNull(getProperty(PDF_SIG_POS_ARRAY + '.' + i + ".x" ));
                    String yPos = emptyToNull(getProperty(PDF_SIG_POS_ARRAY + '.' + i + ".y" ));
                    Log.debug(PDF_SIG_POS_ARRAY + ".page for document " + i + '=' + pagePos);
                    Log.debug(PDF_SIG_POS_ARRAY + ".x for document " + i + '=' + xPos);
                    Log.debug(PDF_SIG_POS_ARRAY + ".y for document " + i + '=' + yPos);
                    if (null != pagePos && null != xPos && null != yPos) {
                        if (null == pdfAnnotation[i]) {
                            pdfAnnotation[i] = new PDFAnnotationDataItem();
                        }
                        pdfAnnotation[i].setPdfSigPositionArray(new int[] {
                            Integer.parseInt(pagePos),
                            Integer.parseInt(xPos),
                            Integer.parseInt(yPos)});
                    }
                }
            }

            // Decides whether the position numbers are percentages; same on/off pattern.
            String usesPercent[] = readParamList(PDF_SIG_POS_USES_PERCENT, true);
            String usesPercent0 = getProperty(PDF_SIG_POS_USES_PERCENT);
            Log.debug(PDF_SIG_POS_USES_PERCENT + '=' + usesPercent0);
            boolean tmpUsesPercent =
                (null == usesPercent0)
                    ? false
                    : usesPercent0.equalsIgnoreCase("on");
            if (null != usesPercent || tmpUsesPercent) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != usesPercent
                        && i < usesPercent.length
                        && null != usesPercent[i]) {
                        pdfAnnotation[i].setPdfSignaturePositionUsesPercent(
                            usesPercent[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSignaturePositionUsesPercent(tmpUsesPercent);
                    }
                }
            }

            // Padding is an integer parsed like the other sizes.
            String pdfSigPadding[] = readParamList(PDF_SIG_PADDING, true);
            String pdfSigPadding0 = getProperty(PDF_SIG_PADDING);
            int pdfSigPadding1 = -1;
            String tmpPdfSigPadding0 = (null == pdfSigPadding0) ? null : (emptyToNull(pdfSigPadding0));
            Log.debug(PDF_SIG_PADDING + '=' + tmpPdfSigPadding0);
            if (null != pdfSigPadding || null != tmpPdfSigPadding0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigPadding
                        && i < pdfSigPadding.length
                        && null != pdfSigPadding[i]) {
                        pdfSigPadding1 = Integer.parseInt(pdfSigPadding[i]);
                        pdfAnnotation[i].setPdfSigPadding(pdfSigPadding1);
                    } else if (null != tmpPdfSigPadding0) {
                        pdfSigPadding1 = Integer.parseInt(tmpPdfSigPadding0);
                        pdfAnnotation[i].setPdfSigPadding(pdfSigPadding1);
                    }
                }
            }

            // Same on/off pattern for scaling the stamp's elements.
            String scaleElement[] = readParamList(PDF_SIG_SCALE_ANNOT_ELEMENTS, true);
            String scaleElement0 = getProperty(PDF_SIG_SCALE_ANNOT_ELEMENTS);
            Log.debug(PDF_SIG_SCALE_ANNOT_ELEMENTS + '=' + scaleElement0);
            boolean tmpScaleElement =
                (null == scaleElement0)
                    ? false
                    : scaleElement0.equalsIgnoreCase("on");
            if (null != scaleElement || tmpScaleElement) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != scaleElement
                        && i < scaleElement.length
                        && null != scaleElement[i]) {
                        pdfAnnotation[i].setPdfSigScaleAnnotElements(
                            scaleElement[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigScaleAnnotElements(tmpScaleElement);
                    }
                }
            }

            // Form field name follows the Base64 text rule.
            String pdfSigPositionInFieldName[] =
                readParamList(PDF_SIG_POS_IN_FORM_FIELD_NAME, true);
            String pdfSigPositionInFormFieldName0 =
                getProperty(PDF_SIG_POS_IN_FORM_FIELD_NAME);
            Log.debug(
                PDF_SIG_POS_IN_FORM_FIELD_NAME + '=' + pdfSigPositionInFormFieldName0);
            String tmpPdfSigPositionInFormFieldName0 =
                (null == pdfSigPositionInFormFieldName0) ? null : (emptyToNull(pdfSigPositionInFormFieldName0));
            if (null != pdfSigPositionInFieldName
                || null != tmpPdfSigPositionInFormFieldName0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigPositionInFieldName
                        && i < pdfSigPositionInFieldName.length
                        && null != pdfSigPositionInFieldName[i]) {
                        pdfAnnotation[i].setPdfSigPositionInFormField(
                            new String(
                                ByteCodec.decodeBase64(pdfSigPositionInFieldName[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigPositionInFormField(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigPositionInFormFieldName0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Outline name follows the Base64 text rule.
            String pdfSigPositionInOutlineName[] =
                readParamList(PDF_SIG_POS_IN_OUTLINE_NAME, true);
            String pdfSigPositionInOutlineName0 =
                getProperty(PDF_SIG_POS_IN_OUTLINE_NAME);
            Log.debug(PDF_SIG_POS_IN_OUTLINE_NAME + '=' + pdfSigPositionInOutlineName0);
            String tmpPdfSigPositionInOutlineName0 =
                (null == pdfSigPositionInOutlineName0) ? null : (emptyToNull(pdfSigPositionInOutlineName0));
            if (null != pdfSigPositionInOutlineName || null != tmpPdfSigPositionInOutlineName0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigPositionInOutlineName
                        && i < pdfSigPositionInOutlineName.length
                        && null != pdfSigPositionInOutlineName[i]) {
                        pdfAnnotation[i].setPdfSigPositionInOutlineName(
                            new String(
                                ByteCodec.decodeBase64(pdfSigPositionInOutlineName[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setPdfSigPositionInOutlineName(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigPositionInOutlineName0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Initial font size is an integer parsed like the font size.
            String pdfSigUserInitialFontSize[] =
                readParamList(PDF_INITIAL_FONT_SIZE, true);
            String pdfSigUserInitialFontSize0 = getProperty(PDF_INITIAL_FONT_SIZE);
            int pdfSigUserInitialFontSize1 = -1;
            String tmpPdfSigUserInitialFontSize0 =
                (null == pdfSigUserInitialFontSize0) ? null : (emptyToNull(pdfSigUserInitialFontSize0));
            Log.debug(PDF_INITIAL_FONT_SIZE + '=' + tmpPdfSigUserInitialFontSize0);
            if (null != pdfSigUserInitialFontSize || null != tmpPdfSigUserInitialFontSize0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigUserInitialFontSize
                        && i < pdfSigUserInitialFontSize.length
                        && null != pdfSigUserInitialFontSize[i]) {
                        pdfSigUserInitialFontSize1 = Integer.parseInt(pdfSigUserInitialFontSize[i]);
                        pdfAnnotation[i].setPdfSigInitialFontSize(pdfSigUserInitialFontSize1);
                    } else if (null != tmpPdfSigUserInitialFontSize0) {
                        pdfSigUserInitialFontSize1 =
                            Integer.parseInt(tmpPdfSigUserInitialFontSize0);
                        pdfAnnotation[i].setPdfSigInitialFontSize(pdfSigUserInitialFontSize1);
                    }
                }
            }

            // Same on/off pattern for the handwriting font face of the initial.
            String pdfInitialHandwritingFontface[] =
                readParamList(PDF_INITIAL_HANDWRITING_FONTFACE, true);
            String pdfInitialHandwritingFontface0 =
                getProperty(PDF_INITIAL_HANDWRITING_FONTFACE);
            Log.debug(PDF_INITIAL_HANDWRITING_FONTFACE + '=' + pdfInitialHandwritingFontface0);
            boolean tmpPdfInitialHandwritingFontface0 =
                (null == pdfInitialHandwritingFontface0)
                    ? false
                    : (pdfInitialHandwritingFontface0.equalsIgnoreCase("on"));
            if (null != pdfInitialHandwritingFontface || tmpPdfInitialHandwritingFontface0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfInitialHandwritingFontface
                        && i < pdfInitialHandwritingFontface.length
                        && null != pdfInitialHandwritingFontface[i]) {
                        pdfAnnotation[i].setPdfSigInitialHandwritingFontFace(
                            pdfInitialHandwritingFontface[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigInitialHandwritingFontFace(
                            tmpPdfInitialHandwritingFontface0);
                    }
                }
            }

            // read font color
            {
                // Colours come as three separate keys per document, .r, .g and .b, all three
                // required and each parsed with Float.parseFloat. For example fontColor.0.r=0,
                // .g=0 and .b=1 give document 0 the array [0.0, 0.0, 1.0]; a non-numeric part ends
                // the run.
                for (int i = 0; i < countDoc; ++i) {
                    String red = emptyToNull(getProperty(PDF_SIG_FONT_COLOR + '.' + i + ".r" ));
                    String green = emptyToNull(getProperty(PDF_SIG_FONT_COLOR + '.' + i + ".g" ));
                    String blue = emptyToNull(getProperty(PDF_SIG_FONT_COLOR + '.' + i + ".b" ));
                    Log.debug(PDF_SIG_FONT_COLOR + ".0 for document " + i + '=' + red);
                    Log.debug(PDF_SIG_FONT_COLOR + ".1 for document " + i + '=' + green);
                    Log.debug(PDF_SIG_FONT_COLOR + ".2 for document " + i + '=' + blue);
                    if (null != red && null != green && null != blue) {
                        if (null == pdfAnnotation[i]) {
                            pdfAnnotation[i] = new PDFAnnotationDataItem();
                        }
                        pdfAnnotation[i].setPdfSigFontColor(new float[] {
                            Float.parseFloat(red),
                            Float.parseFloat(green),
                            Float.parseFloat(blue)});
                    }
                }
            }

            // read background color
            {
                // Same three-key rule as the font colour.
                for (int i = 0; i < countDoc; ++i) {
                    String red = emptyToNull(getProperty(PDF_SIG_BACKGROUND_COLOR + '.' + i + ".r" ));
                    String green = emptyToNull(getProperty(PDF_SIG_BACKGROUND_COLOR + '.' + i + ".g" ));
                    String blue = emptyToNull(getProperty(PDF_SIG_BACKGROUND_COLOR + '.' + i + ".b" ));
                    Log.debug(PDF_SIG_BACKGROUND_COLOR + ".0 for document " + i + '=' + red);
                    Log.debug(PDF_SIG_BACKGROUND_COLOR + ".1 for document " + i + '=' + green);
                    Log.debug(PDF_SIG_BACKGROUND_COLOR + ".2 for document " + i + '=' + blue);
                    if (null != red && null != green && null != blue) {
                        if (null == pdfAnnotation[i]) {
                            pdfAnnotation[i] = new PDFAnnotationDataItem();
                        }
                        pdfAnnotation[i].setPdfSigBackgroundColor(new float[] {
                            Float.parseFloat(red),
                            Float.parseFloat(green),
                            Float.parseFloat(blue)});
                    }
                }
            }

            // Same on/off pattern for the element labels.
            String pdfSigAnnotLabels[] = readParamList(PDF_SIG_ANNOT_LABELS, true);
            String pdfSigAnnotLabels0 = getProperty(PDF_SIG_ANNOT_LABELS);
            Log.debug(PDF_SIG_ANNOT_LABELS + '=' + pdfSigAnnotLabels0);
            boolean tmpPdfSigAnnotLabels0 =
                (null == pdfSigAnnotLabels0)
                    ? false
                    : (pdfSigAnnotLabels0.equalsIgnoreCase("on"));
            if (null != pdfSigAnnotLabels || tmpPdfSigAnnotLabels0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }

                    if (null != pdfSigAnnotLabels
                        && i < pdfSigAnnotLabels.length
                        && null != pdfSigAnnotLabels[i]) {
                        pdfAnnotation[i].setPdfSigAnnotLabels(
                            pdfSigAnnotLabels[i].equalsIgnoreCase("on"));
                    } else {
                        pdfAnnotation[i].setPdfSigAnnotLabels(tmpPdfSigAnnotLabels0);
                    }
                }
            }

            // Keyword text follows the Base64 text rule.
            String pdfSigKeyword[] =
                readParamList(PDF_SIG_POS_KEYWORD, true);
            String pdfSigKeyword0 = getProperty(PDF_SIG_POS_KEYWORD);
            Log.debug(PDF_SIG_POS_KEYWORD + '=' + pdfSigKeyword0);
            String tmpPdfSigKeyword0 =
                (null == pdfSigKeyword0) ? null : (emptyToNull(pdfSigKeyword0));
            if (null != pdfSigKeyword || null != tmpPdfSigKeyword0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigKeyword
                        && i < pdfSigKeyword.length
                        && null != pdfSigKeyword[i]) {
                        pdfAnnotation[i].setSigPosKeyword(
                            new String(
                                ByteCodec.decodeBase64(pdfSigKeyword[i]),
                                StandardCharsets.UTF_8));
                    } else {
                        pdfAnnotation[i].setSigPosKeyword(
                            new String(
                                ByteCodec.decodeBase64(tmpPdfSigKeyword0),
                                StandardCharsets.UTF_8));
                    }
                }
            }

            // Alignment is an integer parsed with parseInt.
            String pdfSigAlignment[] =
                readParamList(PDF_SIG_POS_ALIGNMENT, true);
            String pdfSigAlignment0 = getProperty(PDF_SIG_POS_ALIGNMENT);
            String tmpPdfSigAlignment0 =
                (null == pdfSigAlignment0) ? null : (emptyToNull(pdfSigAlignment0));
            Log.debug(PDF_SIG_POS_ALIGNMENT + '=' + tmpPdfSigAlignment0);
            if (null != pdfSigAlignment || null != tmpPdfSigAlignment0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfSigAlignment
                        && i < pdfSigAlignment.length 
                        && null != pdfSigAlignment[i]) {
                        pdfAnnotation[i].setSigPosAlignment(Integer.parseInt(pdfSigAlignment[i]));
                    }
                    else if (null != tmpPdfSigAlignment0)
                        pdfAnnotation[i].setSigPosAlignment(Integer.parseInt(tmpPdfSigAlignment0));
                }
            }

            // Estimated size is an integer parsed with parseInt.
            String pdfEstimatedAnnotSize[] =
                readParamList(PDF_ESTIMATED_ANNOT_SIZE, true);
            String pdfEstimatedAnnotSize0 = getProperty(PDF_ESTIMATED_ANNOT_SIZE);
            String tmpPdfEstimatedAnnotSize0 =
                (null == pdfEstimatedAnnotSize0) ? null : (emptyToNull(pdfEstimatedAnnotSize0));
            Log.debug(PDF_ESTIMATED_ANNOT_SIZE + '=' + tmpPdfEstimatedAnnotSize0);
            if (null != pdfEstimatedAnnotSize || null != tmpPdfEstimatedAnnotSize0) {
                for (int i = 0; i < countDoc; i++) {
                    if (null == pdfAnnotation[i]) {
                        pdfAnnotation[i] = new PDFAnnotationDataItem();
                    }
                    if (null != pdfEstimatedAnnotSize
                        && i < pdfEstimatedAnnotSize.length
                        && null != pdfEstimatedAnnotSize[i]) {
                        pdfAnnotation[i].setEstimatedAnnotSize(Integer.parseInt(pdfEstimatedAnnotSize[i]));
                    } else if (null != tmpPdfEstimatedAnnotSize0) {
                        pdfAnnotation[i].setEstimatedAnnotSize(Integer.parseInt(tmpPdfEstimatedAnnotSize0));
                    }
                }
            }

            // sign
            if (encryptDataOnly) {
                // Encryption-only mode handles one document; more than one ends the run with an
                // error before anything is encrypted.
                if (countDoc > 1) {
                    String message = "Funktion 'nur verschlüsseln' ist nur für einzelne Dokumente verfügbar.";
                    Log.error(message);
                    new MessageDialog((Frame) null, "Laufzeitfehler", message)
                        .setVisible(true);
                    showError(-1, message);
                    return;
                }
                // Takes the first document and first URL when present, null otherwise.
                // cipherCerts, which is null when no cipher certificate was given, is passed as it
                // stands.
                byte document[] = null != documents && documents.length >= 1 ? documents[0] : null;
                SignatureRecord signResults[] = new SignatureRecord[1];
                signResults[0] = new SignatureRecord();
                signResults[0].setDocument(document);

                String documentUrl =
                    null != documentUrls && documentUrls.length >= 1 ? documentUrls[0] : null;
                signResults[0].setDocumentUrl(documentUrl);

                try {
                    secSigner.encryptDataOnly(signResults[0], cipherCerts);
                    // finishSigning runs only after a successful encryption; an exception from
                    // either call leads to the CancelURL below.
                    finishSigning(signResults);
                } catch (Exception e) {
                    Log.error("encryptDataOnly failed: " + e.getMessage());
                    Log.exception(e);
                    if (null != cancelUrl) {
                        Log.debug("show CancelURL: " + cancelUrl);
                        retrieveUrlQuietly(cancelUrl);
                    }
                }
                return;
            } else {
                // An empty documents array is only acceptable when isFileOpen marks the empty
                // slots as intended.
                if (null == documents && !isFileOpen) {
                    String errTxt = "Keine Daten zum Signieren gefunden.";
                    new MessageDialog((Frame) null, "Laufzeitfehler", errTxt)
                        .setVisible(true);
                    showError(-1, errTxt);
                    return;
                }
            }

            // Node paths and signature IDs are matched to documents by position, so each list must
            // have exactly countDoc entries. For example two node paths for three documents stop
            // the run here.
            if (null != xmlDSigNodePaths && xmlDSigNodePaths.length != countDoc) {
                String message =
                      "Es sind "
                    + xmlDSigNodePaths.length
                    + " "
                    + "XmlDSigNodePath"
                    + " für "
                    + countDoc
                    + " Dokumente übergeben worden werden.";
                Log.error(message);
                new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                showError(-1, message);
                return;
            }
            if (null != xmlDSigSignatureIds && xmlDSigSignatureIds.length != countDoc) {
                String message =
                      "Es sind "
                    + xmlDSigSignatureIds.length
                    + " "
                    + "XmlDSigSignatureId"
                    + " für "
                    + countDoc
                    + " Dokumente übergeben worden werden.";
                Log.error(message);
                new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                showError(-1, message);
                return;
            }

            XPathTransformFilter[][] xpathTransformFilters = new XPathTransformFilter[countDoc][];
            for (int i = 0; i < countDoc; i++) {
                try {
                    // With several documents, filters for document i use the suffix .i; a single
                    // document first tries the unsuffixed names and falls back to .0 only if those
                    // yield no filter. For example with two documents, document 1 reads
                    // XmlDSigTransformMethod.1, XmlDSigTransformMethod.1.0 and so on.
                    xpathTransformFilters[i] = readXPathFilters(countDoc > 1 ? "." + i : "");
                    if (countDoc == 1 && null == xpathTransformFilters[i]) {
                        xpathTransformFilters[i] = readXPathFilters(".0");
                    }
                    int filterCount = null == xpathTransformFilters[i] ? 0 : xpathTransformFilters[i].length;
                    for (int k = 0; k < filterCount; ++k) {
                        XPathTransformFilter filter = xpathTransformFilters[i][k];
                        Log.debug(
                              "XPathExpression "
                            + k
                            + " for document "
                            + i
                            + '='
                            + filter.getXPathExpression());
                        Log.debug(
                              "TransformFilter "
                            + k
                            + " for document "
                            + i
                            + '='
                            + filter.getTransformMethod());
                    }
                } catch (Exception e) {
                    // An inconsistent filter set ends the run before any signing, with the message
                    // from readXPathFilters.
                    Log.exception(e);
                    String message = e.getMessage();
                    new MessageDialog((Frame) null, "Datenfehler", message).setVisible(true);
                    showError(-1, message);
                    return;
                }
            }

            // check the given signature paths to save the signatures
            String sigPathString = "SignaturePath";
            // SignaturePath is only used when no PostURL is given. It is accepted only as a whole,
            // one non-blank path per document.
            signaturePaths = getParamValues(sigPathString);
            if (null != signaturePaths) {
                if (signaturePaths.length == countDoc) {
                    for (int i = 0; i < countDoc; i++) {
                        if (signaturePaths[i] == null
                            || signaturePaths[i].trim().length() == 0) {
                            Log.error(
                                  "Parameter "
                                + i
                                + " for "
                                + sigPathString
                                + " is not valid. All given "
                                + sigPathString
                                + " parameters will be ignored.");
                            // A single blank path discards the whole list, so every signature is
                            // then saved through a file dialog instead.
                            signaturePaths = null;
                            break;
                        }
                    }
                } else {
                    Log.error(
                          countDoc
                        + " documents given but only "
                        + signaturePaths.length
                        + " "
                        + sigPathString
                        + " paramaters. The latter will be ignored.");
                    // A count mismatch also drops the list; for example 3 documents with 2 paths
                    // leave all three signatures to the file dialog.
                    signaturePaths = null;
                }
            }

            // Hook for subclasses, called once the SecSigner exists and all parameters are read,
            // before the records are built.
            onSignerReady(secSigner);
            SignatureRecord[] signResults = new SignatureRecord[countDoc];
            // One record per document, with every per-document array indexed by the same i; all of
            // them were sized by countDoc, so they line up.
            for (int i = 0; i < countDoc; i++) {
                signResults[i] = new SignatureRecord();
                signResults[i].setDocumentType(formatType);
                signResults[i].setSignatureFormatType(signatureFormatType);

                signResults[i].setOldSignature(signatures[i]);

                signResults[i].setDocument(documents[i]);
                if (null != documentFileNames) {
                    signResults[i].setDocumentFileName(documentFileNames[i]);
                }
                // Fileopen runs pass no document URL, so a URL starting with fileopen is not
                // handed on as the document's address.
                signResults[i].setDocumentUrl(isFileOpen ? null : documentUrls[i]);
                signResults[i].setDocumentStream(docStreams[i]);
                // The same charset, from the last fetched URL or null, goes to every record.
                signResults[i].setCharset(acceptCharset);

                signResults[i].setHashAlgorithm(hashAlgorithm);
                // Always asks for the signer's certificate to be included in each signature.
                signResults[i].setIncludeSignersCertificate(new Boolean(true));
                signResults[i].setXmlDSigTransformFilter(
                    null == xpathTransformFilters ? null : xpathTransformFilters[i]);

                signResults[i].setSignatureID(
                    null == xmlDSigSignatureIds ? null : xmlDSigSignatureIds[i]);
                signResults[i].setXmlDSigNodePath(
                    null == xmlDSigNodePaths ? null : xmlDSigNodePaths[i]);

                signResults[i].setPDFAnnotation(pdfAnnotation[i]);
                
                // set padding scheme for RSA signatures
                signResults[i].setPssPadding(pssPadding);
                
            }
            // No extra data to be signed, no data outside the signature and no attribute
            // certificates are passed in this start mode.
            byte[][] attributeCerts = null;
            byte[] bytesToBeSigned = null;
            byte[] bytesNotToBeSigned = null;
            try {
                // Signs all records in one call; the signer writes its results into the records,
                // which finishSigning then reads.
                secSigner.sign(
                    signResults,
                    cipherCerts,
                    bytesToBeSigned,
                    bytesNotToBeSigned,
                    attributeCerts,
                    modal);
                // If finishSigning throws, for instance because fetching the FinishURL fails, the
                // catch below still fetches the CancelURL.
                finishSigning(signResults);
            } catch (Exception e) {
                Log.error(e.getMessage());
                Log.exception(e);
                if (null != cancelUrl) {
                    Log.debug("show CancelURL: " + cancelUrl);
                    retrieveUrlQuietly(cancelUrl);
                }
            }
            } catch (Exception e) {
                // Covers document loading, filter reading and number parsing errors; the message
                // carries the exception's text.
                Log.exception(e);
                String message = "Fehler beim Start SecSigner: " + e;
                new MessageDialog((Frame) null, "Laufzeitfehler", message).setVisible(true);
                showError(-1, message);
                return;
            }
        } catch (Exception e) {
            Log.exception(e);
            String message = "Fehler beim Start SecSigner: " + e;
            new MessageDialog((Frame) null, "Laufzeitfehler", message).setVisible(true);
            // ErrorURL is read again here because this catch can be reached before the normal read
            // of ErrorURL above has run.
            errorUrl = emptyToNull(getProperty("ErrorURL"));
            showError(-1, message);
            return;
        }
    }

    /**
     * Convenience method to read a param list from the start parameters
     *
     * @param paramName
     * @return the array of {@link String} entries or <code>null</code>.
     */
    private final String[] getParamValues(String paramName) {
        // Non-single mode, so the plain name may hold the first value.
        return readParamList(paramName, false);
    }

    /**
     * Read the paramName[.index] value of the parameter list in this order:
     *
     * <li>paramName if singleRun == false
     * <li>paramName.0 if paramName is not given
     * <li>paramName.1, paramName.2, ... as long as they are given
     *
     * @param paramName
     * @return the list or <code>null</code>
     */
    private final String[] readParamList(String paramName, boolean singleRun) {
        // In non-single mode a plain value becomes the first element and reading then continues at
        // .1, so a .0 entry next to a plain one is skipped: Doc=a, Doc.0=b, Doc.1=c give [a, c].
        // In single mode only .0, .1 and so on are read, so Doc.1 alone yields null.
        LinkedList<String> values = new LinkedList<String>();
        int index = -1;
        String current = singleRun ? null : emptyToNull(getProperty(paramName));
        if (null == current) {
            current = emptyToNull(getProperty(paramName + ".0"));
            index = 0;
        }
        // In single mode index is 0 here, so the log names the .0 key.
        if (singleRun && null != current)
            Log.debug(paramName + (index < 0 ? "" : ".0") + '=' + current);
        if (null != current) {
            values.add(current);
            index = 1;
            // Stops at the first absent or empty index, so a gap ends the list: .0, .1 and .3 give
            // two entries.
            while (null != current) {
                current = emptyToNull((getProperty(paramName + "." + index)));
                if (null != current) {
                    Log.debug(paramName + '.' + index + '=' + current);
                    values.add(current);
                    ++index;
                }
            }
            return values.toArray(new String[0]);
        }
        // Returns null, never an empty array, when nothing is found; callers test only for null.
        return null;
    }

    /**
     * Convenience method to translate a zero length {@link String} to <code>null</code>.
     * @param that
     * @return that or <code>null</code> if that is empty.
     */
    protected String emptyToNull(String that) {
        // null gives null, an empty string gives null, and a single space is kept as it stands,
        // since nothing is trimmed.
        return (null == that || 0 != that.length()) ? that : null;
    }

    /**
     * Called when the signer was created, before the signing starts.
     * @param signerInstance
     * @throws SecSignerException
     */
    protected void onSignerReady(SecSigner signerInstance) throws SecSignerException {
        // do nothing in the standard WebStart environment.
    }

    /**
     * Reads the content of the given URL, relative to the web-run codebase.
     * @param url
     * @return the content of the URL
     * @throws IOException if something goes wrong
     */
    private final UrlContent readUrl(
        String url
        )
        throws IOException {
        // A relative URL is resolved against the web-run codebase, which is null when none was
        // given; the two flags are passed as they stand.
        return new DebugDumper().readUrl(getCodeBase(), url, true, false);
    }

    /**
     * Logs an error message and calls the ErrorURL, if given.
     * @param errorId error ID or -1
     * @param errMsg error message.
     */
    private final void showError(
        int errorId,
        String errMsg
        ) {
        // errorId does not appear in the output; every error takes the same path of logging and
        // then fetching the ErrorURL if one was read.
        Log.error("SecSigner error: " + errMsg);
        try {
            if (null != errorUrl) {
                Log.debug("Show ErrorURL: " + errorUrl);
                // Failures of the error URL itself are only logged, so showError never throws.
                retrieveUrlQuietly(errorUrl);
            }
        } catch (Exception e) {
            Log.error("Error-URL could not be retrieved: " + e.getMessage());
            Log.exception(e);
        }
    }

    /**
     * Posts the signed data to the post-URL, if defined, and calls the FinishURL. If PostURL is not
     * given, the signatures are saved to files and the FinishURL is called.
     */
    private final void finishSigning(SignatureRecord[] signResults)
        throws StatusException, IOException {
        // A null or empty record array gives zero results, which Init mode uses to post only
        // certificates and extra parameters.
        int countResults = null == signResults ? 0 : signResults.length;

        byte[][] signedDataList = new byte[countResults][];
        for (int i = 0; i < countResults; ++i) {
            // Encrypted output is preferred; the plain document and signature are used only when
            // the record holds no encrypted form.
            signedDataList[i] = signResults[i].getDocumentCiphered();
            if (null == signedDataList[i]) {
                signedDataList[i] = signResults[i].getDocument();
            }
        }
        byte[][] signatureList = new byte[countResults][];
        for (int i = 0; i < countResults; ++i) {
            signatureList[i] = signResults[i].getSignatureCiphered();
            if (null == signatureList[i]) {
                signatureList[i] = signResults[i].getSignature();
            }
        }
        String[] fileNameList = new String[countResults];
        for (int i = 0; i < countResults; ++i) {
            fileNameList[i] = signResults[i].getDocumentFileName();
        }
        String[] signatureOrDocUrlList = new String[countResults];
        // Allocated so that index i is valid when the name fallback below reads it; with no stream
        // URLs every entry is null.
        if (null == documentStreamUrls) {
            documentStreamUrls = new String[countResults];
        }
        for (int i = 0; i < countResults; ++i) {
            // The suggested signature name falls back in this order: signature URL, signature file
            // name, document URL, document file name, stream URL, and finally the word signature.
            signatureOrDocUrlList[i] = signResults[i].getSignatureUrl();
            if (null == signatureOrDocUrlList[i]) {
                signatureOrDocUrlList[i] = signResults[i].getSignatureFileName();
                if (null == signatureOrDocUrlList[i]) {
                    signatureOrDocUrlList[i] = signResults[i].getDocumentUrl();
                }
                if (null == signatureOrDocUrlList[i]) {
                    signatureOrDocUrlList[i] = signResults[i].getDocumentFileName();
                    if (null == signatureOrDocUrlList[i]) {
                        signatureOrDocUrlList[i] = documentStreamUrls[i];
                        if (null == signatureOrDocUrlList[i]) {
                            signatureOrDocUrlList[i] = "signature";
                        }
                    }
                }
            }
            int sigFormatType = signResults[i].getSignatureFormatType();
            // Format types other than 3 and 4 get .pkcs7 appended to the whole name, so doc.pdf
            // becomes doc.pdf.pkcs7. For 3 and 4 the extension is removed and -signed is added,
            // followed by the extension as FileNameUtil returns it, or -signed alone when there is
            // none.
            if (sigFormatType != 4
                && sigFormatType != 3) {
                signatureOrDocUrlList[i] += ".pkcs7";
            } else {
                String ext = FileNameUtil.getExtension(signatureOrDocUrlList[i]);
                signatureOrDocUrlList[i] =
                    FileNameUtil.removeExtension(signatureOrDocUrlList[i])
                        + (null == ext ? "-signed" : ext.length() > 0 ? "-signed" + ext : "-signed");
            }
        }

        boolean postSucceeded = false;
        String errText = null;
        // With a PostURL all results go out in one post; without one each signature is written to
        // a file.
        if (null != postUrl) {
            byte[] signingCert = null;
            try {
                for (int i = 0; i < countResults; ++i) {
                    // A single result uses bare keys such as Signature; several use Signature.0,
                    // Signature.1 and so on.
                    String suffix = countResults > 1 ? "." + i : "";
                    if (null == signatureList[i]) {
                        // A missing signature is tolerated only when the signer's extension
                        // options allow empty documents; otherwise the thrown exception aborts the
                        // post and reaches the catch below.
                        if (secSigner.getExtOptions().allowEmptyDocuments())
                            postParams.put("Signature" + suffix, "");
                        else
                            throw new Exception("Signature" + suffix + " has not been created.");
                    }
                    else
                      postParams.put(
                        "Signature" + suffix,
                        ByteCodec.encodeBase64(signatureList[i], false, false));
                    // SignedData falls back to an empty byte array when there is no data, so the
                    // key is always present when PostSignedData is on.
                    if (postSignedData) {
                        postParams.put(
                            "SignedData" + suffix,
                            null == signedDataList[i]
                                ? new byte[0]
                                : ByteCodec.encodeBase64(
                                    signedDataList[i], false, false));
                    }
                    if (postFileName) {
                        String postFileName =
                            null == fileNameList[i]
                                ? ""
                                : fileNameList[i];
                        // File names are Base64 encoded from their UTF-8 bytes and stored as
                        // strings, while Signature and SignedData are stored as the Base64 byte
                        // arrays themselves.
                        postParams.put(
                            "FileName" + suffix,
                            new String(
                                ByteCodec.encodeBase64(
                                    postFileName.getBytes(StandardCharsets.UTF_8),
                                    false,
                                    false),
                                StandardCharsets.UTF_8));
                        // SigFileName carries the suggested signature name built above, encoded
                        // the same way as FileName.
                        if (null != signatureOrDocUrlList[i])
                            postParams.put(
                                "SigFileName" + suffix,
                                new String(
                                    ByteCodec.encodeBase64(
                                        signatureOrDocUrlList[i].getBytes(StandardCharsets.UTF_8),
                                        false,
                                        false),
                                    StandardCharsets.UTF_8));
                    }
                }

                // Each certificate is posted only when the signer has one; absent ones leave their
                // key out of the post.
                if (postCertificates) {
                    // Kept in signingCert so that the serial number and signer name steps below
                    // reuse it instead of asking the signer again.
                    signingCert = secSigner.getSigningCert();
                    if(null != signingCert)
                        postParams.put("Base64IdentityCert", ByteCodec.encodeBase64(signingCert, false, false));
                    byte[] authCert = secSigner.getAuthCert();
                    if(null != authCert)
                        postParams.put("Base64UtilityCert", ByteCodec.encodeBase64(authCert, false, false));
                    byte[] decryptCert = secSigner.getDecryptCert();
                    if(null != decryptCert)
                        postParams.put("Base64DecryptCert", ByteCodec.encodeBase64(decryptCert, false, false));
                }
                if (postSignCertSerialNumber) {
                    if (null == signingCert) {
                        signingCert = secSigner.getSigningCert();
                    }
                    try {
                        if (null == signingCert)
                          throw new Exception("No signature certificate available");
                        // The serial number is sent in the toString form of what getSerialNumber
                        // returns; any failure is logged and the post goes ahead without it.
                        PublicKeyCertificate signingCertObj = new PublicKeyCertificate(signingCert);
                        String serialNumberBigint = signingCertObj.getSerialNumber().toString();
                        postParams.put("SignCertSerialNumber", serialNumberBigint);
                    } catch (Exception e) {
                        Log.error("Could not determine signature certificate's serial number: " + e);
                    }
                }

                // Only a single result can carry signer and signing time; with several, an error
                // is logged and the post goes ahead without them.
                if (postSignerAndSigningTime && countResults > 0) {
                    if (countResults > 1)
                      Log.error(
                        "Multi signature mode does not support posting of signer's name and signing time.");
                    else {
                        if (null == signingCert) {
                            signingCert = secSigner.getSigningCert();
                        }
                        try {
                            if (null == signingCert)
                              throw new Exception("No signature certificate available");
                            PublicKeyCertificate signingCertObj = new PublicKeyCertificate(signingCert);
                            String cn = signingCertObj.getSubject().getCommonName();
                            postParams.put("Signer", cn);
                            // The signing time comes from the last signer in the CMS structure,
                            // index getSignerCount() - 1, and is formatted as day.month.year with
                            // 24-hour time in the default time zone.
                            CMSSignedData sd = new CMSSignedData(signatureList[0]);
                            Date date = sd.getSigningTime(sd.getSignerCount() - 1);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                            String dateStr = sdf.format(date);
                            postParams.put("SigningTime", dateStr);
                        } catch (Exception e) {
                            Log.error("Could not determine signing time / signer's name: " + e);
                        }
                    }
                }

                // One post carries every collected parameter, including the PostParams from
                // runSigning; postSucceeded is set only when post returns without throwing.
                DebugDumper.post(postUrl, postParams, charSet, true);
                postSucceeded = true;

            } catch (Exception e) {
                Log.error("Could not post the signature: " + e);
                Log.exception(e);
                errText = e.getLocalizedMessage();
                new MessageDialog(
                    (Frame) null,
                    "Übertragungsfehler",
                    "Die Signatur konnte nicht gesendet werden. Technische Ursache: " + e)
                    .setVisible(true);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // reach the same failure handling.
                Log.error("Could not post the signature since there is not enough RAM: " + e);
                Log.exception(e);
                errText = e.getLocalizedMessage();
                new MessageDialog(
                    (Frame) null,
                    AbstractConfigHolder.getOutOfMemoryMessage())
                    .show();
            }
            // A failed post reports through showError and returns, so the FinishURL is not
            // fetched.
            if (!postSucceeded) {
                // errText can only be null here when the caught throwable had no message; then a
                // generic communication dialog is shown first.
                if (null == errText) {
                    errText = "Keine Antwort vom Webserver auf das Signaturergebnis erhalten.";
                    new MessageDialog((Frame) null, "Kommunikationsfehler", errText).setVisible(true);
                }
                showError(-1, errText);
                return;
            }
            if (null != finishUrl) {
                Log.debug("show FinishURL: " + finishUrl);
                retrieveUrlQuietly(finishUrl);
            }
        } else { // store the signatures in files
            // Each signature is handled on its own; any failure is logged and the loop continues
            // with the next one.
            for (int i = 0; i < countResults; ++i) {
                try {
                    if (null == signatureList[i]) {
                        // Without allowEmptyDocuments a missing signature throws, which the catch
                        // at the end of this pass only logs.
                        if (!secSigner.getExtOptions().allowEmptyDocuments())
                            throw new Exception(
                                  "Signature"
                                + (countResults > 1 ? "." + i : "")
                                + " has not been created.");
                        Log.debug(
                              "Signature"
                            + (countResults > 1 ? "." + i : "")
                            + " has not been created.");
                    } else if (null != signaturePaths) { // store signature in the corresponding file
                        try {
                            // Written to the path given for this document; errors are logged, not
                            // shown to the user.
                            DebugDumper.writeFileBytes(new File(signaturePaths[i]), signatureList[i]);
                        } catch (Exception e) {
                            Log.exception(e);
                            Log.error(
                                "Could not save the signature to file '" + signaturePaths[i] + "': " + e);
                        }
                    } else { // make a dialog to choose the file
                        // The dialog runs on the Swing event thread, and invokeAndWait blocks
                        // until it has finished, so the dialogs appear one after another.
                        SwingUtilities.invokeAndWait(
                            new SignatureSaver(signatureList[i], signatureOrDocUrlList[i]));
                    }
                } catch (Exception e) {
                    Log.exception(e);
                    Log.error("Could not wait for saving the signature to a file: " + e);
                }
            }
            // The FinishURL is fetched even when some signatures could not be saved.
            if (null != finishUrl) {
                Log.debug("post not sent; show FinishURL: " + finishUrl);
                retrieveUrlQuietly(finishUrl);
            }
        }
    } // of finishSigning

    /**
     * Collects paramName, then paramName.0, paramName.1 and so on until the first absent index.
     * The unsuffixed name is optional: when it is missing, index stays -1 and the increment moves
     * on to .0. For example A=x, A.0=y, A.1=z give [x, y, z]; A.0=y alone gives [y]; A.1=z alone
     * gives an empty list.
     */
    private final LinkedList<String> readIndexedParams(String paramName) {
        int index = -1;
        LinkedList<String> values = new LinkedList<String>();
        String name;
        String current;
        while (true) {
            name = paramName;
            if (index >= 0) {
                name += "." + index;
            }
            current = emptyToNull(getProperty(name));
            if (null != current) {
                Log.debug(name + '=' + current);
                values.add(current);
            } else if (index < 0) index = -1;
            else break;
            ++index;
        }
        // Never null; an empty list means the parameter was not given at all.
        return values;
    }
    
    /**
     * gets the cipher certificates from the start parameters
     * @return The cipher certificates as DER-encoded byte array or <code>null</code> if none are given
     * @exception SecSignerException if something goes wrong
     */
    private final byte[][] readCipherCerts()
        throws SecSignerException {
        // read the cipher certificates
        LinkedList<String> cipherCertURLList = readIndexedParams("CipherCertURL");
        // Both lists may be filled at once. URL certificates come first in the result and Base64
        // ones after them, so two URLs and one Base64 value give indices 0 and 1 from URLs and 2
        // from Base64.
        LinkedList<String> cipherCertBase64List = readIndexedParams("CipherCertBase64");
        int countUrl = cipherCertURLList.size();
        int countBase64 = cipherCertBase64List.size();

        // With no certificate at all, null is returned and random collection on the signer is left
        // untouched.
        if (0 == countUrl + countBase64) {
            Log.debug("Signature will not be encrypted.");
            return null;
        }
        // Needs secSigner to exist already, which is why runSigning calls this only after creating
        // it.
        secSigner.setCollectRandom(true);

        // assign cipher array
        byte[][] result = new byte[countUrl + countBase64][];

        for (int i = 0; i < countUrl; ++i) {
            String url = cipherCertURLList.get(i);
            try {
                // Read relative to the codebase; the first unreadable URL aborts with a
                // SecSignerException naming it.
                result[i] = readUrl(url).getData();
            } catch (Exception e) {
                throw new SecSignerException("Could not read a cert from URL " + url + ": " + e);
            }
        }
        for (int i = 0; i < countBase64; ++i) {
            String base64Cert = cipherCertBase64List.get(i);
            try {
                // The value passes StringUtil.decode before Base64 decoding, the same first step
                // that Document values go through.
                result[countUrl + i] = ByteCodec.decodeBase64(StringUtil.decode(base64Cert));
            } catch (Exception e) {
                throw new SecSignerException("Could not decode the cipher cert " + base64Cert + ": " + e);
            }
        }
        return result;
    }
    
    /**
     * Reads booth {@link XPathTransformFilter} parameter by the given 
     * {@code paramPrefixName} from the start parameters.
     * <br/>
     * Because there are two sorts of {@link XPathTransformFilter} parameter
     * the cases are distinguished by the prefix name given by the 
     * {@code paramPrefixName} <code>""</code> or <code>".$num"</code>, where $num 
     * is an integral number such as 0, 1, 2, ...
     * @param paramPrefixName the prefix name of the parameter name or an empty string.
     * @return null or a {@link XPathTransformFilter} array.
     * @throws SecSignerException if the parameters have illegal values
     */
    private final XPathTransformFilter[] readXPathFilters(String paramPrefixName)
        throws SecSignerException {
        // Transform methods and XPath expressions are read as two parallel indexed lists and
        // paired by position.
        LinkedList<String> xpathTransformMethodList =
            readIndexedParams("XmlDSigTransformMethod" + paramPrefixName);
        int methodsCount = xpathTransformMethodList.size();
        // 0 when the plain XmlDSigXPathExpression list is used, 1 when either Base64 variant is,
        // so that only Base64 entries get decoded below.
        int noLegacyXPathExpression = 0; // default
        LinkedList<String> xpathExpressionList =
            readIndexedParams("XmlDSigXPathExpression" + paramPrefixName);
        int expressionCount = xpathExpressionList.size();
        // Lookup order: plain expressions, then XmlDSigXPathExpressionBase64, then
        // XmlDSigXPathExpression64; the first list with any entry wins.
        if(0 == expressionCount){
            String base64ParamName = "XmlDSigXPathExpressionBase64";
            noLegacyXPathExpression = 1;
            xpathExpressionList = readIndexedParams(base64ParamName + paramPrefixName);
            expressionCount = xpathExpressionList.size();
            if(0 == expressionCount){
                base64ParamName = "XmlDSigXPathExpression64";
                xpathExpressionList = readIndexedParams(base64ParamName + paramPrefixName);
                expressionCount = xpathExpressionList.size();
            }
        }
        // For example two methods and one expression throw here; no methods and no expressions
        // pass and lead to a null result.
        if (methodsCount != expressionCount)
            throw new SecSignerException(
                  "Inconsistent paramters: Submitted "
                + methodsCount
                + " "
                + "XmlDSigTransformMethod"
                + paramPrefixName
                + "s and "
                + expressionCount
                + " "
                + "XmlDSigXPathExpression"
                + paramPrefixName
                + "s.");
        XPathTransformFilter[] result = null;
        // null, not an empty array, when no filter is given; runSigning relies on that to try the
        // .0 names for a single document.
        if (expressionCount > 0) {
            LinkedList<XPathTransformFilter> xpathTransformFilterList =
                new LinkedList<XPathTransformFilter>();
            for (int i = 0; i < expressionCount; ++i) {
                // Namespace prefixes for filter i come from XmlDSigNameSpace plus prefix plus
                // .i.Key and .Value, each itself an indexed list; for a single document and filter
                // 0 that is XmlDSigNameSpace.0.Key, then XmlDSigNameSpace.0.Key.0 and so on.
                LinkedList<String> namespaceNameList =
                    readIndexedParams("XmlDSigNameSpace" + paramPrefixName + '.' + i + ".Key");
                LinkedList<String> namespaceUriList =
                    readIndexedParams("XmlDSigNameSpace" + paramPrefixName + '.' + i + ".Value");
                int nsNameCount = namespaceNameList.size();
                int nsUriCount = namespaceUriList.size();
                // Keys and values are paired by position, so their counts must match.
                if (nsNameCount != nsUriCount)
                    throw new SecSignerException(
                          "Inconsistent paramters: Submitted "
                        + nsNameCount
                        + " "
                        + "XmlDSigNameSpace"
                        + paramPrefixName
                        + '.'
                        + i
                        + ".Keys and "
                        + nsUriCount
                        + " "
                        + "XmlDSigNameSpace"
                        + paramPrefixName
                        + '.'
                        + i
                        + ".Values.");

                // Stays null when the filter declares no namespaces.
                XmlNameSpaceDef[] namespaceDefs =
                    nsNameCount > 0 ? new XmlNameSpaceDef[nsNameCount] : null;
                for (int j = 0; j < nsNameCount; ++j) {
                    namespaceDefs[j] =
                        new XmlNameSpaceDef(namespaceNameList.get(j), namespaceUriList.get(j));
                }

                try {
                    XPathTransformFilter xpathTransformFilter = new XPathTransformFilter();
                    String method = xpathTransformMethodList.get(i);
                    // Integer.valueOf fails on non-numbers; the catch below wraps that, like every
                    // other failure in this block, into a SecSignerException.
                    int transformMethod = Integer.valueOf(method);
                    // 0 = intersect, 1 = subtract, 2 = union
                    if(transformMethod != 0
                        && transformMethod != 1
                        && transformMethod != 2
                    )
                    throw new SecSignerException("Paramter XmlDSigTransformMethod can only take values 0 (intersect), 1 (subtract), or 2 (union).");
                    xpathTransformFilter.setTransformMethod(transformMethod);
                    //a Base64 encoded String is uses the ASCII code only, the XML code points may be represented by means of UTF-8 only
                    String xPathExpr = xpathExpressionList.get(i);
                    // Only expressions from the Base64 lists are decoded, as UTF-8.
                    if(noLegacyXPathExpression == 1) // use the new version
                        xPathExpr = new String(ByteCodec.decodeBase64(xPathExpr), StandardCharsets.UTF_8);
                    if(xPathExpr == null)
                      throw new NullPointerException("xpath-expression " + i + " is null");
                    xpathTransformFilter.setXPathExpression(xPathExpr);
                    xpathTransformFilter.setNameSpacePrefixDefs(namespaceDefs);
                    xpathTransformFilterList.add(xpathTransformFilter);
                   Log.debug(
                          "XPathTransformFilter."
                        + i
                        + '='
                        + transformMethod
                        + ", "
                        + xPathExpr
                        + (null == namespaceDefs ? "" : ", [namespace def map]"));
                } catch (Exception e) {
                    // The new exception carries only the original's toString text, not the
                    // original as its cause.
                    throw new SecSignerException("" + e);
                }
            }
            result = xpathTransformFilterList.toArray(new XPathTransformFilter[0]);
        }
        return result;
    }

  /**
   * Make a quiet GET request using the given URL.  
   * The answer of the webserver is ignored and not shown to the user.
   * 
   * @param getUrl to call
   */
    protected static void retrieveUrlQuietly(String getUrl) 
         throws StatusException, IOException {
      // Each call builds a fresh RetrievalContext seeded from a new Random. The response is
      // discarded, while StatusException and IOException reach the caller.
      Log.debug("Will retrieve the content of the URL " + getUrl + " but will not display the answer of the web server anywhere.");
      UrlRetriever.retrieve(getUrl, true, new RetrievalContext(new SeededRandom(new Random())), 
          1, 
          Integer.MAX_VALUE, false);
    }
    
    private final URL getCodeBase() {
        // null when no WebRunCodeBase was given or it could not be parsed.
        return webRunCodeBase;
    }

    /**
     * Returns the path of the folder that holds the program archive file "SecSigner.jar".
     *
     * @return the path of the program archive's folder
     * @throws SecSignerException if the program archive is not found
     */
    protected static String getProgramArchivePath() throws SecSignerException {
        // Used by the constructor for the proxy authenticator and by runSigning for the SecSigner;
        // the search for the folder holding SecSigner.jar is left to DebugDumper.
        String programArchivePath;
        try {
            programArchivePath =
                new DebugDumper().getArchiveDirectory("SecSigner.jar").getAbsolutePath();
        }
        catch (IOException e) {
            Log.exception(e);
            throw new SecSignerException("Program archive not found: " + e.getMessage());
        }
        return programArchivePath;
    }

    /**
     * Saves one signature through a file dialog; finishSigning runs one instance per signature on
     * the Swing event thread through invokeAndWait.
     */
    class SignatureSaver implements Runnable {
        private byte[] signatureBytes;
        private String suggestedFileName;

        /**
         * Keeps the given array reference and the suggested name for run.
         */
        public SignatureSaver(byte[] signatureBytes, String suggestedFileName) {
            this.signatureBytes = signatureBytes;
            this.suggestedFileName = suggestedFileName;
        }

        /**
         * Cancelling the dialog writes nothing; write errors are logged and not rethrown, so
         * invokeAndWait returns normally.
         */
        @Override
        public void run() {
            try {
                FileSelectionDialog fd =
                    new FileSelectionDialog(
                        (Frame) null,
                        MessageResources.getText(10350002),
                        1,
                        0,
                        null);
                // Preselects the name built in finishSigning, for example doc.pdf.pkcs7.
                fd.setSelectedFileName(suggestedFileName);
                fd.showDialog();
                File f = fd.getSelectedFile();
                if (null != f) {
                    DebugDumper.writeFileBytes(f, signatureBytes);
                }
            } catch (Exception e) {
                Log.exception(e);
                Log.error("Could not save the signature to file: " + e);
            }
        }
    } // of SignatureSaver

}
