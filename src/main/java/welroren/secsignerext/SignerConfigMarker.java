/*
 * Declares an empty marker interface, implemented by ConfigSelector, among others.
 */
package welroren.secsignerext;

public interface SignerConfigMarker {
}
