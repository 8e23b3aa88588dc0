package v4;

/**
 * Stops a migration or import of old messages: thrown when storage runs low.
 */
public class ImportException extends Exception {
    public ImportException() {
        super("Storage is low");
    }
}
