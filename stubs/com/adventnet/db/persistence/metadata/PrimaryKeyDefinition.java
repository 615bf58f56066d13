/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private final List<String> columnList = new ArrayList<>();
    private String name;
    private String tableName;

    public List<String> getColumnList() { return columnList; }
    public void addColumnName(String column) { columnList.add(column); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
