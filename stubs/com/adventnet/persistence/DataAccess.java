/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** Reads rows and creates tables over JDBC, with the connection settings of the product's database_params.conf. */
public class DataAccess {
    private static final Map<String, DataDictionary> MODULES = new ConcurrentHashMap<>();

    public static void addDataDictionary(DataDictionary dictionary) {
        MODULES.put(dictionary.getName(), dictionary);
    }

    public static DataObject get(SelectQuery query) throws Exception {
        String tableName = query.getTable().getTableName();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);
        List<SortColumn> sortColumns = query.getSortColumns();
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).getColumn().getColumnName())
                    .append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
        }
        DataObject dataObject = new DataObject(tableName);
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql.toString())) {
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    row.set(rsmd.getColumnName(i), rs.getObject(i));
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    /** Creates every table of the module's data dictionary that does not exist yet. */
    public static void createTables(String moduleName) throws Exception {
        DataDictionary dictionary = MODULES.get(moduleName);
        if (dictionary != null) {
            for (TableDefinition table : dictionary.getTableDefinitions()) {
                createTable(moduleName, table);
            }
        }
    }

    public static void createTable(String moduleName, TableDefinition table) throws Exception {
        String name = table.getTableName();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        String separator = "";
        for (ColumnDefinition column : table.getColumnList()) {
            sql.append(separator).append(column.getColumnName()).append(' ').append(sqlType(column));
            if (!column.isNullable()) {
                sql.append(" NOT NULL");
            }
            separator = ", ";
        }
        if (table.getPrimaryKey() != null) {
            sql.append(", CONSTRAINT ").append(name).append("_PK PRIMARY KEY (").append(String.join(", ", table.getPrimaryKey().getColumnList())).append(')');
        }
        for (UniqueKeyDefinition uk : table.getUniqueKeys()) {
            sql.append(", CONSTRAINT ").append(uk.getName()).append(" UNIQUE (").append(String.join(", ", uk.getColumns())).append(')');
        }
        for (ForeignKeyDefinition fk : table.getForeignKeyList()) {
            StringBuilder local = new StringBuilder();
            StringBuilder referenced = new StringBuilder();
            for (ForeignKeyColumnDefinition column : fk.getForeignKeyColumns()) {
                local.append(local.length() == 0 ? "" : ", ").append(column.getLocalColumnDefinition().getColumnName());
                referenced.append(referenced.length() == 0 ? "" : ", ").append(column.getReferencedColumnDefinition().getColumnName());
            }
            sql.append(", CONSTRAINT ").append(fk.getName()).append(" FOREIGN KEY (").append(local).append(") REFERENCES ")
                    .append(fk.getMasterTableName()).append(" (").append(referenced).append(")");
        }
        sql.append(')');
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql.toString());
            for (IndexDefinition index : table.getIndexes()) {
                stmt.execute("CREATE INDEX IF NOT EXISTS " + index.getName() + " ON " + name + " (" + String.join(", ", index.getColumns()) + ")");
            }
        }
    }

    private static String sqlType(ColumnDefinition column) {
        String type = column.getDataType() == null ? "CHAR" : column.getDataType().toUpperCase();
        switch (type) {
            case "CHAR":
            case "NCHAR":
                return "VARCHAR(" + (column.getMaxLength() > 0 ? column.getMaxLength() : 255) + ")";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "DECIMAL":
                return column.getPrecision() > 0 ? "DECIMAL(" + column.getMaxLength() + "," + column.getPrecision() + ")" : "DECIMAL";
            default:
                return type;
        }
    }

    private static Connection getConnection() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(FileConstants.DBPARAMS_CONF)) {
            props.load(in);
        }
        Class.forName(props.getProperty("driverName"));
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("userName"), props.getProperty("password"));
    }
}
