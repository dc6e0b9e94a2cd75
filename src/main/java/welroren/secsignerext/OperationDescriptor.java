package welroren.secsignerext;

/**
 * A SOAP operation as the WSDL declares it: its name, its parameters and the class of its
 * result. The type name, the name with a capital first letter, names the operation's types and
 * messages (for "sign": SignReq, SignRes, SignResult).
 */
public class OperationDescriptor {
	private final String name;
	private final ParameterDescriptor[] parameters;
	private final Class resultClass;

	public OperationDescriptor(String name, ParameterDescriptor[] parameters, Class resultClass) {
		this.name = name;
		this.parameters = parameters;
		this.resultClass = resultClass;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		// An empty name makes charAt throw StringIndexOutOfBoundsException, a null name
		// NullPointerException; only the first character changes case.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public ParameterDescriptor[] getParameters() {
		return parameters;
	}

	public Class getResultClass() {
		return resultClass;
	}
}
