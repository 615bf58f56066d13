/* Stand-in for the persistence layer's query classes (outside code, not available here): only what BackupDB.initializeMickeyLite calls. */
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) { this.tableName = tableName; }
    public String getTableName() { return tableName; }
}
