/* Stand-in for the configuration framework's table details (outside code, not available here). */
package com.me.itom.ndm.conf.dda.model;

public class DTTableDetails {
    private final String tableName;
    private final String columns;

    public DTTableDetails(String tableName, String columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    /** The column definitions in SQL, e.g. "(ID bigint, NAME varchar(50))". */
    public String getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return tableName;
    }
}
