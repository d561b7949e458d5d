package unnamed;

/** Hands numbered data (the sounds) to the sound manager that it is attached to. */
interface Updatable {
    byte[] readResource(int id);
}
