/* Stand-in for the product's backup/restore exception (outside code, not available here). */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {
    public BackupRestoreException(Enum<?> error) {
        super(error.name());
    }
}
