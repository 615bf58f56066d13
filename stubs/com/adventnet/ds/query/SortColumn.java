/* Stand-in for the persistence layer's query classes (outside code, not available here): only what BackupDB.initializeMickeyLite calls. */
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() { return column; }
    public boolean isAscending() { return ascending; }
}
