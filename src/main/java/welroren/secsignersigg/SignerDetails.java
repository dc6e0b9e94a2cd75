package welroren.secsignersigg;

import java.util.Date;

/**
 * Angaben zur Person des Unterzeichners aus seinem Zertifikat: Geburtsdatum, Geburtsname,
 * Titel und Beschreibung.
 */
public class SignerDetails {
	private final Date date;
	private final String name;
	private final String title;
	private final String remark;

	/**
	 * Keeps the values as given, nulls included; the Date is stored and returned as the same
	 * mutable object.
	 */
	public SignerDetails(Date date, String name, String title, String remark) {
		this.date = date;
		this.name = name;
		this.title = title;
		this.remark = remark;
	}

	public Date getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getRemark() {
		return remark;
	}
}
