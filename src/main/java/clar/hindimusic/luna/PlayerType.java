package clar.hindimusic.luna;

/**
 * How the player gets its tracks; STREAM plays them straight from their source.
 */
public enum PlayerType {
    /**
     * The only type there is.
     */
    STREAM
}
