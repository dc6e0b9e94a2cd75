package welroren.secsignerext;

/**
 * A class that names the attributes which {@link SoapBeanMapper} encodes.
 */
public interface SoapDefinable {
	/**
	 * Each name returned is one attribute that SoapBeanMapper encodes.
	 */
	String[] getDefAttributes();
}
