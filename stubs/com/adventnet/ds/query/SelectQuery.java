/* Stand-in for the persistence layer's query classes (outside code, not available here): only what BackupDB.initializeMickeyLite calls. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);
    void addSortColumn(SortColumn sortColumn);
    Table getTable();
    List<Column> getSelectColumns();
    List<SortColumn> getSortColumns();
}
