/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();
    private final String name;

    public DataDictionary(String name) { this.name = name; }
    public String getName() { return name; }
    public List<TableDefinition> getTableDefinitions() { return tableDefinitions; }
    public void addTableDefinition(TableDefinition table) { tableDefinitions.add(table); }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition table : tableDefinitions) {
            if (table.getTableName().equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }
}
