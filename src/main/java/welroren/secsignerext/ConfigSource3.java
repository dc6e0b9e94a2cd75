package welroren.secsignerext;

/**
 * Marker interface of a class that selects or gives configuration.
 */
public interface ConfigSource3 {
}
