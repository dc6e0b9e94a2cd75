package welroren.secsignersigg;

/**
 * Constants of the signer's public interface.
 */
public class SecSignerConstants {
	/** The document types of the parameter DocumentType. */
	public static final Integer SIGNDATATYPE_BINARY = 0;
	public static final Integer SIGNDATATYPE_PLAINTEXT = 1;
	public static final Integer SIGNDATATYPE_HTML = 2;
	public static final Integer SIGNDATATYPE_RTF = 3;
	public static final Integer SIGNDATATYPE_PDF = 4;
	public static final Integer SIGNDATATYPE_XML = 5;
	public static final Integer SIGNDATATYPE_IMAGE = 6;
	public static final Integer SIGNDATATYPE_ZIP = 7;
	/**
	 * The codes run from 0 to 8 without gaps, so a new type would take 9.
	 */
	public static final Integer SIGNDATATYPE_ZKS = 8;

	/** The configurations that {@link welroren.secsignerext.ConfigSelector} chooses from. */
	public enum ConfigVariant {
		/**
		 * Declaration order fixes ordinal() and the order of values(), so reordering changes both.
		 */
		CONFIG_A, CONFIG_B, CONFIG_C
	}
}
