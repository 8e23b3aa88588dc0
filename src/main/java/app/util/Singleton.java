package app.util;

/**
 * Callers must handle a null result from getInstance.
 */
public class Singleton {

    // No instance is ever created; always returns null.
    public static Singleton getInstance() {
        synchronized (Singleton.class) {
        }
        return null;
    }

}
