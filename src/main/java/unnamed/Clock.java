package unnamed;

final class Clock {
    static long now() {
        return System.currentTimeMillis();
    }
}
