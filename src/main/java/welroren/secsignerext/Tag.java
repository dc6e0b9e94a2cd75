package welroren.secsignerext;

/**
 * An empty marker interface.
 */
public interface Tag
{

}
