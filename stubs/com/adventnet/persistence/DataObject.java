/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private final String tableName;
    private final List<Row> rows = new ArrayList<>();

    DataObject(String tableName) { this.tableName = tableName; }
    void addRow(Row row) { rows.add(row); }

    public Iterator getRows(String tableName) {
        return (this.tableName.equalsIgnoreCase(tableName) ? rows : new ArrayList<Row>()).iterator();
    }
}
