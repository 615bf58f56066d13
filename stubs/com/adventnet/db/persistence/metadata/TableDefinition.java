/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private String tableName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<ColumnDefinition> getColumnList() { return columnList; }
    public void addColumnDefinition(ColumnDefinition column) { columnList.add(column); }
    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) { this.primaryKey = primaryKey; }
    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeyList; }
    public void addForeignKey(ForeignKeyDefinition foreignKey) { foreignKeyList.add(foreignKey); }
    public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }
    public void addUniqueKey(UniqueKeyDefinition uniqueKey) { uniqueKeys.add(uniqueKey); }
    public List<IndexDefinition> getIndexes() { return indexes; }
    public void addIndex(IndexDefinition index) { indexes.add(index); }
}
