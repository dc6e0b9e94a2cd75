package welroren.secsignerext;

/**
 * An empty marker interface.
 */
public interface Marker
{

}
