/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();
    private String name, description, masterTableName, slaveTableName, constraints;
    private boolean bidirectional;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public boolean isBidirectional() { return bidirectional; }
    public void setBidirectional(boolean bidirectional) { this.bidirectional = bidirectional; }
    public String getConstraints() { return constraints; }
    public void setConstraints(String constraints) { this.constraints = constraints; }
    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() { return foreignKeyColumns; }
    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) { foreignKeyColumns.add(column); }
}
