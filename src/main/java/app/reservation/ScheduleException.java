/*
 * A checked exception that carries a message and an underlying cause and adds nothing else.
 */
package app.reservation;

public class ScheduleException extends Exception {
    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
}
