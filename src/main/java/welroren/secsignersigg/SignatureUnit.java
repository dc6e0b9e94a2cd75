package welroren.secsignersigg;

/**
 * Eine Signiereinheit einer Karte: ein Schluessel mit seinem Zertifikat (bei einem
 * Schluesselspeicher ein Alias).
 */
public class SignatureUnit {
	private final String name;

	/**
	 * A null name is kept, and toString then returns null.
	 */
	public SignatureUnit(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
