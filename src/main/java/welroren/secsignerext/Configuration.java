package welroren.secsignerext;

/**
 * Settings that a {@link ProxyAuthenticator} may be given; the programs give none, and the proxy
 * comes from the JDK's settings.
 */
public interface Configuration {
}
