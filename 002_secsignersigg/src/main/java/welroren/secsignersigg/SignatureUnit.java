package welroren.secsignersigg;

/**
 * Eine Signiereinheit einer Karte: ein Schluessel mit seinem Zertifikat (bei einem
 * Schluesselspeicher ein Alias).
 */
public class SignatureUnit {
	private final int index;
	private final String name;

	public SignatureUnit(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
