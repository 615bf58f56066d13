package jdbc;

/**
 * Failure of a backup step; the message is the text shown to the user.
 */
public class BackupException extends Exception {

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
