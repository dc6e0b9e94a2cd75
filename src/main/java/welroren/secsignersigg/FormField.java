package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Ein Feld des Formulars (/AcroForm) eines PDF-Dokuments.
 */
public class FormField {
	/** Das Feldverzeichnis. */
	protected PdfDictionary dictionary;
	/** Der volle Name (Namen der Eltern mit Punkten davor), oder null fuer /T allein. */
	private String qualifiedName;

	protected FormField(PdfDictionary dictionary) throws ParseException {
		// Every instance holds a dictionary; a null one is rejected with offset 0.
		if (null == dictionary)
			throw new ParseException("No field dictionary.", 0);
		this.dictionary = dictionary;
	}

	/**
	 * @return der volle Name des Felds.
	 */
	public String getFieldName() {
		PdfValue name = dictionary.getDirect("T");
		// The qualified name is set only by find. Otherwise the partial /T is used, or "" when /T
		// is missing or not a text string.
		return null != qualifiedName ? qualifiedName : name instanceof PdfTextString ? ((PdfTextString) name).asText() : "";
	}

	/**
	 * Durchsucht die Felder des Formulars (/Fields, /Kids).
	 *
	 * @param name der volle Name des Felds
	 * @return das Feld, als {@link FormTextField} (/Tx) oder {@link FormButtonField} (/Btn); oder
	 *         null, wenn das Dokument kein solches Feld hat.
	 */
	static FormField find(PdfDocument document, String name) throws ParseException {
		PdfDictionary form = document.getAcroForm();
		// The search starts at the top-level /Fields with no prefix and no inherited type.
		return null == form ? null : find(document, form.get(document, "Fields"), "", null, name);
	}

	private static FormField find(PdfDocument document, PdfValue fields, String prefix, String inheritedType, String name) throws ParseException {
		if (!(fields instanceof PdfArray))
			return null;
		for (int i = 0; i < ((PdfArray) fields).size(); i++) {
			PdfValue value = document.resolve(((PdfArray) fields).get(i));
			if (!(value instanceof PdfDictionary))
				continue;
			PdfDictionary field = (PdfDictionary) value;
			PdfValue partial = field.get(document, "T");
			PdfValue type = field.get(document, "FT");
			// A field without its own /FT inherits its parent's type.
			String fieldType = type instanceof PdfName ? ((PdfName) type).asText() : inheritedType;
			// A field without a text /T is skipped together with its kids.
			if (!(partial instanceof PdfStringLike))
				continue;
			// With prefix "form." and /T "name" the full name is "form.name".
			String fullName = prefix + ((PdfStringLike) partial).asText();
			if (fullName.equals(name)) {
				FormField found = "Tx".equals(fieldType) ? new FormTextField(field) : "Btn".equals(fieldType) ? new FormButtonField(field) : new FormField(field);
				found.qualifiedName = fullName;
				return found;
			}
			// The search is depth-first in array order; the first match wins.
			FormField found = find(document, field.get(document, "Kids"), fullName + ".", fieldType, name);
			if (null != found)
				return found;
		}
		return null;
	}

	/**
	 * @return das Widget des Felds: das Feld selbst, wenn es ein Rechteck hat, sonst sein erstes
	 *         Kind.
	 */
	private PdfDictionary getWidget(PdfDocument document) throws ParseException {
		PdfValue kids = dictionary.get(document, "Kids");
		// The field is its own widget when it has a Rect or no kids.
		if (dictionary.containsKey("Rect") || !(kids instanceof PdfArray) || ((PdfArray) kids).size() == 0)
			return dictionary;
		return (PdfDictionary) document.resolve(((PdfArray) kids).get(0));
	}

	/**
	 * @return das Rechteck des Felds auf seiner Seite.
	 */
	PdfRectangle getRectangle(PdfDocument document) throws ParseException, FormFieldException {
		PdfValue rect = getWidget(document).get(document, "Rect");
		if (!(rect instanceof PdfArray))
			throw new FormFieldException("The form field " + getFieldName() + " has no Rect.");
		return PdfRectangle.fromArray((PdfArray) rect);
	}

	/**
	 * @return die Seite des Felds (ab 0).
	 */
	int getPageIndex(PdfDocument document) throws ParseException, FormFieldException, IOException {
		// A negative page means the widget is on no page.
		int page = document.getPageOf(getWidget(document));
		if (page < 0)
			throw new FormFieldException("The form field " + getFieldName() + " is on no page.");
		return page;
	}
}
