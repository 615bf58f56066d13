/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {
    private final Map<String, Object> values = new HashMap<>();

    void set(String column, Object value) { values.put(column.toUpperCase(), value); }
    public Object get(String column) { return values.get(column.toUpperCase()); }
}
