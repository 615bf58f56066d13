/* Stand-in for the product's backup error codes (outside code, not available here). */
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_GENERATING_PASSWORD
}
