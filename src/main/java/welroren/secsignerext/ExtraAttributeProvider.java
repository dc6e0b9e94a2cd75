package welroren.secsignerext;

/**
 * A {@link SoapDefinable} that names further attributes to encode beside its defAttributes.
 */
public interface ExtraAttributeProvider {
	/**
	 * The returned names are encoded in addition to the defAttributes, not instead of them.
	 */
	String[] getExtraAttributes();
}
