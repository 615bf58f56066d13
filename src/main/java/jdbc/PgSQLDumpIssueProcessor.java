/*
 * Cleans the first COPY block of a pg_dump data file, but only when that block loads a table named
 * in the archive table list that BackupDBUtil reads from the database. The block's rows are loaded
 * into a temporary copy of the live table. Rows that would clash with the live table's unique keys
 * are deleted there, and so are rows whose foreign key has no master row. The rows left are
 * written back in place of the block, in a new file beside the original. The JDBC metadata helpers
 * supply the key column lists, and quote and unquote turn names into PostgreSQL double-quoted
 * identifiers. Every step runs on the caller's connection, and the instance keeps no state between
 * calls.
 */
package jdbc;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans a pg_dump data file of an archive table whose load failed on a key: the rows that would
 * break a unique key (or the primary key) against the rows already in the table, or a foreign key
 * whose master row is missing, are left out of a copy of the file.
 */
public class PgSQLDumpIssueProcessor {

    /**
     * Created lazily by getInstance; the synchronized accessor makes concurrent first callers
     * share one instance.
     */
    private static PgSQLDumpIssueProcessor handler = null;
    /**
     * Matches a header such as COPY public.statsdata2_1 (pollid, ttime, val) FROM stdin; group 1
     * is the table name, which may carry a schema, and group 2 is the column list, reused as
     * written in both COPY statements below so the columns keep the order of the data lines.
     */
    private static final Pattern COPY_LINE = Pattern.compile("^COPY (\\S+) \\((.*)\\) FROM stdin;$");

    private PgSQLDumpIssueProcessor() {
    }

    public static synchronized PgSQLDumpIssueProcessor getInstance() {
        if (handler == null) {
            handler = new PgSQLDumpIssueProcessor();
        }
        return handler;
    }

    /**
     * Returns the path of the processed copy, or null when the file holds no data of an archive
     * table.
     */
    public String removeViolations(Connection conn, String dumpFile) throws Exception {
        List<String> lines = Files.readAllLines(new File(dumpFile).toPath(), StandardCharsets.UTF_8);
        int copyLine = -1;
        Matcher m = null;
        // The loop condition tests copyLine, so the loop stops at the first header and m still
        // holds that line's successful matcher; any later COPY block is left as it is.
        for (int i = 0; i < lines.size() && copyLine == -1; i++) {
            if ((m = COPY_LINE.matcher(lines.get(i))).matches()) {
                copyLine = i;
            }
        }
        if (copyLine == -1) {
            return null;
        }
        String qualified = m.group(1);
        // Keeps the text after the last dot and removes the quotes, so public."STATSDATA2_1"
        // becomes STATSDATA2_1; the archive list is then searched without regard to case.
        String table = unquote(qualified.substring(qualified.lastIndexOf('.') + 1));
        Set<String> archiveTables = new HashSet<String>();
        BackupDBUtil.getInstance().getDynamicTablesFromMetaTableNew(conn, archiveTables);
        // A table that is not an archive table, such as ManagedObject in the tests, returns null
        // and no file is written.
        if (!containsIgnoreCase(archiveTables, table)) {
            return null;
        }
        // pg_dump ends COPY data with a line holding only a backslash and a dot; indexOf returns
        // the first such line in the whole file.
        int endLine = lines.indexOf("\\.");
        StringBuilder data = new StringBuilder();
        // Data lines stay in pg_dump's text COPY format, each ending in a newline, so copyIn
        // parses them unchanged.
        for (int i = copyLine + 1; i < endLine; i++) {
            data.append(lines.get(i)).append('\n');
        }

        String tempTable = "\"violations_" + table + "\"";
        String target = quote(table);
        // The driver's COPY API is taken from this same connection, because a temporary table can
        // be seen only by the session that created it.
        CopyManager copyManager = conn.unwrap(PGConnection.class).getCopyAPI();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (Statement stmt = conn.createStatement()) {
            // In PostgreSQL, LIKE without INCLUDING options copies columns, types and NOT NULL,
            // but not the primary key, the unique indexes or the foreign keys, so rows that would
            // break those keys still load here.
            stmt.execute("CREATE TEMP TABLE " + tempTable + " (LIKE " + target + ")");
            try {
                copyManager.copyIn("COPY " + tempTable + " (" + m.group(2) + ") FROM STDIN", new StringReader(data.toString()));
                DatabaseMetaData metaData = conn.getMetaData();
                // For a primary key (pollid, ttime) the condition becomes t."pollid" = x."pollid"
                // AND t."ttime" = x."ttime"; a staged row with a NULL key column never satisfies =
                // and stays.
                for (List<String> key : getUniqueKeys(metaData, conn.getSchema(), table)) {
                    StringBuilder where = new StringBuilder();
                    for (String column : key) {
                        where.append(where.length() == 0 ? "" : " AND ").append("t.").append(quote(column)).append(" = x.").append(quote(column));
                    }
                    // The logged count is the number of staged rows removed for this key.
                    BackupDBUtil.getInstance().getLogger("BACKUPDB").log(Level.FINE, "Removed " + stmt.executeUpdate("DELETE FROM " + tempTable + " t USING " + target + " x WHERE " + where) + " rows violating " + key);
                }
                // A staged row is removed only when every column of the key is non-null and no
                // master row matches every column pair; a row with any NULL in the key is kept.
                // WHERE true lets each condition be appended with a leading AND, and the master
                // table is taken from the first pair.
                for (Map.Entry<String, List<String[]>> fk : getForeignKeys(metaData, conn.getSchema(), table).entrySet()) {
                    StringBuilder notNull = new StringBuilder();
                    StringBuilder match = new StringBuilder();
                    for (String[] columns : fk.getValue()) {
                        notNull.append(" AND t.").append(quote(columns[1])).append(" IS NOT NULL");
                        match.append(match.length() == 0 ? "" : " AND ").append("x.").append(quote(columns[2])).append(" = t.").append(quote(columns[1]));
                    }
                    stmt.executeUpdate("DELETE FROM " + tempTable + " t WHERE true" + notNull + " AND NOT EXISTS (SELECT 1 FROM " + quote(fk.getValue().get(0)[0]) + " x WHERE " + match + ")");
                }
                // Writes the surviving rows in the same text format and column order, each ending
                // in a newline, ready to sit before the terminator line.
                copyManager.copyOut("COPY " + tempTable + " (" + m.group(2) + ") TO STDOUT", rows);
            } finally {
                // The table is dropped in finally, so a failed load or delete does not leave it
                // behind to block a later CREATE with the same name on this connection.
                stmt.execute("DROP TABLE " + tempTable);
            }
        }

        // The output keeps every line up to and including the COPY header, then the cleaned rows,
        // then the rest of the file from the terminator on.
        StringBuilder processed = new StringBuilder();
        for (int i = 0; i <= copyLine; i++) {
            processed.append(lines.get(i)).append('\n');
        }
        processed.append(rows.toString(StandardCharsets.UTF_8));
        for (int i = endLine; i < lines.size(); i++) {
            processed.append(lines.get(i)).append('\n');
        }
        // The new file goes beside the dump with a .processed suffix, and an earlier file of that
        // name is overwritten.
        File processedFile = new File(dumpFile + ".processed");
        Files.write(processedFile.toPath(), processed.toString().getBytes(StandardCharsets.UTF_8));
        return processedFile.getPath();
    }

