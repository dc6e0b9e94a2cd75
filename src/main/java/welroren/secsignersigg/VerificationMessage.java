package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;

import welroren.secsignerext.MessageResources;

/**
 * Ein Eintrag des Pruefberichts: ein Code (14 Trenner, 2xxx und 3000 Ueberschriften, 4xxx in
 * Ordnung, 5xxx Warnung, 6xxx Fehler, sonst Angabe) mit einem Wert. Der Text eines Codes steht
 * im Katalog unter 60000000 + Code.
 */
public class VerificationMessage {
	private final int code;
	private final String value;
	private final int valueCode;
	private String color;

	public VerificationMessage(int code) {
		this(code, (String) null);
	}

	public VerificationMessage(int code, String value) {
		this.code = code;
		this.value = value;
		this.valueCode = 0;
	}

	public VerificationMessage(int code, Date value) {
		// A null date gives a null value, so toString prints the text alone.
		this(code, null == value ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(value));
	}

	/**
	 * @param valueCode der Code, dessen Text der Wert ist
	 */
	public VerificationMessage(int code, int valueCode) {
		this.code = code;
		this.value = null;
		// valueCode 0 marks a plain value, so code 0 can never be used as a value text.
		this.valueCode = valueCode;
	}

	public int getCode() {
		return code;
	}

	public boolean isSeparator() {
		return 14 == code;
	}

	public boolean isHeading() {
		return 3000 == code || (code >= 2000 && code < 3000);
	}

	/** @return ob der Eintrag den ganzen Bericht oder sein Ergebnis ueberschreibt. */
	public boolean isMainHeading() {
		return 3000 == code || 2006 == code || 2012 == code;
	}

	/** @param lang die Sprache; der Katalog ist deutsch */
	public String getText(String lang) {
		// lang is ignored. For example, code 6022 reads catalog key 60006022.
		return MessageResources.getText(60000000 + code);
	}

	/** @return der Wert, oder null. */
	public String getValueText(String lang) {
		return 0 != valueCode ? MessageResources.getText(60000000 + valueCode) : value;
	}

	/** @param color die Hintergrundfarbe, hexadezimal ohne "#" */
	public void setColor(String color) {
		this.color = color;
	}

	/** @return die Hintergrundfarbe der Bezeichnung: gruen in Ordnung, gelb Warnung, rot Fehler. */
	public String getColor() {
		// A color set by setColor overrides the ranges. Codes outside 4000 to 6999 get grey.
		if (null != color)
			return color;
		if (code >= 4000 && code < 5000)
			return "c8fdcd";
		if (code >= 5000 && code < 6000)
			return "fdf5b0";
		if (code >= 6000 && code < 7000)
			return "fdc8c8";
		return "eeeeee";
	}

	public String getValueColor() {
		// The value cell takes the label color for codes of 4000 and above (grey beyond 6999) or
		// for an explicit color. Separators, headings and details stay white.
		return null != color || code >= 4000 ? getColor() : "ffffff";
	}

	@Override
	public String toString() {
		String valueText = getValueText(null);
		return getText(null) + (null == valueText ? "" : " " + valueText);
	}
}
