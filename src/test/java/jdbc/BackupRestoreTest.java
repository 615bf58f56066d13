/*
 * End-to-end tests that run BackupDB and RestoreDB as separate JVMs in the product directory and
 * compare the database and config files before and after. Most tests rebuild the schema with fill,
 * then take a backup with backup or run, change the data, restore, and compare against query
 * results captured before the change. extract and repack open an archive to read it or to alter
 * one of its backup properties. Every test uses the same database and the files under HOME, so a
 * test that edits a file puts the old text back in a finally block.
 */
package jdbc;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the backup and restore starts as a user does, in the product directory target/home,
 * against the PostgreSQL database that home/conf/database_params.conf names.
 */
class BackupRestoreTest {

    /**
     * Every path below resolves against this directory, and each child process starts in it.
     */
    static final File HOME = new File(System.getProperty("webnms.rootdir"));
    /**
     * Read once when the class loads; connect uses url, userName and password, and the pg_dump and
     * psql calls also use dbName.
     */
    static final Properties DB = BackupDBUtil.getInstance().getDBProps(HOME + "/conf/database_params.conf");
    /**
     * Puts three tables into one string: each table's rows are joined by commas in key order, and
     * the tables are separated by '|'. After fill it reads
     * 1router1,2switch1|10CPU,11Memory|10:1000:5,10:2000:7,11:1000:40. If any table is empty,
     * string_agg yields NULL and the whole result is null.
     */
    static final String ROWS = "select (select string_agg(moid || name, ',' order by moid) from ManagedObject) || '|' || "
            + "(select string_agg(pollid || name, ',' order by pollid) from PolledData) || '|' || "
            + "(select string_agg(pollid || ':' || ttime || ':' || val, ',' order by pollid, ttime) from STATSDATA1_1)";

