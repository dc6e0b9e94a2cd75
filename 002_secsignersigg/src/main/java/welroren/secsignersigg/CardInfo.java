package welroren.secsignersigg;

/**
 * Was eine Karte ueber sich sagt: ihren Namen.
 */
public class CardInfo {
	private final String name;

	public CardInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
