package welroren.secsignersigg;

/**
 * Was eine Karte ueber sich sagt: ihren Namen, ihre Nummer und ihren Kartenleser (jeweils null,
 * wenn sie keine hat).
 */
public class CardInfo {
	private final String name;
	private final String number;
	private final String readerName;
	private final String readerFirmwareVersion;

	/**
	 * Number, reader name and reader firmware stay null.
	 */
	public CardInfo(String name) {
		this(name, null, null, null);
	}

	/**
	 * Any argument may be null.
	 */
	public CardInfo(String name, String number, String readerName, String readerFirmwareVersion) {
		this.name = name;
		this.number = number;
		this.readerName = readerName;
		this.readerFirmwareVersion = readerFirmwareVersion;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getReaderName() {
		return readerName;
	}

	public String getReaderFirmwareVersion() {
		return readerFirmwareVersion;
	}
}
