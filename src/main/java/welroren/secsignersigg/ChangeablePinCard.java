package welroren.secsignersigg;

/**
 * Eine Karte, deren PIN sich aendern und (de)aktivieren laesst.
 */
public interface ChangeablePinCard extends Card {
}
