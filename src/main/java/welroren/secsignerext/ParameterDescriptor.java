package welroren.secsignerext;

/**
 * A parameter of a SOAP operation as the WSDL declares it: its Java type and element name.
 */
public class ParameterDescriptor {
	private final Class type;
	private final String name;

	/**
	 * Both values are stored as given and never checked.
	 */
	public ParameterDescriptor(Class type, String name) {
		this.type = type;
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
