package welroren.secsigner.soap;

/**
 * The result of a SOAP operation, which the handler encodes into the response by its getters.
 */
public interface SecSignerSoapResult
{
}
