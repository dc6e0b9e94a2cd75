package welroren.secsignerext;

/**
 * Provides shared access to configuration properties.
 *
 */
public class ConfigProperties
{
    /**
     * Indicates if this shared configuration property storage is configured.
     *
     * @return Returns <code>true</code> if this shared configuration property storage is
     * configured.
     */
    public static boolean isConfigured()
    {
        // True once configure has been called with a non-null Properties object.
        return null != ConfigProperties.properties;
    }

    
    /**
     * Retrieves a property from this shared configuration property storage, if it exists.
     *
     * @param key The property name.
     * @return The property value or the property name when the property does not exists.
     */
    public static String getProperty(String key)
    {
        String ret = null;
        if (null != ConfigProperties.properties)
            ret = ConfigProperties.properties.getProperty(key);
        // A missing key returns the key itself, so an unconfigured getProperty("timeout") yields
        // "timeout" and callers cannot tell it from a stored value equal to the key.
        if (null == ret)
            ret = key;
        return ret;
    }

    /**
     * Retrieves a property from this shared configuration property storage, if it exists.
     *
     * @param key The property name.
     * @param defaultValue The default property value.
     * @return The property value or the default property value when the property does not exists
     * or the storage is not configured.
     */
    public static String getPropertyOrDefault(String key, String defaultValue)
    {
        String ret = defaultValue;
        if (null != ConfigProperties.properties)
            ret = ConfigProperties.properties.getProperty(key, defaultValue);
        return ret;
    }


    /**
     * Configures this shared configuration property storage.
     *
     * @param config The configuration properties to share.
     */
    public static void configure(java.util.Properties config)
    {
        // The previous properties are replaced, not merged; passing null returns the storage to
        // the unconfigured state.
        ConfigProperties.properties = config;
    }

    /**
     * The shared configuration storage.
     */
    private static java.util.Properties properties;
}
