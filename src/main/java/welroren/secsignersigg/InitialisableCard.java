package welroren.secsignersigg;

/**
 * Eine Karte, die sich initialisieren laesst.
 */
public interface InitialisableCard extends Card {
}
