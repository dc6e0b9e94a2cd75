package welroren.secsignerext;

/**
 * Represents a <code>RevocationEntry</code> record.
 *
 */
public class RevocationEntry
{
}
