package welroren.secsignersigg;

/**
 * Eine Karte hinter einem Konnektor (Telematikinfrastruktur); seine Einstellungen zeigt der ConnectorConfigDialog.
 */
public interface ConnectorCard extends Card {
}
