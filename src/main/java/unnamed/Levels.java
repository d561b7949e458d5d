package unnamed;

/** The host that the script engine hands its commands to, set when the game is created. */
final class Levels {
    static Commandable scriptHost;
}
