package welroren.pdf;

import java.io.Serializable;

/**
 * The settings of one PDF document's visible signature (the stamp on the page), as the Web-Start
 * signer reads them from its parameters. A bean that is also mapped to and from SOAP.
 */
public class PDFAnnotationDataItem implements Serializable {
	/**
	 * Kept fixed so that serialized items still read after fields are added or removed: missing
	 * fields take their defaults and unknown ones are dropped. Changing it makes items serialized
	 * before unreadable. The class relies on the implicit public no-argument constructor; adding a
	 * constructor with arguments removes it unless a no-argument one is written too.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether the signature is shown on the page */
	private boolean pdfDisplayAnnotation;
	/** The icon shown beside the signer's name */
	private byte[] pdfSignatureSignerIcon;
	/** Whether the signer icon is shown */
	private boolean pdfShowSignerIcon;
	/** Whether the signer icon takes the full height of the stamp */
	private boolean pdfShowSignerIconAsHighAsAnnotation;
	/** The background image of the stamp */
	private byte[] pdfSigBackgroundImage;
	/** Whether the stamp's background is transparent */
	private boolean pdfTransparentBackground;
	/** The font size of the stamp's text */
	private int pdfSigFontSize;
	/** Whether the contact info is shown */
	private boolean pdfSigShowContactInfo;
	/** The signer's contact info */
	private String pdfSigContactInfo;
	/** The kind of the contact info */
	private int pdfSigAnnotContactInfoTypeId;
	/** The place of signing */
	private String pdfSigLocation;
	/** The position of the stamp */
	private int pdfSigPosition;
	/** The width of the stamp */
	private int pdfSigWidth;
	/** The height of the stamp */
	private int pdfSigHeight;
	/** The reason for signing */
	private String pdfSigReason;
	/** Whether the date of signing is shown */
	private boolean pdfSigShowDate;
	/** The signer's initials */
	private String pdfSigUserInitial;
	/** The addition to the signer's name when signing by procuration */
	private String procurationSignerNameAddition;
	/** The description shown in the stamp */
	private String pdfSigDescription;
	/** Whether the text is drawn over the background image */
	private boolean pdfSigBackgroundImageTextOverlay;
	/** The image of the signer's handwritten signature */
	private byte[] pdfSigUserSignatureImage;
	/** Whether the signature image is the background */
	private boolean pdfSigUserSignatureImageAsBackgroundImage;
	/** The page the stamp is placed on */
	private int pdfSignaturePositionOnPage;
	/** Page, x and y of the stamp */
	private int[] pdfSigPositionArray;
	/** Whether x and y are percents of the page size */
	private boolean pdfSignaturePositionUsesPercent;
	/** The padding inside the stamp */
	private int pdfSigPadding;
	/** Whether the stamp's elements are scaled to its size */
	private boolean pdfSigScaleAnnotElements;
	/** The form field that takes the stamp */
	private String pdfSigPositionInFormField;
	/** The outline entry whose page takes the stamp */
	private String pdfSigPositionInOutlineName;
	/** The font size of the initials */
	private int pdfSigInitialFontSize;
	/** Whether the initials are in a handwriting font */
	private boolean pdfSigInitialHandwritingFontFace;
	/** Red, green and blue of the text */
	private float[] pdfSigFontColor;
	/** Red, green and blue of the background */
	private float[] pdfSigBackgroundColor;
	/** Whether the stamp's fields are labelled */
	private boolean pdfSigAnnotLabels;
	/** The text on the page beside which the stamp is placed */
	private String sigPosKeyword;
	/** The alignment of the stamp to the keyword */
	private int sigPosAlignment;
	/** The estimated size of the stamp in bytes */
	private int estimatedAnnotSize;

	/**
	 * A new item has every flag false, every number 0 and every text, image, array and color null,
	 * so the stamp is off until this is set true.
	 */
	public void setPdfDisplayAnnotation(boolean pdfDisplayAnnotation) {
		this.pdfDisplayAnnotation = pdfDisplayAnnotation;
	}

	/**
	 * Booleans are read through is-getters; bean mapping pairs setX with isX or getX by name, so
	 * renaming either side drops the property from the mapping.
	 */
	public boolean isPdfDisplayAnnotation() {
		return pdfDisplayAnnotation;
	}

	/**
	 * Image arrays are kept by reference, not copied: changes the caller makes later show up here,
	 * and the getter hands out the same array.
	 */
	public void setPdfSignatureSignerIcon(byte[] pdfSignatureSignerIcon) {
		this.pdfSignatureSignerIcon = pdfSignatureSignerIcon;
	}

	public byte[] getPdfSignatureSignerIcon() {
		return pdfSignatureSignerIcon;
	}

	public void setPdfShowSignerIcon(boolean pdfShowSignerIcon) {
		this.pdfShowSignerIcon = pdfShowSignerIcon;
	}

