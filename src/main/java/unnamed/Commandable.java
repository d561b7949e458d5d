package unnamed;

/** The script engine's host: carries out the engine's game commands and answers its queries. */
interface Commandable {
    void handleCommand(int code, Stage engine);

    int getLimit(int which);
}
