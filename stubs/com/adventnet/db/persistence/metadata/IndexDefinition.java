/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {
    private final List<String> columns = new ArrayList<>();
    private String name;

    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
