/*
 * Wraps the given properties as lookup defaults and removes the configuration and log directory
 * keys from that given object.
 */
package welroren.secsignerext;

import java.util.Properties;

public class PublicConfigProperties extends Properties {
	public PublicConfigProperties(Properties properties) {
		super(properties);
		properties.remove("welroren.configdir");
		properties.remove("log.dir");
	}
}