	public boolean isPdfShowSignerIcon() {
		return pdfShowSignerIcon;
	}

	public void setPdfShowSignerIconAsHighAsAnnotation(boolean pdfShowSignerIconAsHighAsAnnotation) {
		this.pdfShowSignerIconAsHighAsAnnotation = pdfShowSignerIconAsHighAsAnnotation;
	}

	public boolean isPdfShowSignerIconAsHighAsAnnotation() {
		return pdfShowSignerIconAsHighAsAnnotation;
	}

	public void setPdfSigBackgroundImage(byte[] pdfSigBackgroundImage) {
		this.pdfSigBackgroundImage = pdfSigBackgroundImage;
	}

	public byte[] getPdfSigBackgroundImage() {
		return pdfSigBackgroundImage;
	}

	public void setPdfTransparentBackground(boolean pdfTransparentBackground) {
		this.pdfTransparentBackground = pdfTransparentBackground;
	}

	public boolean isPdfTransparentBackground() {
		return pdfTransparentBackground;
	}

	/**
	 * No range check; 0, the default, and negative sizes are stored as given.
	 */
	public void setPdfSigFontSize(int pdfSigFontSize) {
		this.pdfSigFontSize = pdfSigFontSize;
	}

	public int getPdfSigFontSize() {
		return pdfSigFontSize;
	}

	public void setPdfSigShowContactInfo(boolean pdfSigShowContactInfo) {
		this.pdfSigShowContactInfo = pdfSigShowContactInfo;
	}

	public boolean isPdfSigShowContactInfo() {
		return pdfSigShowContactInfo;
	}

	public void setPdfSigContactInfo(String pdfSigContactInfo) {
		this.pdfSigContactInfo = pdfSigContactInfo;
	}

	public String getPdfSigContactInfo() {
		return pdfSigContactInfo;
	}

	public void setPdfSigAnnotContactInfoTypeId(int pdfSigAnnotContactInfoTypeId) {
		this.pdfSigAnnotContactInfoTypeId = pdfSigAnnotContactInfoTypeId;
	}

	public int getPdfSigAnnotContactInfoTypeId() {
		return pdfSigAnnotContactInfoTypeId;
	}

	public void setPdfSigLocation(String pdfSigLocation) {
		this.pdfSigLocation = pdfSigLocation;
	}

	public String getPdfSigLocation() {
		return pdfSigLocation;
	}

	public void setPdfSigPosition(int pdfSigPosition) {
		this.pdfSigPosition = pdfSigPosition;
	}

	public int getPdfSigPosition() {
		return pdfSigPosition;
	}

	/**
	 * Width and height are stored unchecked and stay 0 until set.
	 */
	public void setPdfSigWidth(int pdfSigWidth) {
		this.pdfSigWidth = pdfSigWidth;
	}

	public int getPdfSigWidth() {
		return pdfSigWidth;
	}

	public void setPdfSigHeight(int pdfSigHeight) {
		this.pdfSigHeight = pdfSigHeight;
	}

	public int getPdfSigHeight() {
		return pdfSigHeight;
	}

	public void setPdfSigReason(String pdfSigReason) {
		this.pdfSigReason = pdfSigReason;
	}

	public String getPdfSigReason() {
		return pdfSigReason;
	}

	public void setPdfSigShowDate(boolean pdfSigShowDate) {
		this.pdfSigShowDate = pdfSigShowDate;
	}

	public boolean isPdfSigShowDate() {
		return pdfSigShowDate;
	}

	public void setPdfSigUserInitial(String pdfSigUserInitial) {
		this.pdfSigUserInitial = pdfSigUserInitial;
	}

	public String getPdfSigUserInitial() {
		return pdfSigUserInitial;
	}

	public void setProcurationSignerNameAddition(String procurationSignerNameAddition) {
		this.procurationSignerNameAddition = procurationSignerNameAddition;
	}

	public String getProcurationSignerNameAddition() {
		return procurationSignerNameAddition;
	}

	public void setPdfSigDescription(String pdfSigDescription) {
		this.pdfSigDescription = pdfSigDescription;
	}

	public String getPdfSigDescription() {
		return pdfSigDescription;
	}

	public void setPdfSigBackgroundImageTextOverlay(boolean pdfSigBackgroundImageTextOverlay) {
		this.pdfSigBackgroundImageTextOverlay = pdfSigBackgroundImageTextOverlay;
	}

	public boolean isPdfSigBackgroundImageTextOverlay() {
		return pdfSigBackgroundImageTextOverlay;
	}

	public void setPdfSigUserSignatureImage(byte[] pdfSigUserSignatureImage) {
		this.pdfSigUserSignatureImage = pdfSigUserSignatureImage;
	}

	public byte[] getPdfSigUserSignatureImage() {
		return pdfSigUserSignatureImage;
	}

