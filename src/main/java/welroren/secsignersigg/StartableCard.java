package welroren.secsignersigg;

/**
 * Eine Karte, die vor der ersten Benutzung gestartet wird.
 */
public interface StartableCard extends Card {
}
