package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes the XML Schema part of the WSDL, describing Java types the way {@link SoapBeanMapper}
 * encodes them, and builds SOAP faults.
 */
public class SchemaWriter {
	/** The XML Schema types of the classes that SoapBeanMapper writes as one text. */
	private static final Map<Class, String> SIMPLE_TYPES = new HashMap<Class, String>();

	static {
		// Primitive and wrapper classes are both keys, so getters of either kind map to the same
		// XML Schema type; char and Character are written as strings.
		SIMPLE_TYPES.put(String.class, "xsd:string");
		SIMPLE_TYPES.put(Character.class, "xsd:string");
		SIMPLE_TYPES.put(char.class, "xsd:string");
		SIMPLE_TYPES.put(Boolean.class, "xsd:boolean");
		SIMPLE_TYPES.put(boolean.class, "xsd:boolean");
		SIMPLE_TYPES.put(Byte.class, "xsd:byte");
		SIMPLE_TYPES.put(byte.class, "xsd:byte");
		SIMPLE_TYPES.put(Short.class, "xsd:short");
		SIMPLE_TYPES.put(short.class, "xsd:short");
		SIMPLE_TYPES.put(Integer.class, "xsd:int");
		SIMPLE_TYPES.put(int.class, "xsd:int");
		SIMPLE_TYPES.put(Long.class, "xsd:long");
		SIMPLE_TYPES.put(long.class, "xsd:long");
		SIMPLE_TYPES.put(Float.class, "xsd:float");
		SIMPLE_TYPES.put(float.class, "xsd:float");
		SIMPLE_TYPES.put(Double.class, "xsd:double");
		SIMPLE_TYPES.put(double.class, "xsd:double");
		SIMPLE_TYPES.put(BigInteger.class, "xsd:integer");
		SIMPLE_TYPES.put(BigDecimal.class, "xsd:decimal");
		SIMPLE_TYPES.put(Date.class, "xsd:dateTime");
		// byte[] must be listed here because describeType checks this map before isArray. This
		// makes a byte array one Base64 element instead of a sequence of xsd:byte elements.
		SIMPLE_TYPES.put(byte[].class, "xsd:base64Binary");
	}

	/**
	 * Builds a SOAP 1.1 envelope holding a server fault.
	 *
	 * @param code the status code, sent as detail/StatusCode
	 * @param message the fault string
	 * @param detail more detail to add, or null
	 * @return the envelope in UTF-8, without XML declaration.
	 */
	public static byte[] buildFault(int code, String message, SoapElement detail) throws StatusException, UnsupportedEncodingException {
		SoapElement envelope = new SoapElement("soapenv", "Envelope");
		envelope.addNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		SoapElement body = new SoapElement("soapenv", "Body");
		envelope.addChild(body);
		SoapElement fault = new SoapElement("soapenv", "Fault");
		body.addChild(fault);
		fault.addChild(textElement("faultcode", "soapenv:Server"));
		fault.addChild(textElement("faultstring", message));
		SoapElement faultDetail = new SoapElement(null, "detail");
		fault.addChild(faultDetail);
		faultDetail.addChild(textElement("StatusCode", Integer.toString(code)));
		// With a null detail, the detail element holds only StatusCode.
		if (null != detail)
			faultDetail.addChild(detail);
		try {
			return envelope.toXml().getBytes("UTF-8");
		}
		catch (ParseException e) {
			throw new StatusException("Could not encode the SOAP fault: " + e.getMessage());
		}
	}

	private static SoapElement textElement(String name, String text) {
		SoapElement element = new SoapElement(null, name);
		element.addValue(new SoapValue(text));
		return element;
	}

	/**
	 * Adds a top-level declaration to the schema unless one of its name is there already.
	 *
	 * @param names the names declared so far; the name of decl is added
	 */
	public static void addToSchema(SoapElement schema, SoapElement decl, Set<String> names) {
		// Set.add returns false for a name already present, so the first declaration of a name
		// wins and later ones are dropped, even if they differ.
		if (names.add(decl.getAttribute("name")))
			schema.addChild(decl);
	}

