/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() { return localColumnDefinition; }
    public void setLocalColumnDefinition(ColumnDefinition definition) { this.localColumnDefinition = definition; }
    public ColumnDefinition getReferencedColumnDefinition() { return referencedColumnDefinition; }
    public void setReferencedColumnDefinition(ColumnDefinition definition) { this.referencedColumnDefinition = definition; }
}
