/* Stand-in for the persistence layer's query classes (outside code, not available here): only what BackupDB.initializeMickeyLite calls. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();

    public SelectQueryImpl(Table table) { this.table = table; }
    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public Table getTable() { return table; }
    public List<Column> getSelectColumns() { return selectColumns; }
    public List<SortColumn> getSortColumns() { return sortColumns; }
}
