/*
 * Drives one backup run from doBackup: backupDB reads settings through initialize, checks the
 * database port, opens the connection and then calls the subclass hooks initializeMickeyLite and
 * dumpDataToFile in that order, so both can use connection and the table lists. Table names
 * gathered by getTableNames reach the subclass through the run's Properties under tablesList,
 * dynTables and tableProps, and are also written to tables.txt and DynamicTables.xml for the
 * restore. After the subclass dumps, backupDB copies files, builds the two archives and deletes
 * its working directory whatever the outcome. AnimateThread reads finishedCount and writes
 * statusMsg, the field getStatusMsg returns, so progress can be polled while tables are dumped.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for backing up the product database into one archive. It collects the tables, lets the
 * subclass dump their data into backup/opmanager, copies the conf, html and other files that the
 * restore copies back, and packs it all into an inner archive with a generated password, which
 * goes with the backup properties into the outer archive. Progress goes to statusMsg and failure
 * text to errMsg.
 */
public abstract class AbstractBackupDB {

    /**
     * Name of the dynamic-table file in backup/opmanager; the same name is stored under
     * XML_FILE_NAME in backup.properties.
     */
    static final String XML_FILE_NAME = "DynamicTables.xml";
    /**
     * Relative to the product directory; the file is copied into the backup's data tree and its
     * name stored under LOG_FILE_NAME in backup.properties.
     */
    static final String LOG_FILE_NAME = "logs" + File.separator + "BackupRestore.log";

    /**
     * Opened by backupDB after the port check and closed in its finally block; getTableNames,
     * writeDynamicTables and the subclass hooks need it open.
     */
    Connection connection;
    Properties dbProps;
    char fs = File.separatorChar;
    Logger logger;
    /**
     * Upper-cased copy of the dbServerName setting, written to DynamicTables.xml and to
     * backup.properties.
     */
    String dbServerName;
    String domainName = "";
    boolean isConfigAlone;
    /**
     * Holds the caller's destination until backupDB points it at <work dir>/data; from then on the
     * subclass and copyFilesToBackupDir write into that data tree.
     */
    File backupDir;

    BackupDBUtil util = null;
    /**
     * Default worker count, replaced by a "threads" entry of the run's Properties.
     */
    int no_of_threads = 10;
    /**
     * Tables finished so far; AnimateThread compares it with its tablesCount to know when to stop.
     */
    AtomicInteger finishedCount = new AtomicInteger();
    /**
     * errMsg holds the user-facing failure text of the run and statusMsg the latest progress or
     * completion text; both start empty.
     */
    protected String errMsg = "";
    protected String statusMsg = "";

    /**
     * Reads DB settings and run options. backupDir is the directory the archive is written to
     * until backupDB replaces it with its working directory. A "threads" value must be an Integer.
     */
    boolean initialize(Properties prop) {
        util = BackupDBUtil.getInstance();
        logger = util.getLogger("BACKUPDB");
        dbProps = util.getDBProps(FileConstants.DBPARAMS_CONF);
        // Throws NullPointerException when the settings lack dbServerName, for example when
        // getDBProps could not read the file and returned empty Properties.
        dbServerName = dbProps.getProperty("dbServerName").toUpperCase();
        if (dbProps.getProperty("domainName") != null) {
            this.domainName = dbProps.getProperty("domainName");
        }
        backupDir = (File) prop.get("backupDir");
        // BACKUP_MODE must be present; only the exact value CONFIG_DATA makes a config-only
        // backup, which leaves dynamic tables out in getTableNames.
        isConfigAlone = prop.getProperty("BACKUP_MODE").equals("CONFIG_DATA");
        if (prop.get("threads") != null) {
            no_of_threads = (int) prop.get("threads");
        }
        logger.log(Level.FINE, "no_of_threads = " + no_of_threads);
        return true;
    }

    /**
     * Subclass hook that writes table data under backupDir; it receives the run's Properties with
     * tablesList, dynTables and an empty tableProps, and a false result ends backupDB with no
     * archive.
     */
    abstract boolean dumpDataToFile(Properties prop) throws BackupException;

