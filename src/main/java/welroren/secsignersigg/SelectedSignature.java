package welroren.secsignersigg;

/**
 * Die in der Pruef-Sequenz gewaehlte Signatur, mit ihrer Beschriftung (z.B. dem Namen des
 * Unterzeichners).
 */
public class SelectedSignature {
	private final String label;

	/**
	 * The label is stored as given; null is not rejected.
	 */
	public SelectedSignature(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
