/* Stand-in for the persistence layer's query classes (outside code, not available here): only what BackupDB.initializeMickeyLite calls. */
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public String getTableAlias() { return tableAlias; }
    public String getColumnName() { return columnName; }
}