	public void setPdfSigUserSignatureImageAsBackgroundImage(boolean pdfSigUserSignatureImageAsBackgroundImage) {
		this.pdfSigUserSignatureImageAsBackgroundImage = pdfSigUserSignatureImageAsBackgroundImage;
	}

	public boolean isPdfSigUserSignatureImageAsBackgroundImage() {
		return pdfSigUserSignatureImageAsBackgroundImage;
	}

	public void setPdfSignaturePositionOnPage(int pdfSignaturePositionOnPage) {
		this.pdfSignaturePositionOnPage = pdfSignaturePositionOnPage;
	}

	public int getPdfSignaturePositionOnPage() {
		return pdfSignaturePositionOnPage;
	}

	/**
	 * Stored as given with no length check; the field comment expects page, x and y, which are
	 * percents when pdfSignaturePositionUsesPercent is set.
	 */
	public void setPdfSigPositionArray(int[] pdfSigPositionArray) {
		this.pdfSigPositionArray = pdfSigPositionArray;
	}

	public int[] getPdfSigPositionArray() {
		return pdfSigPositionArray;
	}

	public void setPdfSignaturePositionUsesPercent(boolean pdfSignaturePositionUsesPercent) {
		this.pdfSignaturePositionUsesPercent = pdfSignaturePositionUsesPercent;
	}

	public boolean isPdfSignaturePositionUsesPercent() {
		return pdfSignaturePositionUsesPercent;
	}

	public void setPdfSigPadding(int pdfSigPadding) {
		this.pdfSigPadding = pdfSigPadding;
	}

	public int getPdfSigPadding() {
		return pdfSigPadding;
	}

	public void setPdfSigScaleAnnotElements(boolean pdfSigScaleAnnotElements) {
		this.pdfSigScaleAnnotElements = pdfSigScaleAnnotElements;
	}

	public boolean isPdfSigScaleAnnotElements() {
		return pdfSigScaleAnnotElements;
	}

	public void setPdfSigPositionInFormField(String pdfSigPositionInFormField) {
		this.pdfSigPositionInFormField = pdfSigPositionInFormField;
	}

	public String getPdfSigPositionInFormField() {
		return pdfSigPositionInFormField;
	}

	public void setPdfSigPositionInOutlineName(String pdfSigPositionInOutlineName) {
		this.pdfSigPositionInOutlineName = pdfSigPositionInOutlineName;
	}

	public String getPdfSigPositionInOutlineName() {
		return pdfSigPositionInOutlineName;
	}

	public void setPdfSigInitialFontSize(int pdfSigInitialFontSize) {
		this.pdfSigInitialFontSize = pdfSigInitialFontSize;
	}

	public int getPdfSigInitialFontSize() {
		return pdfSigInitialFontSize;
	}

	public void setPdfSigInitialHandwritingFontFace(boolean pdfSigInitialHandwritingFontFace) {
		this.pdfSigInitialHandwritingFontFace = pdfSigInitialHandwritingFontFace;
	}

	public boolean isPdfSigInitialHandwritingFontFace() {
		return pdfSigInitialHandwritingFontFace;
	}

	/**
	 * Stored by reference; neither the count of three components nor their range is checked.
	 */
	public void setPdfSigFontColor(float[] pdfSigFontColor) {
		this.pdfSigFontColor = pdfSigFontColor;
	}

	public float[] getPdfSigFontColor() {
		return pdfSigFontColor;
	}

	/**
	 * Same as the font color: kept by reference, not checked.
	 */
	public void setPdfSigBackgroundColor(float[] pdfSigBackgroundColor) {
		this.pdfSigBackgroundColor = pdfSigBackgroundColor;
	}

	public float[] getPdfSigBackgroundColor() {
		return pdfSigBackgroundColor;
	}

	public void setPdfSigAnnotLabels(boolean pdfSigAnnotLabels) {
		this.pdfSigAnnotLabels = pdfSigAnnotLabels;
	}

	public boolean isPdfSigAnnotLabels() {
		return pdfSigAnnotLabels;
	}

	public void setSigPosKeyword(String sigPosKeyword) {
		this.sigPosKeyword = sigPosKeyword;
	}

	public String getSigPosKeyword() {
		return sigPosKeyword;
	}

	public void setSigPosAlignment(int sigPosAlignment) {
		this.sigPosAlignment = sigPosAlignment;
	}

	public int getSigPosAlignment() {
		return sigPosAlignment;
	}

	/**
	 * Only stored; nothing here derives it from the other settings, and it stays 0 until set.
	 */
	public void setEstimatedAnnotSize(int estimatedAnnotSize) {
		this.estimatedAnnotSize = estimatedAnnotSize;
	}

	public int getEstimatedAnnotSize() {
		return estimatedAnnotSize;
	}
}
