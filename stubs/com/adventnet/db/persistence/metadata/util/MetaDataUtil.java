/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, DataDictionary> DICTIONARIES = new ConcurrentHashMap<>();

    public static void addDataDictionaryConfiguration(DataDictionary dictionary) {
        DICTIONARIES.put(dictionary.getName(), dictionary);
    }

    /** The definition of the table in any loaded data dictionary, or null when none holds it. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        for (DataDictionary dictionary : DICTIONARIES.values()) {
            TableDefinition table = dictionary.getTableDefinitionByName(tableName);
            if (table != null) {
                return table;
            }
        }
        return null;
    }
}
