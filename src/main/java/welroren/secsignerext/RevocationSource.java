package welroren.secsignerext;

/**
 * Interface to all various sources of revocation info.
 *
 */
public interface RevocationSource
{
}
