/*
 * Serves two SOAP operations, sign and verify, over plain HTTP for one SecSigner instance.
 * handleRequest reads the HTTP header; a GET gets a WSDL generated from the two
 * OperationDescriptor fields, and any other request has its body read, parsed into a SoapElement
 * tree and dispatched on the local name of the Body's child. Each operation decodes named children
 * with SoapBeanMapper, calls SecSigner, and wraps the result, or a fault carrying the
 * SecSignerException status, into one complete HTTP response. The descriptor fields feed both the
 * WSDL and the response element names, while the request parser repeats their parameter names as
 * literal strings, so both must change together.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.TreeSet;

import welroren.secsigner.soap.SecSignerSoapResult;
import welroren.secsigner.soap.SignResult;
import welroren.secsigner.soap.VerifyResult;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

public class SecSignerSoapHandler {
	/**
	 * Describes sign for the WSDL and for response encoding: seven parameters in this order,
	 * result class SignResult. Its type name is the stem of the Req, Res and Result element names,
	 * and each parameter name matches a child name that processSoapRequest reads.
	 */
	private OperationDescriptor signOperation = new OperationDescriptor("sign", new ParameterDescriptor[] { new ParameterDescriptor(SignatureRecord[].class, "SignatureRecord"), new ParameterDescriptor(byte[][].class, "CipherCert"), new ParameterDescriptor(byte[].class, "SignatureKey"), new ParameterDescriptor(byte[].class, "SignatureCert"), new ParameterDescriptor(byte[][].class, "AttributeCert"), new ParameterDescriptor(Boolean.class, "Modal"), new ParameterDescriptor(Boolean.class, "AlwaysOnTop") }, SignResult.class);
	/**
	 * Describes verify with five parameters and result class VerifyResult; the names again match
	 * the children read in the verify branch of processSoapRequest.
	 */
	private OperationDescriptor verifyOperation = new OperationDescriptor("verify", new ParameterDescriptor[] { new ParameterDescriptor(SignatureRecord[].class, "SignatureRecord"), new ParameterDescriptor(byte[][].class, "ExternSignersCertsDer"), new ParameterDescriptor(Boolean.class, "AllowSig"), new ParameterDescriptor(Boolean.class, "OfferFileOpenDlg"), new ParameterDescriptor(Boolean.class, "OcspMandatory") }, VerifyResult.class);
	/**
	 * Only enables per-parameter log lines while buildComplexType describes the WSDL; request
	 * handling is not affected.
	 */
	private boolean verbose = false;

	/**
	 * The descriptors are built per instance, so verbose is the only state set by the caller.
	 */
	public SecSignerSoapHandler(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Reads the HTTP header first, so the request type is known before any body is consumed; a
	 * WSDL request never reads a body. The request dump file, when given, gets the raw header and
	 * body.
	 */
	public void handleRequest(InputStream inputStream, OutputStream outputStream, String serviceUrl, File requestDumpFile, File responseDumpFile, SecSigner secSignerInstance) throws IOException, StatusException {
		HttpRequestReader requestReader = new HttpRequestReader(inputStream);

		// The header bytes are dumped before the request type is checked, so even a WSDL request
		// leaves a dump; the body is added through dumpBody only once it has been read.
		if (null != requestDumpFile) {
			DebugDumper.dump(requestDumpFile, requestReader.getHeaderBytes());
		}

		Log.debug("HTTP request URL " + requestReader.getUrl());
		// request type 1 asks for the service description
		if (requestReader.getRequestType() == HttpRequestReader.REQUEST_GET) {
			// No body is read here, and the WSDL response is not written to responseDumpFile.
			writeWsdl(outputStream, serviceUrl);
		} else {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The whole body is buffered in memory before parsing, so its full size is held at
			// once.
			requestReader.readBody(inputStream, byteArrayOutputStream);
			byte[] requestBody = byteArrayOutputStream.toByteArray();

			if (null != requestDumpFile) {
				DebugDumper.dumpBody(requestDumpFile, requestBody);
			}

			// The charset comes from the HTTP header and may be null, in which case
			// processSoapRequest parses without an explicit charset.
			processSoapRequest(requestBody, requestReader.getCharset(), outputStream, responseDumpFile, secSignerInstance);
		}
	}

	/**
	 * The fault path is chosen only by a non-null message, not by faultCode, so a call with status
	 * -1 and a message still yields "500 Internal Server Error"; on that path resultObject is
	 * ignored. If the chosen body builder returns null, the header is sent with Content-Length 0
	 * and no body.
	 */
	private final byte[] buildHttpResponse(OperationDescriptor operation, SecSignerSoapResult resultObject, int faultCode, String message) throws UnsupportedEncodingException, StatusException {
		int fault = message != null ? 1 : 0;
		byte[] responseBody = fault != 0 ? SchemaWriter.buildFault(faultCode, message, null) : buildSoapEnvelope(operation, resultObject);

		int contentLength;
		byte[] content;
		if (responseBody == null) {
			contentLength = 0;
			content = null;
		} else {
			// The declaration is prepended with no line break, and Content-Length counts it; for
			// example a 200 byte envelope gives a length of 200 plus the declaration's UTF-8 byte
			// count.
			byte[] xmlDeclaration = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes("UTF-8");

			content = new byte[responseBody.length + xmlDeclaration.length];
			System.arraycopy(xmlDeclaration, 0, content, 0, xmlDeclaration.length);
			System.arraycopy(responseBody, 0, content, xmlDeclaration.length, responseBody.length);
			contentLength = content.length;
		}

		StringBuffer responseHeader = new StringBuffer();

		responseHeader.append("HTTP/1.1 " + (fault != 0 ? "500 Internal Server Error" : "200 OK") + "\r\n");
		responseHeader.append("Server: SecSigner/" + Version.getVersion() + "\r\n");
		responseHeader.append("Content-Type: text/xml;charset=utf-8\r\n");
		responseHeader.append("Content-Length: " + contentLength + "\r\n");
		// The blank line ending the header is part of this string, and the connection is declared
		// closed, so clients cannot reuse it for a second request.
		responseHeader.append("Connection: close\r\n\r\n");

		byte[] headerBytes = responseHeader.toString().getBytes("UTF-8");
		// Header and body go into one array so the caller can send the whole response in a single
		// write.
		byte[] fullResponse = new byte[headerBytes.length + contentLength];

		System.arraycopy(headerBytes, 0, fullResponse, 0, headerBytes.length);

		if (content != null) {
			System.arraycopy(content, 0, fullResponse, headerBytes.length, contentLength);
		}

		return fullResponse;
	}

	/**
	 * Produces Envelope, Body, a "<typeName>Result" element, and inside it the encoded result
	 * named "<typeName>Res", the same names writeWsdl declares for the response. A null result
	 * throws StatusException rather than producing an empty body.
	 */
	private final byte[] buildSoapEnvelope(OperationDescriptor operation, SecSignerSoapResult resultObject) throws StatusException {
		if (resultObject == null) {
			throw new StatusException("No SignatureRecords to return to client.");
		} else {
			SoapElement envelope = new SoapElement("soapenv", "Envelope");

			envelope.addNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
			envelope.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			envelope.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
			// The empty prefix declares the service namespace as the default, so unprefixed result
			// elements fall into it.
			envelope.addNamespace("", "http://welroren.de/ws/SecPKI/");

			SoapElement body = new SoapElement("soapenv", "Body");

			envelope.addChild(body);

			// Encoding uses the runtime class of the result object, so a SignResult or
			// VerifyResult is mapped by its own class rather than by the descriptor's result
			// class.
			SoapElement encodedResult = SoapBeanMapper.encodeObject(resultObject.getClass(), resultObject, operation.getTypeName() + "Res");
			SoapElement resultElement = new SoapElement(null, operation.getTypeName() + "Result");

			resultElement.addChild(encodedResult);
			body.addChild(resultElement);

			try {
				// Any serialization failure is logged and rethrown as StatusException; in the sign
				// and verify branches this lands in their catch blocks and becomes a fault
				// response.
				return envelope.toXml().getBytes("UTF-8");
			} catch (Exception e) {
				Log.exception(e);
				throw new StatusException("Could not encode response SOAP envelope: " + e);
			}
		}
	}

	/**
	 * Builds the WSDL tree and writes it as a complete HTTP 200 response. The definitions get
	 * types first, then a request and a response message per operation inside the portType loop,
	 * and finally portType, binding and service, in that order.
	 */
	private final void writeWsdl(OutputStream out, String url) throws UnsupportedEncodingException, IOException, StatusException {
		OperationDescriptor[] operations = new OperationDescriptor[] { signOperation, verifyOperation };

		Log.info("Returning a web service definition of SecSigner to the client.");

		SoapElement definitions = new SoapElement("wsdl", "definitions");

		definitions.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
		definitions.setAttribute("xmlns:tns", "http://welroren.de/ws/SecPKI/");
		definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definitions.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
		definitions.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

		SoapElement service = new SoapElement("wsdl", "service");

		service.setAttribute("name", "SecSigner");

		SoapElement port = new SoapElement("wsdl", "port");

		port.setAttribute("name", "SecSignerSoap");
		port.setAttribute("binding", "tns:SecSignerSoapBinding");
		service.addChild(port);

		SoapElement address = new SoapElement("soapenv", "address");

		// The address the WSDL advertises is exactly the serviceUrl passed to handleRequest.
		address.setAttribute("location", url);
		port.addChild(address);

		SoapElement types = new SoapElement("wsdl", "types");

		definitions.addChild(types);

		SoapElement schema = new SoapElement("xsd", "schema");
		// One set is passed to every addToSchema, describeType and buildComplexType call for this
		// WSDL, so all of them share a single record of names already placed in the schema across
		// both operations.
		TreeSet definedNames = new TreeSet();
		int schemaOperationCount = operations.length;

		int schemaIndex;
		// Each operation yields two schema elements: one named after the operation, holding an
		// optional "<name>Req" of type "tns:<typeName>Req", and "<typeName>Result", holding an
		// optional "<typeName>Res". For an operation named "sign" the request element is "sign"
		// with the child "signReq".
		for (schemaIndex = 0; schemaIndex < schemaOperationCount; ++schemaIndex) {
			OperationDescriptor operation = operations[schemaIndex];
			SoapElement requestElement = new SoapElement("xsd", "element");

			requestElement.setAttribute("name", operation.getName());
			SchemaWriter.addToSchema(schema, requestElement, definedNames);

			SoapElement requestComplexType = new SoapElement("xsd", "complexType");

			requestElement.addChild(requestComplexType);

			SoapElement requestAll = new SoapElement("xsd", "all");

			requestComplexType.addChild(requestAll);

			SoapElement requestParameter = new SoapElement("xsd", "element");

			requestParameter.setAttribute("name", operation.getName() + "Req");
			requestParameter.setAttribute("type", "tns:" + operation.getTypeName() + "Req");
			requestParameter.setAttribute("minOccurs", "0");
			requestParameter.setAttribute("maxOccurs", "1");
			requestAll.addChild(requestParameter);
			// The Req complex type lists the operation's parameters as described by
			// buildComplexType.
			SchemaWriter.addToSchema(schema, buildComplexType(operation, operation.getTypeName() + "Req", schema, definedNames), definedNames);

			SoapElement resultElement = new SoapElement("xsd", "element");

			resultElement.setAttribute("name", operation.getTypeName() + "Result");
			SchemaWriter.addToSchema(schema, resultElement, definedNames);

			SoapElement resultComplexType = new SoapElement("xsd", "complexType");

			resultElement.addChild(resultComplexType);

			SoapElement resultAll = new SoapElement("xsd", "all");

			resultComplexType.addChild(resultAll);

			SoapElement resultParameter = new SoapElement("xsd", "element");

			resultParameter.setAttribute("name", operation.getTypeName() + "Res");
			resultParameter.setAttribute("type", "tns:" + operation.getTypeName() + "Res");
			resultParameter.setAttribute("minOccurs", "0");
			resultParameter.setAttribute("maxOccurs", "1");
			resultAll.addChild(resultParameter);
			// The Res type is described from the descriptor's result class, so changing SignResult
			// or VerifyResult changes the advertised schema.
			SchemaWriter.addToSchema(schema, SchemaWriter.describeType(operation.getResultClass(), operation.getTypeName() + "Res", schema, definedNames), definedNames);
		}

		schema.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
		schema.setAttribute("elementFormDefault", "qualified");
		types.addChild(schema);

		SoapElement binding = new SoapElement("wsdl", "binding");

		binding.setAttribute("name", "SecSignerSoapBinding");
		binding.setAttribute("type", "tns:SecSignerSoapPortType");

		SoapElement soapBinding = new SoapElement("soapenv", "binding");

		// Document style with literal bodies matches how processSoapRequest reads requests, by
		// element structure rather than by encoding attributes.
		soapBinding.setAttribute("style", "document");
		soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		binding.addChild(soapBinding);

		int bindingOperationCount = operations.length;

		SoapElement operationElement;
		int operationIndex;
		for (operationIndex = 0; operationIndex < bindingOperationCount; ++operationIndex) {
			OperationDescriptor operation = operations[operationIndex];

			operationElement = new SoapElement("wsdl", "operation");
			operationElement.setAttribute("name", operation.getName());
			binding.addChild(operationElement);

			SoapElement soapOperation = new SoapElement("soapenv", "operation");

			// The soapAction is advertised as the operation name, but request dispatch uses only
			// the Body's child element name and never reads a SOAPAction header.
			soapOperation.setAttribute("soapAction", operation.getName());
			operationElement.addChild(soapOperation);

			SoapElement input = new SoapElement("wsdl", "input");

			operationElement.addChild(input);

			SoapElement inputBody = new SoapElement("soapenv", "body");

			inputBody.setAttribute("use", "literal");
			input.addChild(inputBody);

			SoapElement output = new SoapElement("wsdl", "output");

			operationElement.addChild(output);

			SoapElement outputBody = new SoapElement("soapenv", "body");

			outputBody.setAttribute("use", "literal");
			output.addChild(outputBody);
		}

		SoapElement portType = new SoapElement("wsdl", "portType");

		portType.setAttribute("name", "SecSignerSoapPortType");
		int portTypeOperationCount = operations.length;

		// Besides the portType operations, this loop adds the request and response messages to
		// definitions, whose parts point at the elements created in the schema loop.
		for (operationIndex = 0; operationIndex < portTypeOperationCount; ++operationIndex) {
			OperationDescriptor operation = operations[operationIndex];

			operationElement = new SoapElement("wsdl", "operation");
			operationElement.setAttribute("name", operation.getName());
			portType.addChild(operationElement);

			SoapElement input = new SoapElement("wsdl", "input");

			input.setAttribute("message", "tns:" + operation.getTypeName() + "Req");
			operationElement.addChild(input);

			SoapElement output = new SoapElement("wsdl", "output");

			output.setAttribute("message", "tns:" + operation.getTypeName() + "Res");
			operationElement.addChild(output);

			SoapElement requestMessage = new SoapElement("wsdl", "message");

			requestMessage.setAttribute("name", operation.getTypeName() + "Req");
			definitions.addChild(requestMessage);

			SoapElement requestPart = new SoapElement("wsdl", "part");

			requestPart.setAttribute("element", "tns:" + operation.getName());
			requestPart.setAttribute("name", "parameters");
			requestMessage.addChild(requestPart);

			SoapElement responseMessage = new SoapElement("wsdl", "message");

			responseMessage.setAttribute("name", operation.getTypeName() + "Res");
			definitions.addChild(responseMessage);

			SoapElement responsePart = new SoapElement("wsdl", "part");

			responsePart.setAttribute("element", "tns:" + operation.getTypeName() + "Result");
			responsePart.setAttribute("name", "parameters");
			responseMessage.addChild(responsePart);
		}

		definitions.addChild(portType);
		definitions.addChild(binding);
		definitions.addChild(service);

		StringBuffer wsdlBuffer = new StringBuffer();

		// This declaration ends with CRLF, while buildHttpResponse prepends its declaration with
		// no line break.
		wsdlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

		try {
			wsdlBuffer.append(definitions.toXml());
		} catch (ParseException e) {
			Log.exception(e);
			throw new IOException("Could not encode WSDL: " + e);
		}

		byte[] wsdlBytes = wsdlBuffer.toString().getBytes("UTF-8");
		StringBuffer headerBuffer = new StringBuffer();

		headerBuffer.append("HTTP/1.1 200 OK\r\n");
		// This Server header is a fixed string, unlike buildHttpResponse, which reports
		// Version.getVersion().
		headerBuffer.append("Server: SecPKI/1.1\r\n");
		headerBuffer.append("Content-Type: text/xml;charset=utf-8\r\n");
		headerBuffer.append("Content-Length: " + wsdlBytes.length + "\r\n");
		headerBuffer.append("Connection: close\r\n\r\n");

		byte[] headerBytes = headerBuffer.toString().getBytes("UTF-8");
		byte[] response = new byte[headerBytes.length + wsdlBytes.length];

		System.arraycopy(headerBytes, 0, response, 0, headerBytes.length);
		System.arraycopy(wsdlBytes, 0, response, headerBytes.length, wsdlBytes.length);
		out.write(response);
	}

	/**
	 * For each parameter, describeType returns either a ready "element", which is inlined into the
	 * all group, or a named type, which is added to the schema and referenced by an optional
	 * element of the same name. For example, a parameter "SignatureRecord" described as a complex
	 * type yields an element "SignatureRecord" of type "tns:SignatureRecord" with minOccurs 0.
	 */
	private final SoapElement buildComplexType(OperationDescriptor operation, String name, SoapElement schema, TreeSet<String> definedNames) throws StatusException {
		SoapElement complexType = new SoapElement("xsd", "complexType");

		complexType.setAttribute("name", name);

		SoapElement all = new SoapElement("xsd", "all");

		complexType.addChild(all);
		ParameterDescriptor[] parameters = operation.getParameters();
		int parameterCount = parameters.length;

		for (int index = 0; index < parameterCount; ++index) {
			ParameterDescriptor parameter = parameters[index];
			String parameterName = parameter.getName();

			if (verbose) {
				Log.info("WSDL describing SecSigner method\'s " + operation.getName() + " parameter " + parameterName);
			}

			SoapElement typeDescription = SchemaWriter.describeType(parameter.getType(), parameterName, schema, definedNames);

			if (!typeDescription.getLocalName().equals("element")) {
				SchemaWriter.addToSchema(schema, typeDescription, definedNames);

				SoapElement element = new SoapElement("xsd", "element");

				element.setAttribute("name", parameterName);
				element.setAttribute("minOccurs", "0");
				element.setAttribute("maxOccurs", "1");
				element.setAttribute("type", "tns:" + parameterName);
				all.addChild(element);
			} else {
				all.addChild(typeDescription);
			}
		}

		return complexType;
	}

	/**
	 * Validates the envelope, takes the Body's child as the operation element and that element's
	 * child as the request object, then reads parameters from the request object's named children.
	 * Parse and decode problems throw StatusException without writing anything, while failures
	 * inside sign or verify become a fault response that is still written.
	 */
	private final void processSoapRequest(byte[] requestBody, String charset, OutputStream out, File responseDumpFile, SecSigner secSignerInstance) throws StatusException, IOException {
		SoapElement body;

		try {
			SoapElement envelope = null == charset ? XmlParser.parse(requestBody) : XmlParser.parse(requestBody, charset);

			// The Envelope name is checked ignoring case, but the operation names below are
			// compared exactly.
			if (!envelope.getLocalName().equalsIgnoreCase("Envelope")) {
				throw new StatusException("No \'Envelope\' element in XML Body.");
			}

			envelope.getChild("Header");

			body = envelope.getChild("Body");

			if (body == null) {
				throw new StatusException("No \'Body\' element in \'Envelope\'.");
			}
		} catch (ParseException e) {
			Log.exception(e);
			throw new StatusException("Could not parse the SOAP request: " + e.toString());
		}

		SoapElement operationElement;

		try {
			// The operation element is looked up with a null name; its local name selects the
			// branch below.
			operationElement = body.getChild(null);
		} catch (ParseException e) {
			Log.exception(e);
			throw new StatusException("Could not get XML child node of SOAP request: " + e);
		}

		if (null == operationElement) {
			throw new StatusException("No child node found in SOAP body");
		}

		String operation = operationElement.getLocalName();

		Log.info("Incoming SOAP request \'" + operation + "\'.");

		SoapElement requestObject;

		try {
			requestObject = operationElement.getChild(null);
		} catch (ParseException e) {
			Log.exception(e);
			throw new StatusException("Could not get XML child node of SOAP request " + operation + ": " + e);
		}

		if (null == requestObject) {
			throw new StatusException("No request object found in SOAP request " + operation);
		}

		// Matching is exact and case-sensitive, so "Sign" falls through to the "Unknown SOAP
		// request" exception, and no HTTP response is written by this method.
		boolean isSign = operation.equals("sign");
		boolean isVerify = operation.equals("verify");

		byte[] response;

		if (isSign) {
			// SignatureRecord is required for both operations; every other parameter is optional
			// and stays null or false when its child is absent.
			SignatureRecord[] records = readSignatureRecords(requestObject, operation);

			byte[][] cipherCerts = null;
			SoapElement cipherCertElement;

			try {
				cipherCertElement = requestObject.getChild("CipherCert");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get CipherCert XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != cipherCertElement) {
				try {
					// A decode failure aborts the whole request with StatusException, unlike a
					// failure of sign itself, which is answered with a fault response.
					cipherCerts = (byte[][]) SoapBeanMapper.decodeObject(byte[][].class, cipherCertElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the CipherCert parameter in " + operation + ": " + e);
				}
			}

			byte[] signatureKey = null;
			SoapElement signatureKeyElement;

			try {
				signatureKeyElement = requestObject.getChild("SignatureKey");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get SignatureKey XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != signatureKeyElement) {
				try {
					signatureKey = (byte[]) SoapBeanMapper.decodeObject(byte[].class, signatureKeyElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the signatureKey parameter in " + operation + ": " + e);
				}
			}

			byte[] signatureCert = null;
			SoapElement signatureCertElement;

			try {
				signatureCertElement = requestObject.getChild("SignatureCert");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get SignatureCert XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != signatureCertElement) {
				try {
					signatureCert = (byte[]) SoapBeanMapper.decodeObject(byte[].class, signatureCertElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the signatureCert parameter in " + operation + ": " + e);
				}
			}

			byte[][] attributeCerts = null;
			SoapElement attributeCertElement;

			try {
				attributeCertElement = requestObject.getChild("AttributeCert");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get AttributeCert XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != attributeCertElement) {
				try {
					attributeCerts = (byte[][]) SoapBeanMapper.decodeObject(byte[][].class, attributeCertElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the attributeCert parameter in " + operation + ": " + e);
				}
			}

			boolean modal = false;
			SoapElement modalElement;

			try {
				modalElement = requestObject.getChild("Modal");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get Modal XML child node of SOAP sign request " + operation + ": " + e);
			}

			if (null != modalElement) {
				try {
					// The decoded Boolean is unboxed; if decodeObject returned null, the resulting
					// NullPointerException is caught below and reported as StatusException.
					modal = (Boolean) SoapBeanMapper.decodeObject(Boolean.class, modalElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the modal parameter in " + operation + ": " + e);
				}
			}

			boolean alwaysOnTop = false;
			SoapElement alwaysOnTopElement;

			try {
				alwaysOnTopElement = requestObject.getChild("AlwaysOnTop");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get AlwaysOnTop XML child node of SOAP sign request " + operation + ": " + e);
			}

			if (null != alwaysOnTopElement) {
				try {
					alwaysOnTop = (Boolean) SoapBeanMapper.decodeObject(Boolean.class, alwaysOnTopElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the alwaysOnTop parameter in " + operation + ": " + e);
				}
			}

			try {
				// SignResult is built from the same records array passed to sign, so whatever sign
				// leaves in those records is what the client receives.
				secSignerInstance.sign(records, cipherCerts, signatureKey, signatureCert, attributeCerts, modal, alwaysOnTop);

				SignResult signResult = new SignResult(records);

				response = buildHttpResponse(signOperation, signResult, 0, null);
			} catch (Exception e) {
				String failureMessage = "SecSigner.sign() failed: " + e.getMessage();

				Log.exception(e);
				Log.warn(failureMessage);

				int status = -1;

				if (e instanceof SecSignerException) {
					status = ((SecSignerException) e).getStatus();
				}

				// A null result is accepted because the non-null message sends buildHttpResponse
				// down the fault path.
				response = buildHttpResponse(signOperation, null, status, failureMessage);
			}
		} else if (isVerify) {
			SignatureRecord[] records = readSignatureRecords(requestObject, operation);

			byte[][] externSignersCerts = null;
			SoapElement externSignersCertsElement;

			try {
				externSignersCertsElement = requestObject.getChild("ExternSignersCertsDer");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get ExternSignersCertsDer XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != externSignersCertsElement) {
				try {
					externSignersCerts = (byte[][]) SoapBeanMapper.decodeObject(byte[][].class, externSignersCertsElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the externSignersCertsDer parameter in " + operation + ": " + e);
				}
			}

			boolean allowSig = false;
			SoapElement allowSigElement;

			try {
				allowSigElement = requestObject.getChild("AllowSig");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get AllowSig XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != allowSigElement) {
				try {
					allowSig = (Boolean) SoapBeanMapper.decodeObject(Boolean.class, allowSigElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the allowSig parameter in " + operation + ": " + e);
				}
			}

			boolean offerFileOpenDlg = false;
			SoapElement offerFileOpenDlgElement;

			try {
				offerFileOpenDlgElement = requestObject.getChild("OfferFileOpenDlg");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get OfferFileOpenDlg XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != offerFileOpenDlgElement) {
				try {
					offerFileOpenDlg = (Boolean) SoapBeanMapper.decodeObject(Boolean.class, offerFileOpenDlgElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the offerFileOpenDlg parameter in " + operation + ": " + e);
				}
			}

			boolean ocspMandatory = false;
			SoapElement ocspMandatoryElement;

			try {
				ocspMandatoryElement = requestObject.getChild("OcspMandatory");
			} catch (ParseException e) {
				Log.exception(e);
				throw new StatusException("Could not get OcspMandatory XML child node of SOAP request " + operation + ": " + e);
			}

			if (null != ocspMandatoryElement) {
				try {
					ocspMandatory = (Boolean) SoapBeanMapper.decodeObject(Boolean.class, ocspMandatoryElement);
				} catch (Exception e) {
					Log.exception(e);
					throw new StatusException("Could not instantiate the ocspMandatory parameter in " + operation + ": " + e);
				}
			}

			try {
				// The final argument is always false for SOAP verify requests; the other flags
				// come from the request and default to false.
				SecSignerVerifyResult verifyResult = secSignerInstance.verify(records, externSignersCerts, allowSig, offerFileOpenDlg, ocspMandatory, false);

				// The response pairs the status reported by verify with the records array that was
				// passed in.
				VerifyResult result = new VerifyResult(verifyResult.getStatus(), records);

				response = buildHttpResponse(verifyOperation, result, 0, null);
			} catch (Exception e) {
				String failureMessage = "SecSigner.verify() failed: " + e.getMessage();

				Log.exception(e);
				Log.warn(failureMessage);

				int status = -1;

				if (e instanceof SecSignerException) {
					status = ((SecSignerException) e).getStatus();
				}

				response = buildHttpResponse(verifyOperation, null, status, failureMessage);
			}
		} else {
			throw new StatusException("Unknown SOAP request: " + operation);
		}

		// A dump failure is only logged, so the client still receives the response.
		if (null != responseDumpFile) {
			try {
				DebugDumper.dump(responseDumpFile, response);
			} catch (Exception e) {
				Log.warn("Could not write SOAP response to debug directory: " + e.getMessage());
			}
		}

		// Flushing here pushes the single combined header and body write out before the caller
		// continues.
		out.write(response);
		out.flush();
	}

	/**
	 * Shared by both operations; a missing or undecodable SignatureRecord child and a null decode
	 * result all end in StatusException, so the method never returns null.
	 */
	private final SignatureRecord[] readSignatureRecords(SoapElement soapElement, String operation) throws StatusException {
		SoapElement recordsElement;

		try {
			recordsElement = soapElement.getChild("SignatureRecord");
		} catch (ParseException e) {
			Log.exception(e);
			throw new StatusException("Could not get SignatureRecord XML child node of SOAP request " + operation + ": " + e);
		}

		SignatureRecord[] records;

		try {
			records = (SignatureRecord[]) SoapBeanMapper.decodeObject(SignatureRecord[].class, recordsElement);
		} catch (Exception e) {
			Log.exception(e);
			throw new StatusException("Could not instantiate the SignatureRecord parameter of SOAP request " + operation + ": " + e);
		}

		if (null == records) {
			throw new StatusException("Null instance created of the SignatureRecord parameter of SOAP request " + operation);
		} else {
			return records;
		}
	}
}
