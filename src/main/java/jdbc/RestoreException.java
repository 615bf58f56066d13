package jdbc;

/**
 * Failure of a restore step; the message is the text shown to the user.
 */
public class RestoreException extends Exception {

    public RestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
