/*
 * Checks three parsers of RestoreDBUtil: the table list in tables.txt, the names built from
 * MetaTable rows, and the create statements built from DynamicTables.xml.
 */
package jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules the restore reads its table lists by.
 */
class RestoreRulesTest {

    @TempDir
    Path tmp;

    @Test
    void tableNamesComeFromTablesFileAndMetaTable() throws Exception {
        File tablesFile = tmp.resolve("tables.txt").toFile();
        // Names are split on commas without trimming, so " PolledData" keeps its leading space,
        // and an empty DYNAMIC_TABLES gives an empty set.
        Files.writeString(tablesFile.toPath(), "TABLES=MetaTable,ManagedObject, PolledData\nDYNAMIC_TABLES=\n");
        Map tables = new RestoreDBUtil().readTableNamesFromFile(tablesFile.getPath());
        assertEquals(new ArrayList(Arrays.asList("MetaTable", "ManagedObject", " PolledData")), new ArrayList((Set) tables.get("tablesList")));
        assertEquals(0, ((Set) tables.get("dynTables")).size());

        // Each MetaTable row is a name and a type; the expected list shows how each type turns
        // into one or more table names.
        BackupRestoreTest.fill("delete from MetaTable", "insert into MetaTable values ('STATSDATA5_1', 'STATSDATA_DAILY'), ('X1', 'IfRaw'), ('X2', 'IfHCHourly'), "
                + "('FOOBAR', 'FOO'), ('7', 'FOO')");
        Set names = new LinkedHashSet();
        try (Connection conn = BackupRestoreTest.connect()) {
            Properties lookup = new RestoreDBUtil().getDynamicTablesFromMetaTable(conn, names);
            assertEquals("IfHCHourly", lookup.getProperty("IFHCHOURLYSUM_X2"));
        }
        // IfHCHourly for X2 gives two tables, RATE and SUM; ('7', 'FOO') gives FOO7, and the
        // lookup maps each name back to its type.
        assertEquals(Arrays.asList("STATSDATA5_1", "IFRAW_X1", "IFHCHOURLYRATE_X2", "IFHCHOURLYSUM_X2", "FOOBAR", "FOO7"), new ArrayList(names));
    }

    @Test
    void dynamicTablesAreReadFromTheBackupOrAcrossDatabasesFromTheSchema() throws Exception {
        String tables = "<TABLE Name=\"STATSDATA3_1\" Fields=\"(POLLID int8, TTIME int8, PRIMARY KEY (POLLID))\"/>\n"
                + "<TABLE Name=\"STATSDATA_DAILY\" Fields=\"(POLLID int8)\"/>\n<TABLE Name=\"BAD;NAME\" Fields=\"(A int)\"/>\n";
        List sameDB = new ArrayList();
        File xml = tmp.resolve("DynamicTables.xml").toFile();
        Files.writeString(xml.toPath(), "<DynamicTables>\n<DATABASE Name=\"POSTGRESQL\"/>\n" + tables + "</DynamicTables>\n");
        new RestoreDBUtil().readDynamicTables(xml.getPath(), "POSTGRESQL", (ArrayList) sameDB);
        // Same database: each Fields value is used as written.
        assertEquals(Arrays.asList("create table STATSDATA3_1 (POLLID int8, TTIME int8, PRIMARY KEY (POLLID))", "create table STATSDATA_DAILY (POLLID int8)"), sameDB);

        List acrossDB = new ArrayList();
        Files.writeString(xml.toPath(), "<DynamicTables>\n<DATABASE Name=\"MSSQL\"/>\n" + tables + "</DynamicTables>\n");
        new RestoreDBUtil().readDynamicTables(xml.getPath(), "POSTGRESQL", (ArrayList) acrossDB);
        // Different database: only STATSDATA3_1 is kept, with columns of the product's schema
        // instead of the Fields value.
        assertEquals(Arrays.asList("create table STATSDATA3_1 (POLLID BIGINT NOT NULL, TTIME BIGINT NOT NULL, VAL BIGINT, PRIMARY KEY (POLLID, TTIME))"), acrossDB);
    }
}