    /**
     * JUnit gives each test a new directory and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    static Connection connect() throws Exception {
        return DriverManager.getConnection(DB.getProperty("url"), DB.getProperty("userName"), DB.getProperty("password"));
    }

    /**
     * Returns the first column of the first row, or null when there is no row or the value is SQL
     * NULL.
     */
    static String query(String sql) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs the statements in order on one connection; with JDBC's default autocommit, a failing
     * statement throws and the earlier ones stay committed.
     */
    static void execute(String... sql) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String statement : sql) {
                stmt.execute(statement);
            }
        }
    }

    /**
     * An empty database with the product's schema, as the product leaves it after its first
     * start, filled with a few rows and one dynamic (archive) table listed in MetaTable.
     */
    static void fill(String... more) throws Exception {
        // Dropping the public schema removes every table, the archive tables left by earlier tests
        // included.
        execute("drop schema public cascade", "create schema public");
        // runStandAlone creates the tables of the data dictionary that are still missing; it reads
        // server.conf, so the property must be set first.
        CreateSchema.main(new String[]{"NMS_HOME", HOME.getPath()});
        System.setProperty("server.conf", HOME + "/conf");
        new StandAlonePersistenceOPMExtn().runStandAlone();
        // The MetaTable row lists STATSDATA1_1 as an archive table; that table is then created
        // with the composite primary key (POLLID, TTIME) and three rows.
        execute("insert into DBPrepopulatedDetails values ('isFreshStart', 'false')",
                "insert into MetaTable values ('STATSDATA1_1', 'STATSDATA_HOURLY')",
                "insert into ManagedObject values (1, 'router1', 'Router'), (2, 'switch1', 'Switch')",
                "insert into PolledData values (10, 1, 'CPU'), (11, 2, 'Memory')",
                "create table STATSDATA1_1 (POLLID BIGINT NOT NULL, TTIME BIGINT NOT NULL, VAL BIGINT, PRIMARY KEY (POLLID, TTIME))",
                "insert into STATSDATA1_1 values (10, 1000, 5), (10, 2000, 7), (11, 1000, 40)");
        // The extra statements run after the base rows, so they may refer to those rows or delete
        // them; with no arguments, execute runs nothing.
        execute(more);
        // Resets customer-config.xml to an empty configuration, because fullBackupIsRestored
        // writes values into it.
        Files.writeString(new File(HOME, "conf/customer-config.xml").toPath(), "<customer-config>\n</customer-config>\n");
    }

    /**
     * Runs the main of a start in the product directory; with console input it runs on a
     * terminal, as the old-backup question needs one.
     */
    static String[] run(String consoleInput, String... args) throws Exception {
        // The child uses the test's own java binary and class path, and db.home is passed on so it
        // finds the database tools.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Ddb.home=" + System.getProperty("db.home"), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        if (consoleInput != null) {
            // script -qec runs the command on a pseudo-terminal; the arguments are joined into one
            // single-quoted shell string, so no argument may contain a single quote.
            cmd = Arrays.asList("script", "-qec", "'" + String.join("' '", cmd) + "'", "/dev/null");
        }
        // Standard error is merged into standard output, so the returned text holds both.
        Process process = new ProcessBuilder(cmd).directory(HOME).redirectErrorStream(true).start();
        // Closing stdin right after the answers gives the child end of input once it has read
        // them.
        try (OutputStream in = process.getOutputStream()) {
            if (consoleInput != null) {
                in.write(consoleInput.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns the exit code as a string and then the output, so tests compare the code with
        // "0" or "1" and show the output when an assertion fails.
        return new String[]{String.valueOf(process.waitFor()), output};
    }

    File backup(String mode, String password) throws Exception {
        // A new directory per backup makes listFiles()[0] the archive just written; a null
        // password is left off the command line.
        File dir = Files.createTempDirectory(tmp, "backup").toFile();
        String[] result = password == null ? run(null, "jdbc.BackupDB", dir.getPath(), mode) : run(null, "jdbc.BackupDB", dir.getPath(), mode, password);
        assertEquals("0", result[0], result[1]);
        assertTrue(result[1].contains("Backup completed"), result[1]);
        return dir.listFiles()[0];
    }

    /**
     * Extracts the outer archive and the inner one, whose password the backup properties hold.
     */
    File extract(File archive, String password) throws Exception {
        File dir = Files.createTempDirectory(tmp, "extract").toFile();
        BackupRestoreCommonUtil util = BackupRestoreCommonUtil.getInstance();
        util.unZipFile(archive, dir, new ArrayList<String>(), password);
        // The outer archive holds backup.properties, which names the inner archive and holds its
        // password encrypted under bkp_Key; decrypting it opens the inner archive into the same
        // directory.
        Properties prop = util.loadPropertyFile(dir + "/backup.properties");
        util.unZipFile(new File(dir, prop.getProperty("innerZipFileName")), dir, new ArrayList<String>(),
                ITOMSecurityUtil.getInstance().decryptWithKey(prop.getProperty("bkp_Key"), prop.getProperty("bkp_Value")));
        return dir;
    }

    /**
     * The same archive with one backup property changed.
     */
    File repack(File archive, String key, String value) throws Exception {
        File dir = Files.createTempDirectory(tmp, "repack").toFile();
        // The archive is always opened with "secret", so only archives made with that password can
        // be repacked.
        BackupRestoreCommonUtil.getInstance().unZipFile(archive, dir, new ArrayList<String>(), "secret");
        Properties prop = BackupRestoreCommonUtil.getInstance().loadPropertyFile(dir + "/backup.properties");
        prop.setProperty(key, value);
        try (OutputStream out = Files.newOutputStream(new File(dir, "backup.properties").toPath())) {
            // Rewrites backup.properties in place with the one changed value before the directory
            // is packed again.
            prop.store(out, null);
        }
        File repacked = new File(dir, "repacked.7z");
        BackupRestoreCommonUtil.getInstance().zipFile(repacked, dir, new ArrayList<String>(), "secret", null, false);
        return repacked;
    }

    @Test
    void fullBackupIsRestored() throws Exception {
        // A DT table of the configuration framework, a custom-field table, and a table that no part of the product defines.
        fill("create table DT_Notes (ID BIGINT PRIMARY KEY, NOTE VARCHAR(50))", "insert into DT_Notes values (1, 'dt')",
                "create table DummyTable (ID BIGINT PRIMARY KEY)", "create table IPCustomFields (ID BIGINT PRIMARY KEY, OWNER VARCHAR(50))",
                "insert into IPCustomFields values (1, 'ops'), (2, 'net')",
                "create table AlertNotes (ID BIGINT PRIMARY KEY, NOTE TEXT)", "insert into AlertNotes values (1, 'a'), (2, 'b')");
        // This file and the XML files below make DT_Notes and IPCustomFields known to the product,
        // and DummyTable is defined in a data dictionary; AlertNotes appears in none of them.
        File dtTables = new File(HOME, "conf/OpManager/DTTableDetails.json");
        dtTables.getParentFile().mkdirs();
        Files.writeString(dtTables.toPath(), "[{\"tableName\": \"DT_Notes\", \"columns\": \"(ID BIGINT PRIMARY KEY, NOTE VARCHAR(50))\"}]");
        new File(HOME, "conf/OpUtils").mkdirs();
        new File(HOME, "conf/CustomField").mkdirs();
        Files.writeString(new File(HOME, "conf/OpUtils/CustomTableDetails.xml").toPath(), "<Tables><Table table_id=\"1\" table_name=\"IPCustomFields\"/></Tables>");
        Files.writeString(new File(HOME, "conf/OpUtils/CustomColumnDetails.xml").toPath(), "<Columns><Column column_name=\"OWNER\" table_id=\"1\" size=\"50\" dtype_id=\"1\"/></Columns>");
        Files.writeString(new File(HOME, "conf/CustomField/data-dictionary.xml").toPath(), "<data-dictionary name=\"CustomField\"><table name=\"DummyTable\">"
                + "<column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table></data-dictionary>");
        Files.writeString(new File(HOME, "conf/CustomField/CustomFieldTable.xml").toPath(), "<data-dictionary name=\"CustomField\"><table name=\"IPCustomFields\">"
                + "<column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table></data-dictionary>");
        Files.writeString(new File(HOME, "conf/customer-config.xml").toPath(), "<customer-config>\n<configuration name=\"SeqGenStartValue\" value=\"5\"/>\n</customer-config>\n");
        try {
            // Captured before the backup, so it holds the values the restore must bring back.
            String rows = query(ROWS);
            File archive = backup("ALL", "secret");

            File data = extract(archive, "secret");
            String dump = Files.readString(new File(data, "backup/opmanager/ManagedObject.bkp").toPath());
            assertTrue(dump.contains("1\trouter1\tRouter"), dump);
            assertTrue(Files.readString(new File(data, "backup/opmanager/STATSDATA1_1.bkp").toPath()).contains("11\t1000\t40"));
            assertTrue(Files.readString(new File(data, "backup/opmanager/DynamicTables.xml").toPath()).contains("<TABLE Name=\"STATSDATA1_1\""));

            // Deletes one row, renames another and drops the archive table; the restore must undo
            // all three, recreating STATSDATA1_1 from DynamicTables.xml.
            execute("delete from PolledData where POLLID = 11", "update ManagedObject set NAME = 'changed' where MOID = 1", "drop table STATSDATA1_1");
            Files.writeString(new File(HOME, "conf/customer-config.xml").toPath(), "<customer-config>\n<configuration name=\"SeqGenStartValue\" value=\"7\"/>\n</customer-config>\n");
            // Deleted here so the later assertion shows that the restore writes this file.
            new File(HOME, "conf/restoration.properties").delete();
            execute("delete from IPCustomFields where ID = 2");
            String[] result = run(null, "jdbc.RestoreDB", archive.getPath(), "secret");
            assertEquals("0", result[0], result[1]);
            assertTrue(result[1].contains("Restore completed."), result[1]);
            // An equal fingerprint shows that the deleted row, the old name and the dropped table
            // with its rows have all come back.
            assertEquals(rows, query(ROWS));
            assertEquals("1dt", query("select ID || NOTE from DT_Notes"));
            assertEquals("1ops,2net", query("select string_agg(ID || OWNER, ',' order by ID) from IPCustomFields"));
            // to_regclass returns NULL when no relation has that name, so AlertNotes, which no
            // definition names, does not exist after the restore.
            assertNull(query("select to_regclass('alertnotes')"));
            assertTrue(Files.readString(new File(HOME, "conf/customer-config.xml").toPath()).contains("value=\"5\""));
            assertTrue(new File(HOME, "conf/restoration.properties").exists());
        } finally {
            // Removes the extra definitions so later fills and backups don't pick them up.
            dtTables.delete();
            BackupDBUtil.getInstance().deleteDirectory(new File(HOME, "conf/OpUtils"));
            BackupDBUtil.getInstance().deleteDirectory(new File(HOME, "conf/CustomField"));
        }
    }

    @Test
    void configOnlyBackupIsRestoredInBatchesOf100Tables() throws Exception {
        Path dictionary = new File(HOME, "conf/data-dictionary.xml").toPath();
        String content = Files.readString(dictionary);
        StringBuilder tables = new StringBuilder();
        // Adds CONFIG_1 to CONFIG_105 to the data dictionary, so fill's runStandAlone creates
        // them; the original text is written back in finally.
        for (int i = 1; i <= 105; i++) {
            tables.append("<table name=\"CONFIG_").append(i).append("\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>\n");
        }
        try {
            Files.writeString(dictionary, content.replace("</data-dictionary>", tables + "</data-dictionary>"));
            backUpAndRestoreConfig();
        } finally {
            Files.writeString(dictionary, content);
        }
    }

    void backUpAndRestoreConfig() throws Exception {
        fill("insert into CONFIG_105 values (105)");
        String rows = query("select string_agg(pollid || name, ',' order by pollid) from PolledData");
        File archive = backup("CONFIG_DATA", null);

        File opmDir = new File(extract(archive, null), "backup/opmanager");
        List<String> batches = Files.readAllLines(new File(opmDir, "configBatchFileList.txt").toPath());
        // Fixes the batch file names and table counts, with at most 100 tables in the first file.
        assertEquals(Arrays.asList("Backup_Config_Tables_0.bkp=100", "Backup_Config_Tables_1.bkp=12", "Backup_Config_Tables_2.bkp=2"), batches);
        // A config-only backup lists no archive table.
        assertFalse(Files.readString(new File(opmDir, "tables.txt").toPath()).contains("STATSDATA1_1"));

        execute("delete from PolledData", "delete from CONFIG_105");
        // The backup was made without a password, so the restore is run without one.
        String[] result = run(null, "jdbc.RestoreDB", archive.getPath());
        assertEquals("0", result[0], result[1]);
        assertEquals(rows, query("select string_agg(pollid || name, ',' order by pollid) from PolledData"));
        assertEquals("105", query("select ID from CONFIG_105"));
    }

    @Test
    void upgradeRestoreKeepsThePatchTablesAndRecordsItself() throws Exception {
        fill("insert into InstalledPatchDetails values (1, 'base', 'PPM')");
        File dir = Files.createTempDirectory(tmp, "backup").toFile();
        // -DisPPM=true is passed to both runs, so the backup and the restore take the same path.
        String[] result = run(null, "-DisPPM=true", "jdbc.BackupDB", dir.getPath(), "CONFIG_DATA");
        assertEquals("0", result[0], result[1]);
        File archive = dir.listFiles()[0];
        // Captured after the backup, before the changes below, so it holds the values the restore
        // must bring back.
        String rows = query(ROWS);
        // What the upgrade does between the two runs.
        execute("insert into InstalledPatchDetails values (2, 'upgrade', 'PPM')", "insert into PPMAudit values (1, 2, 'upgraded', 'upgrade', now())",
                "update PolledData set NAME = 'changed'");
        result = run(null, "-DisPPM=true", "jdbc.RestoreDB", archive.getPath());
        assertEquals("0", result[0], result[1]);
        assertTrue(result[1].contains("Restore completed."), result[1]);
        assertEquals(rows, query(ROWS));
        // Row 2, added after the backup, is still there, so the restore keeps this table's rows.
        assertEquals("1,2", query("select string_agg(ID::text, ',' order by ID) from InstalledPatchDetails"));
        // The audit row added between the runs stays, and the restore adds a start and a
        // completion message after it.
        assertEquals("upgraded|Restore - Going to Start ....|Restore - Completed Successfully ....", query("select string_agg(MESSAGE, '|' order by ID) from PPMAudit"));
        // The restore records one row with the archive path, the type and the build number.
        assertEquals(archive.getPath() + "|PGSQLOUTFILE_CONFIG|128100", query("select string_agg(BACKUP_FILE_NAME || '|' || TYPE || '|' || BUILD_NUMBER, ',') from PatchBackupDetails"));
    }

    @Test
    void backupStopsWithTheCodesMessage() throws Exception {
        fill();
        File dir = Files.createTempDirectory(tmp, "backup").toFile();
        // The product server is using the database: the archive needs a password.
        try (Connection productServer = connect()) {
            String[] result = run(null, "jdbc.BackupDB", dir.getPath(), "ALL");
            assertEquals("1", result[0], result[1]);
            assertTrue(result[1].contains("An online backup"), result[1]);
        }
        File conf = new File(HOME, "conf/database_params.conf");
        String settings = Files.readString(conf.toPath());
        try {
            // Port 1 has no server listening, so the backup must report that the server is down,
            // without exception text in its output.
            Files.writeString(conf.toPath(), settings.replace("port=5432", "port=1"));
            String[] result = run(null, "jdbc.BackupDB", dir.getPath(), "ALL");
            assertEquals("1", result[0], result[1]);
            assertTrue(result[1].contains("The POSTGRESQL database server on localhost is not running."), result[1]);
            assertFalse(result[1].contains("Exception"), result[1]);
            // MSSQL without bcp, outside an upgrade.
            Files.writeString(conf.toPath(), settings.replace("dbServerName=postgresql", "dbServerName=mssql"));
            result = run(null, "jdbc.BackupDB", dir.getPath(), "ALL");
            assertEquals("1", result[0], result[1]);
            assertTrue(result[1].contains("The bcp utility is not found in " + HOME + "/bin."), result[1]);
        } finally {
            Files.writeString(conf.toPath(), settings);
        }
        // No failed attempt leaves an archive in the target directory.
        assertEquals(0, dir.list().length);
    }

    @Test
    void restoreChecksRefuseWithTheirMessages() throws Exception {
        fill();
        File archive = backup("ALL", "secret");
        // Each row names a file under HOME, the text to replace, its replacement and the message
        // the restore must print; the file is changed for one run only and its old text is written
        // back in finally.
        String[][] refusals = {
                {"html/About.properties", "buildnumber=128100", "buildnumber=128200", "another build of the product"},
                {"conf/Interfaces.conf", "InitializeCentral", "InitializeProbe", "Backup has been taken in CENTRAL setup, trying to restore in PROBE setup"},
                {"license/license.properties", "Professional", "Enterprise", "Backup taken from Professional cannot be restored in Enterprise"},
                {"conf/Persistence/persistence-configurations.xml", "tomcat", "tongweb", "WEBSERVER : tongweb cannot be restored to the installation with WEBSERVER :tomcat"}};
        for (String[] refusal : refusals) {
            Path file = new File(HOME, refusal[0]).toPath();
            String content = Files.readString(file);
            try {
                Files.writeString(file, content.replace(refusal[1], refusal[2]));
                String[] result = run(null, "jdbc.RestoreDB", archive.getPath(), "secret");
                assertEquals("1", result[0], result[1]);
                assertTrue(result[1].contains(refusal[3]), result[1]);
            } finally {
                Files.writeString(file, content);
            }
        }
        String[] result = run(null, "jdbc.RestoreDB", archive.getPath());
        assertTrue(result[1].contains("The backup file is password protected."), result[1]);
        result = run(null, "jdbc.RestoreDB", archive.getPath(), "wrong");
        assertTrue(result[1].contains("Unable to extract the backup file."), result[1]);
        // Only the BACKUP_FORMAT property differs from the working archive, so the message comes
        // from that value.
        result = run(null, "jdbc.RestoreDB", repack(archive, "BACKUP_FORMAT", "BCP").getPath(), "secret");
        assertTrue(result[1].contains("only in a product that runs on MSSQL"), result[1]);
        try (Connection productServer = connect()) {
            result = run(null, "jdbc.RestoreDB", archive.getPath(), "secret");
            assertTrue(result[1].contains("The product server is running."), result[1]);
        }
        execute("update DBPrepopulatedDetails set ISPREPOPULATED = 'true'");
        result = run(null, "jdbc.RestoreDB", archive.getPath(), "secret");
        assertEquals("1", result[0], result[1]);
        assertTrue(result[1].contains("Fresh start restoration not supported"), result[1]);
        // The two ManagedObject rows from fill are still present, so none of the refused restores
        // changed data.
        assertEquals("2", query("select count(*) from ManagedObject"));
    }

    @Test
    void oldBackupAsksUntilAnsweredOneOrTwo() throws Exception {
        fill();
        // Puts BACKUP_DATE 3 × 86400000 + 3600000 = 262800000 ms in the past, three days and one
        // hour, which the restore reports as 3 days.
        File archive = repack(backup("ALL", "secret"), "BACKUP_DATE", String.valueOf(System.currentTimeMillis() - 3 * 86400000L - 3600000L));
        execute("delete from PolledData");
        // x is rejected and the question is asked again, then 2 aborts with a non-zero code;
        // PolledData stays empty, showing nothing was restored.
        String[] result = run("x\n2\n", "jdbc.RestoreDB", archive.getPath(), "secret");
        assertNotEquals("0", result[0], result[1]);
        assertTrue(result[1].contains("This backup is 3 day(s) old."), result[1]);
        assertTrue(result[1].indexOf("Invalid input.") < result[1].lastIndexOf("Type 1 to restore or 2 to abort"), result[1]);
        assertEquals("0", query("select count(*) from PolledData"));

        result = run("1\n", "jdbc.RestoreDB", archive.getPath(), "secret");
        assertTrue(result[1].contains("Restore completed."), result[1]);
        assertEquals("2", query("select count(*) from PolledData"));
    }

    @Test
    void violationsOfAnArchiveTableAreRemovedFromItsDump() throws Exception {
        fill("insert into MetaTable values ('STATSDATA2_1', 'STATSDATA_HOURLY')",
                "create table STATSDATA2_1 (POLLID BIGINT REFERENCES PolledData, TTIME BIGINT, VAL BIGINT, PRIMARY KEY (POLLID, TTIME))",
                "insert into STATSDATA2_1 values (10, 1, 1), (10, 2, 2), (11, 1, 3)");
        File dump = tmp.resolve("STATSDATA2_1.bkp").toFile();
        File masterDump = tmp.resolve("ManagedObject.bkp").toFile();
        String pgDump = System.getProperty("db.home") + "/bin/pg_dump";
        // -a dumps data only: one dump of the archive table and one of ManagedObject, which is not
        // an archive table.
        for (String[] cmd : new String[][]{{pgDump, "-h", "localhost", "-U", DB.getProperty("userName"), "-a", "-t", "STATSDATA2_1", "-f", dump.getPath(), DB.getProperty("dbName")},
                {pgDump, "-h", "localhost", "-U", DB.getProperty("userName"), "-a", "-t", "ManagedObject", "-f", masterDump.getPath(), DB.getProperty("dbName")}}) {
            assertEquals(0, BackupDBUtil.getInstance().executeCommand(cmd, java.util.Map.of("PGPASSWORD", DB.getProperty("password"))).get("exitCode"));
        }
        // (10, 1) stays and breaks the primary key; (11, 1) loses its PolledData row.
        execute("delete from STATSDATA2_1 where not (POLLID = 10 and TTIME = 1)", "delete from PolledData where POLLID = 11");
        try (Connection conn = connect()) {
            assertNull(PgSQLDumpIssueProcessor.getInstance().removeViolations(conn, masterDump.getPath()));
            String processed = PgSQLDumpIssueProcessor.getInstance().removeViolations(conn, dump.getPath());
            String content = Files.readString(new File(processed).toPath());
            // Only (10, 2, 2) survives, directly before the terminator: (10, 1, 1) clashes with
            // the primary key and (11, 1, 3) has no PolledData row.
            assertTrue(content.contains("10\t2\t2\n\\."), content);
            assertFalse(content.contains("10\t1\t1") || content.contains("11\t1\t3"), content);
            Properties load = BackupDBUtil.getInstance().executeCommand(new String[]{System.getProperty("db.home") + "/bin/psql", "-h", "localhost", "-U",
                    DB.getProperty("userName"), "-f", processed, DB.getProperty("dbName")}, java.util.Map.of("PGPASSWORD", DB.getProperty("password")));
            // psql prints ERROR for a failed statement, so its absence shows the cleaned rows
            // loaded.
            assertFalse(load.getProperty("output").contains("ERROR"), load.getProperty("output"));
        }
        assertEquals("2", query("select count(*) from STATSDATA2_1"));
    }

    @Test
    void restoreStartsTheStoppedServerAndStopsItAgain() throws Exception {
        // Skipped unless the tests run as root.
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "pg_ctl runs as the postgres user, which needs root");
        fill();
        File archive = backup("ALL", "secret");
        execute("delete from PolledData");
        // The database server is stopped before the restore; the restore must start it, restore,
        // then stop it again, which the closed port confirms.
        CreateWebNmsDB.stopPgsqld();
        try {
            assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", 5432));
            String[] result = run(null, "jdbc.RestoreDB", archive.getPath(), "secret");
            assertEquals("0", result[0], result[1]);
            assertTrue(result[1].contains("Successfully stopped database server."), result[1]);
            assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", 5432));
        } finally {
            // Starts the server again with CREATE_DB false, so the restored database is kept for
            // the count below.
            CreateWebNmsDB.main(new String[]{"NMS_HOME", HOME.getPath(), "URL", DB.getProperty("url"), "CREATE_DB", "false", "EXIT", "false"});
        }
        assertEquals("2", query("select count(*) from PolledData"));
    }
}