    /**
     * Called once per run, after the connection is open and before any table names are collected.
     */
    abstract void initializeMickeyLite();

    /**
     * The boolean result of backupDB is dropped, so callers learn the outcome from getErrorMsg and
     * getStatusMsg.
     */
    void doBackup(Properties prop) {
        this.backupDB(prop);
    }

    private boolean backupDB(Properties prop) {
        File workDir = null;
        try {
            if (!initialize(prop)) {
                return false;
            }
            String hostName = dbProps.getProperty("hostName");
            // A three-second TCP connect to host and port decides whether the database is
            // reachable before any JDBC connection is tried; the port setting must parse as an
            // int.
            if (!util.checkConnection(hostName, Integer.parseInt(dbProps.getProperty("port")))) {
                errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dbservernotrunning"), dbServerName, hostName);
                return false;
            }
            connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);
            // True when other client sessions use the database; the value is passed to the outer
            // archive step.
            boolean isOnlineBackup = util.isServerRunning(connection);
            initializeMickeyLite();

            String buildNumber = OpmCommonUtil.getBuildNumber(FileConstants.ABOUT_PROPERTIES);
            // Example: build 12345 gives OpManager_Backup_12345_ followed by the 14-digit
            // timestamp; this name is used for the work directory, the inner .data file and the
            // outer .7z.
            String backupName = "OpManager_Backup_" + buildNumber + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File destDir = backupDir;
            workDir = new File(destDir, backupName);
            // From here backupDir means <dest>/<backupName>/data, not the caller's destination;
            // destDir keeps the latter for the final archive.
            backupDir = new File(workDir, "data");
            backupDir.mkdirs();

            // LinkedHashSet keeps collection order, which is the order written to tables.txt and
            // handed to the subclass.
            Set tablesList = new LinkedHashSet();
            Set dynTables = new LinkedHashSet();
            getTableNames(tablesList, dynTables);
            prop.put("tablesList", tablesList);
            prop.put("dynTables", dynTables);
            // tableProps starts empty for the subclass to fill; backupDB does not read it back.
            prop.put("tableProps", new Properties());
            File opmDir = new File(backupDir, "backup" + fs + "opmanager");
            opmDir.mkdirs();
            // Written before dumpDataToFile runs, so these files describe the lists as collected,
            // not any later changes to the sets.
            writeTableNames(new File(opmDir, "tables.txt"), tablesList, dynTables);
            writeDynamicTables(new File(opmDir, XML_FILE_NAME), dynTables);

            if (!dumpDataToFile(prop)) {
                return false;
            }
            // Copy failures arrive as UncheckedIOException from BackupDBUtil, which the catch
            // below turns into the generic backup-failed message.
            copyFilesToBackupDir();

            logger.log(Level.INFO, statusMsg = "\nPlease wait ! Creating the backup file .....");
            String innerZipFileName = backupName + ".data";
            // 24 random bytes encode to a 32-character URL-safe string without padding; this is
            // the inner archive's password.
            String innerPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(new SecureRandom().generateSeed(24));
            List<String> excludes = new ArrayList<String>(BackupRestoreCommonUtil.getInstance().getExcludeFileListForConfDir());
            // The inner archive packs the data tree minus the conf exclusions from
            // getExcludeFileListForConfDir; a false result stops the run.
            if (!BackupRestoreCommonUtil.getInstance().zipFile(new File(workDir, innerZipFileName), backupDir, new ArrayList<String>(), innerPassword, excludes, false)) {
                errMsg = NmsUtil.GetString("dbmaintanence.backup.zipfailed");
                return false;
            }
            // Only the encrypted form of the inner password goes into backup.properties, split
            // into the two returned strings bkp_Key and bkp_Value.
            String[] encrypted = ITOMSecurityUtil.getInstance().encryptWithNewKey(innerPassword);

            Properties backupProps = new Properties();
            backupProps.setProperty("bkp_Key", encrypted[0]);
            backupProps.setProperty("bkp_Value", encrypted[1]);
            backupProps.setProperty("BACKUP_MODE", prop.getProperty("BACKUP_MODE"));
            backupProps.setProperty("BACKUP_FORMAT", prop.getProperty("BACKUP_FORMAT"));
            backupProps.setProperty("DBSERVERNAME", dbServerName);
            String serverRole = BackupRestoreCommonUtil.getInstance().getServerRole();
            // SERVER_ROLE is left out rather than written empty when no role is known.
            if (serverRole != null) {
                backupProps.setProperty("SERVER_ROLE", serverRole);
            }
            backupProps.setProperty("ProductEdition", LicenseUtil.getInstance().getLicenseTypeString());
            backupProps.setProperty("WEBSERVERNAME", BackupRestoreCommonUtil.getInstance().getWebServer());
            backupProps.setProperty("SeqGenStartValue", String.valueOf(BackupRestoreCommonUtil.getInstance().getSeqGenStartValue()));
            backupProps.setProperty("innerZipFileName", innerZipFileName);
            backupProps.setProperty("XML_FILE_NAME", XML_FILE_NAME);
            backupProps.setProperty("LOG_FILE_NAME", LOG_FILE_NAME);
            backupProps.setProperty("BACKUP_DATE", String.valueOf(System.currentTimeMillis()));
            // An upgrade restore reads the batch files before the last one, which holds
            // InstalledPatchDetails and PPMAudit alone.
            File countFile = new File(opmDir, "configBatchFileList.txt");
            // Example: a configBatchFileList.txt of 5 lines gives FILES_COUNT 4; without that file
            // it is the plain plus dynamic table count, such as 300 + 20 = 320.
            backupProps.setProperty("FILES_COUNT", String.valueOf(countFile.exists() ? Files.readAllLines(countFile.toPath()).size() - 1 : tablesList.size() + dynTables.size()));
            try (FileWriter writer = new FileWriter(new File(workDir, "backup.properties"))) {
                backupProps.store(writer, null);
            }
            // A second copy of About.properties goes under <work dir>/html, outside the inner
            // archive, so the outer archive carries it next to the inner file.
            util.copyFile(FileConstants.ABOUT_PROPERTIES, workDir.getPath() + fs + "html" + fs + "About.properties");

            File archive = new File(destDir, backupName + ".7z");
            // Only the inner file, backup.properties and html are taken from the work directory,
            // since the data tree is already inside the inner file; the outer password is the
            // zipPassword entry of the run's Properties.
            if (!BackupRestoreCommonUtil.getInstance().zipFile(archive, workDir, Arrays.asList(innerZipFileName, "backup.properties", "html"), prop.getProperty("zipPassword"), null, isOnlineBackup)) {
                errMsg = NmsUtil.GetString("dbmaintanence.backup.zipfailed");
                return false;
            }
            statusMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.completed"), archive.getPath());
            return true;
        } catch (Exception ex) {
            // BackupException and RestoreException carry user-facing text; any other exception,
            // including UncheckedIOException from file copies, is reported with the generic
            // backup-failed string and logged only at FINE.
            errMsg = ex instanceof BackupException || ex instanceof RestoreException ? ex.getMessage() : NmsUtil.GetString("dbmaintanence.backup.backupfailed");
            logger.log(Level.FINE, errMsg, ex);
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (workDir != null) {
                    util.deleteDirectory(workDir);
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception while cleaning up", ex);
            }
        }
    }

    /**
     * The tables that the restore recreates: those of DatabaseSchema.conf, of the data dictionary,
     * of conf/OpManager/DTTableDetails.json and, with conf/OpUtils/CustomTableDetails.xml, the
     * custom-field tables it names and those of conf/CustomField/data-dictionary.xml, in their
     * order and case, as far as the database holds them. Dynamic tables (from MetaTable) are kept
     * apart and left out of a config-only backup, as is dbcredentialsaudit, which restore keeps.
     */
    private void getTableNames(Set tablesList, Set dynTables) throws Exception {
        // Candidates from every source are gathered first; here only identical spellings merge,
        // while case-insensitive merging happens below.
        Set names = new LinkedHashSet();
        new RestoreDBUtil().getTablesFromDataBaseSchema(FileConstants.DATABASE_SCHEMA_CONF, names);
        for (TableDefinition table : PersistenceUtil.getDataDictionary(new File(FileConstants.CONF_DIR, "data-dictionary.xml").toURI().toURL()).getTableDefinitions()) {
            names.add(table.getTableName());
        }
        for (DTTableDetails table : new TableDefinitionManager().parseSchema(new File(FileConstants.CONF_DIR, "OpManager" + fs + "DTTableDetails.json"), logger, Level.FINE)) {
            names.add(table.getTableName());
        }
        File customTables = new File(FileConstants.CONF_DIR, "OpUtils" + fs + "CustomTableDetails.xml");
        if (customTables.exists()) {
            for (Object node : new XMLDataReader(customTables.getPath(), false).getRootChildNodes()) {
                if (((XMLNode) node).getNodeType() != 4) {
                    names.add(((XMLNode) node).getAttribute("table_name"));
                }
            }
            for (TableDefinition table : PersistenceUtil.getDataDictionary(new File(FileConstants.CONF_DIR, "CustomField" + fs + "data-dictionary.xml").toURI().toURL()).getTableDefinitions()) {
                names.add(table.getTableName());
            }
        }
        new RestoreDBUtil().checkTablesinDB(util.getAllTablesFromDB(connection), names);

        Set dynamic = new LinkedHashSet();
        util.getDynamicTablesFromMetaTableNew(connection, dynamic);
        // skip starts with dbcredentialsaudit and each dynamic table, lower-cased, and grows with
        // every accepted name, so add returns false both for excluded names and for a second
        // spelling of an accepted one; for example Alert followed by ALERT keeps only Alert.
        Set<String> skip = new HashSet<String>();
        skip.add("dbcredentialsaudit");
        for (Object name : dynamic) {
            skip.add(name.toString().toLowerCase());
        }
        for (Object name : names) {
            if (skip.add(name.toString().toLowerCase())) {
                tablesList.add(name);
            }
        }
        // In a config-only backup dynamic tables are still kept out of tablesList; they are just
        // not added to dynTables either.
        if (!isConfigAlone) {
            dynTables.addAll(dynamic);
        }
        logger.log(Level.FINER, "Tables : " + tablesList + " Dynamic tables : " + dynTables);
    }

    private void writeTableNames(File file, Set tablesList, Set dynTables) throws IOException {
        Properties tables = new Properties();
        tables.setProperty("TABLES", String.join(",", tablesList));
        tables.setProperty("DYNAMIC_TABLES", String.join(",", dynTables));
        try (FileWriter writer = new FileWriter(file)) {
            tables.store(writer, null);
        }
    }

    /**
     * Writes each dynamic table's columns and primary key as readDynamicTables reads them back.
     */
    private void writeDynamicTables(File file, Set<String> dynTables) throws Exception {
        // The DATABASE element records the upper-cased server name.
        StringBuilder xml = new StringBuilder("<DynamicTables>\n<DATABASE Name=\"" + dbServerName + "\"/>\n");
        DatabaseMetaData metaData = connection.getMetaData();
        for (String tableName : dynTables) {
            StringBuilder fields = new StringBuilder();
            // Names are lower-cased for the metadata lookups because PostgreSQL stores unquoted
            // identifiers in lower case; the XML keeps the name as listed.
            try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), tableName.toLowerCase(), "%")) {
                while (rs.next()) {
                    String type = rs.getString("TYPE_NAME");
                    fields.append(fields.length() == 0 ? "(" : ", ").append(rs.getString("COLUMN_NAME")).append(' ').append(type);
                    // Character types such as varchar or bpchar get their length appended; other
                    // types are written bare.
                    if (type.contains("char")) {
                        fields.append('(').append(rs.getInt("COLUMN_SIZE")).append(')');
                    }
                }
            }
            List<String> keys = new ArrayList<String>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, connection.getSchema(), tableName.toLowerCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            if (!keys.isEmpty()) {
                fields.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(')');
            }
            // Example: columns id int4 and name varchar(50) with key id give Fields="(id int4,
            // name varchar(50), PRIMARY KEY (id))", the shape that BackupDBUtil's TABLE_FIELDS
            // pattern accepts.
            xml.append("<TABLE Name=\"").append(tableName).append("\" Fields=\"").append(fields).append(")\"/>\n");
        }
        // Written as UTF-8 in one call, replacing any existing file.
        Files.write(file.toPath(), xml.append("</DynamicTables>\n").toString().getBytes("UTF-8"));
    }

    /**
     * Copies what restore copies back: conf (the data dictionary also under conf/OpManager),
     * html/About.properties, the other backup files, the probe tray icon and the log file.
     */
    private void copyFilesToBackupDir() throws IOException {
        // Backup file entries and the log path are relative to the product root.
        String root = PureUtils.rootDir + fs;
        // conf is copied whole, overwriting anything already at the same place in the data tree.
        util.copyDirectory(FileConstants.CONF_DIR, backupDir.getPath() + fs + "conf", true);
        util.copyFile(FileConstants.CONF_DIR + fs + "data-dictionary.xml", backupDir.getPath() + fs + "conf" + fs + "OpManager" + fs + "data-dictionary.xml", true);
        util.copyFile(FileConstants.ABOUT_PROPERTIES, backupDir.getPath() + fs + "html" + fs + "About.properties", true);
        for (String fileName : BackupRestoreCommonUtil.getInstance().getBackupFiles()) {
            File file = new File(root + fileName);
            // Entries that are neither an existing directory nor an existing file are skipped
            // without error.
            if (file.isDirectory()) {
                util.copyDirectory(file.getPath(), backupDir.getPath() + fs + fileName, true);
            } else if (file.isFile()) {
                util.copyFile(file.getPath(), backupDir.getPath() + fs + fileName, true);
            }
        }
        BackupRestoreCommonUtil.getInstance().copyProbeTrayIconToBackupDir(backupDir.getPath());
        // The log is copied last, so it holds this run's entries written up to this point.
        File logFile = new File(root + LOG_FILE_NAME);
        if (logFile.exists()) {
            util.copyFile(logFile.getPath(), backupDir.getPath() + fs + LOG_FILE_NAME, true);
        }
    }

    /**
     * Console spinner run as a Callable: about every 100 ms it prints tables done out of
     * tablesCount and stores the same text in statusMsg.
     */
    class AnimateThread implements Callable<Integer> {

        int tablesCount = 0;
        CountDownLatch terminateSignal;
        CountDownLatch finishedSignal;

        public AnimateThread(int tablesCount, CountDownLatch terminateSignal, CountDownLatch finishedSignal) {
            this.tablesCount = tablesCount;
            this.terminateSignal = terminateSignal;
            this.finishedSignal = finishedSignal;
        }

        @Override
        public Integer call() throws Exception {
            try {
                String anim = "|/-\\";
                int x = 0;
                String processStr = " {0} out of " + tablesCount + " tables processed.";
                // The loop ends when either latch reaches zero or finishedCount reaches
                // tablesCount; the last line ends with a newline so later output starts fresh, and
                // with tablesCount 0 it stops after the first pass.
                while (true) {
                    System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                    if (terminateSignal.getCount() == 0 || finishedSignal.getCount() == 0 || finishedCount.get() >= tablesCount) {
                        System.out.print("\r " + anim.charAt(x) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())) + "\n");
                        break;
                    }
                    Thread.sleep(100);
                    // Keeps x within 0 to 3, the indexes of anim, including the extra charAt in
                    // the final print.
                    if (x == 3) {
                        x = 0;
                    }
                }
            } catch (Exception ex) {
                // An interrupt during sleep also lands here; it ends the spinner and still returns
                // 0.
                logger.log(Level.FINE, "Error in AnimateThread : ", ex);
            }
            return 0;
        }
    }

    String getErrorMsg() {
        return errMsg;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