	/**
	 * Describes how SoapBeanMapper writes a value of the given type. A simple type (text,
	 * number, date, byte[] as Base64) gives an optional xsd:element of that name. An array gives
	 * an xsd:complexType of that name with a sequence of elements named name + "Elem"; a bean
	 * gives one with an element for each of its getters. The types of bean elements and array
	 * elements are added to the schema: a bean's type is named after its class, e.g.
	 * "SignatureRecordType", an array's after its element.
	 *
	 * @throws StatusException for a type that SoapBeanMapper cannot encode.
	 */
	public static SoapElement describeType(Class type, String name, SoapElement schema, Set<String> names) throws StatusException {
		// Enums are checked before the map and declared as plain strings.
		String simpleType = type.isEnum() ? "xsd:string" : SIMPLE_TYPES.get(type);
		if (null != simpleType) {
			SoapElement element = new SoapElement("xsd", "element");
			element.setAttribute("name", name);
			element.setAttribute("type", simpleType);
			element.setAttribute("minOccurs", "0");
			return element;
		}
		// Any remaining primitive, any interface and any java.* class, such as a collection, has
		// no encoding here.
		if (type.isPrimitive() || type.isInterface() || type.getName().startsWith("java."))
			throw new StatusException("The type " + type.getName() + " of " + name + " cannot be described for SOAP.");

		SoapElement complexType = new SoapElement("xsd", "complexType");
		complexType.setAttribute("name", name);
		if (type.isArray()) {
			SoapElement sequence = new SoapElement("xsd", "sequence");
			complexType.addChild(sequence);
			// Member types are described recursively, so nested bean and array types are added to
			// the schema before this type is returned.
			SoapElement element = describeMember(type.getComponentType(), name + "Elem", schema, names);
			element.setAttribute("maxOccurs", "unbounded");
			sequence.addChild(element);
		}
		else {
			SoapElement all = new SoapElement("xsd", "all");
			complexType.addChild(all);
			String[] attributes = SoapBeanMapper.getDefAttributes(type);
			Method[] methods = type.getMethods();
			// sorted, so that the WSDL is the same on every run
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method method : methods) {
				String methodName = method.getName();
				// The prefix length is cut off the getter name and the first letter upper-cased,
				// e.g. "getSignerName" gives "SignerName" and "isValid" gives "Valid".
				int prefix = methodName.startsWith("get") ? 3 : methodName.startsWith("is") ? 2 : 0;
				if (prefix > 0 && SoapBeanMapper.matchesAttribute(methodName, attributes) && 0 == method.getParameterCount()) {
					String attributeName = methodName.substring(prefix);
					attributeName = attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1);
					all.addChild(describeMember(method.getReturnType(), attributeName, schema, names));
				}
			}
		}
		return complexType;
	}

	/**
	 * Describes an element of a bean or an array. A simple type gives the element itself; any
	 * other type is added to the schema and an element refers to it.
	 */
	private static SoapElement describeMember(Class type, String name, SoapElement schema, Set<String> names) throws StatusException {
		// Beans are named after their class, so every member of the same bean class shares one
		// top-level type. Arrays, simple types and enums take the member name. E.g.
		// SignatureRecord[] under "SignatureRecord" gives elements "SignatureRecordElem" of type
		// "tns:SignatureRecordType".
		String typeName = type.isArray() || SIMPLE_TYPES.containsKey(type) || type.isEnum() ? name : type.getSimpleName() + "Type";
		SoapElement description = describeType(type, typeName, schema, names);
		if (description.getLocalName().equals("element"))
			return description;
		// Added only after describeType has added this type's own nested types.
		addToSchema(schema, description, names);
		SoapElement element = new SoapElement("xsd", "element");
		element.setAttribute("name", name);
		element.setAttribute("type", "tns:" + typeName);
		element.setAttribute("minOccurs", "0");
		return element;
	}
}