    /**
     * The column lists of the primary key and of each unique index.
     */
    private List<List<String>> getUniqueKeys(DatabaseMetaData metaData, String schema, String table) throws Exception {
        Map<String, List<String>> keys = new LinkedHashMap<String, List<String>>();
        // unique=true returns only unique indexes, the primary key's included; a LinkedHashMap
        // keyed by index name gathers each index's columns in the order the driver returns them.
        try (ResultSet rs = metaData.getIndexInfo(null, schema, table, true, false)) {
            while (rs.next()) {
                // Rows with a null COLUMN_NAME carry no key column and are skipped.
                if (rs.getString("COLUMN_NAME") != null) {
                    keys.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<String>()).add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return new ArrayList<List<String>>(keys.values());
    }

    /**
     * Per foreign key: master table, local column and master column of each column pair.
     */
    private Map<String, List<String[]>> getForeignKeys(DatabaseMetaData metaData, String schema, String table) throws Exception {
        Map<String, List<String[]>> keys = new LinkedHashMap<String, List<String[]>>();
        try (ResultSet rs = metaData.getImportedKeys(null, schema, table)) {
            while (rs.next()) {
                // The rows are grouped by FK_NAME, so a key of several columns becomes one entry
                // holding one pair per column.
                keys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<String[]>())
                        .add(new String[]{rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
            }
        }
        return keys;
    }

    private boolean containsIgnoreCase(Set<String> names, String name) {
        // A linear scan, because the names in the set may differ in case from the name in the
        // dump.
        for (String tableName : names) {
            if (tableName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String unquote(String identifier) {
        // Removes the outer quotes and turns each doubled quote back into one; a name without a
        // leading quote is returned unchanged.
        return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"") : identifier;
    }

    private String quote(String identifier) {
        // Always quoting makes PostgreSQL match the exact case, so a name must be passed in the
        // case in which it is stored.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
