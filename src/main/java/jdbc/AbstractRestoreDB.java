/*
 * Restores a database and the product's configuration from a backup archive, leaving the per-table
 * data load to a subclass through readFileAndRestoreData. doRestore runs restoreDB, which first
 * calls initialize to load settings into shared fields. It then checks or starts the database
 * server and opens the connection, unzips the backup, drops the existing tables, copies the data
 * dictionary and NCM files, and recreates the schema. After that it hands off to the subclass,
 * copies conf files and reconciles the sequence start value. connection, dbServerName, backupDir,
 * isUpgrade and util are set by initialize and checkServerAndDBStatus and read by later steps, so
 * those two must run first. errMsg and statusMsg carry the outcome and progress text, and
 * AnimateThread prints progress from the shared finishedCount counter.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.UpdateManager;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply only the data load. Because doRestore discards the boolean from restoreDB,
 * callers learn the outcome through getErrorMsg; in the shown code only failure paths assign
 * errMsg.
 */
public abstract class AbstractRestoreDB {

    /**
     * Opened by checkServerAndDBStatus and closed by doCleanUp; null until the server check
     * succeeds.
     */
    Connection connection;
    Properties dbProps;
    /**
     * Platform separator used to build every path inside the extracted backup directory.
     */
    char fs = File.separatorChar;
    Logger logger;
    /**
     * Upper-cased in initialize, so comparisons with "POSTGRESQL" work whatever case the config
     * file uses.
     */
    String dbServerName;
    String domainName = "";
    /**
     * True only when BACKUP_MODE is exactly "CONFIG_DATA".
     */
    boolean isConfigAlone;
    /**
     * Set by the mere presence of the "ignoreErrors" key, so a stored value of "false" still turns
     * it on.
     */
    boolean ignoreErrors;
    File backupDir;

    BackupDBUtil backupDBUtil = null;
    /**
     * Default worker count of 10, replaced by the "threads" entry in initialize.
     */
    int no_of_threads = 10;
    /**
     * Count of processed files shared with AnimateThread, which stops once it reaches its
     * tablesCount.
     */
    AtomicInteger finishedCount = new AtomicInteger();
    private ITOMSecurityUtil securityUtil = null;
    protected String errMsg = "";
    /**
     * Updated at the start of each phase and by AnimateThread on every tick; read through
     * getStatusMsg.
     */
    protected String statusMsg = "";
    private String rootDir = ".";
    /**
     * Set only when this class started the database server itself, so that only that server is
     * stopped again on success or failure.
     */
    private boolean stopDBServer;
    /**
     * Taken from the "isPPM" system property; it selects the partial-drop path, the audit inserts
     * and skipping the running-server check.
     */
    private boolean isUpgrade = false;
    private RestoreDBUtil util = null;
    /**
     * Accepts one or more letters, digits, underscores or whitespace characters from any script.
     */
    private Pattern probeNamePattern = Pattern.compile("[\\p{L}\\p{N}_\\s]+");
    /**
     * When still false at the end of an upgrade restore, AnimateThread deletes the
     * restorefailed.txt marker.
     */
    protected boolean isRestoreFailed = false;

    /**
     * Loads the database parameters, backup directory, mode and thread count into fields. prop
     * must hold "backupDir" as a File and a BACKUP_MODE value; a missing BACKUP_MODE or
     * dbServerName throws NullPointerException. The shown code always returns true, so problems
     * surface only as exceptions.
     */
    boolean initialize(Properties prop) throws RestoreException {
        backupDBUtil = BackupDBUtil.getInstance();
        logger = backupDBUtil.getLogger("BACKUPDB");
        util = new RestoreDBUtil();
        securityUtil = ITOMSecurityUtil.getInstance();
        rootDir = System.getProperty("webnms.rootdir");
        dbProps = backupDBUtil.getDBProps(FileConstants.DBPARAMS_CONF);
        dbServerName = dbProps.getProperty("dbServerName").toUpperCase();
        if (dbProps.getProperty("domainName") != null) {
            this.domainName = dbProps.getProperty("domainName");
        }
        backupDir = (File) prop.get("backupDir");
        isConfigAlone = prop.getProperty("BACKUP_MODE").equals("CONFIG_DATA");
        // Boolean.getBoolean reads a JVM system property, not prop, and is true only for the text
        // "true" ignoring case.
        isUpgrade = Boolean.getBoolean("isPPM");//PPM Upgrade 
        if (isConfigAlone) {
            // Only set here, never cleared, so the value stays in the JVM for later code that
            // reads it.
            System.setProperty("isConfigAlone", "true");
        }

        ignoreErrors = prop.get("ignoreErrors") != null;
        if (prop.get("threads") != null) {
            // The entry must be stored as an Integer object, since casting an Object to int
            // unboxes it; a String value such as "8" throws ClassCastException.
            no_of_threads = (int) prop.get("threads");
        }
        logger.log(Level.FINE, "no_of_threads = " + no_of_threads);
        return true;
    }

    /**
     * Runs the whole restore and returns true on success. Any exception is caught, turned into
     * errMsg, the connection is closed and a server started here is stopped, and false is
     * returned. The order matters: extraction supplies the files read later, tables are dropped
     * before createTables rebuilds them, and the data load runs only after the schema exists.
     */
    private boolean restoreDB(Properties prop) {

        try {
            if (!initialize(prop)) {
                return false;
            }
            String bkpMode = prop.getProperty("BACKUP_MODE");
            logger.log(Level.FINE, "Backup Mode : " + bkpMode);

            // Check whether the database server is running or not.
            // If not running, starts DB Server and establishes connection to DB.
            if (!checkServerAndDBStatus(prop)) {
                return false;
            }
            // configTableList.properties, tables.txt and the conf copies below all come from this
            // extraction, so it must run before them.
            extractZipFile(prop, backupDir.getPath());

            File configTableListFile = new File(backupDir.getPath() + fs + "backup" + fs + "opmanager" + fs + "configTableList.properties");

            // On an upgrade with a table list in the backup, only the listed tables are dropped
            // instead of every table in the database.
            if (isUpgrade && configTableListFile.exists()) //Restoring the table from backup for PPM
            {
                try {
                    Properties tableListProps = new Properties();
                    FileReader fileReader = new FileReader(configTableListFile);
                    tableListProps.load(fileReader);
                    fileReader.close();
                    String tables = tableListProps.getProperty("configTableList");

                    // Example: configTableList "A,B,PPMAudit" gives A, B, PPMAudit and
                    // AaaAccHttpSession, and removing the remove list leaves A, B and
                    // AaaAccHttpSession. split does not trim, so " PPMAudit" with a leading space
                    // would not be removed.
                    List<String> tableList = new ArrayList(Arrays.asList(tables.split(",")));
                    List<String> removeList = new ArrayList();
                    removeList.add("InstalledPatchDetails");
                    removeList.add("PPMAudit");
                    tableList.add("AaaAccHttpSession");
                    // Optional comma-separated names from the product statistics that are kept
                    // from being dropped along with the two fixed exclusions.
                    String skipUpgradeRestoreTables = UpdateManager.getProductStat("skip.restore.tables");
                    logger.log(Level.INFO, "excludeTables() :: skip.restore.tables :: {0}", skipUpgradeRestoreTables);
                    if (skipUpgradeRestoreTables != null && !skipUpgradeRestoreTables.isEmpty()) {
                        removeList.addAll(Arrays.asList(skipUpgradeRestoreTables.split(",")));
                    }
                    // LinkedHashSet keeps the file order for dropping and collapses duplicate
                    // names.
                    Set<String> configTableSet = new LinkedHashSet();
                    configTableSet.addAll(tableList);
                    configTableSet.removeAll(removeList);

                    util.dropTables(connection, configTableSet, dbServerName);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Rethrown so the outer catch records errMsg and performs cleanup.
                    throw ex;
                }
            }
            else {
                // The non-upgrade path drops every table gathered by getAllTableNames and then
                // re-initialises persistence from the server.conf location.
                Set allTablesList = new LinkedHashSet();
                getAllTableNames(allTablesList);
                util.dropTables(connection, allTablesList, dbServerName);
                PersistenceInitializer.initialize(System.getProperty("server.conf"));
            }

            // The overwrite flag is true, so the product's data-dictionary.xml is replaced by the
            // backup copy before createTables runs.
            backupDBUtil.copyFile(backupDir.getPath() + fs + "conf" + fs + "OpManager" + fs + "data-dictionary.xml", FileConstants.CONF_DIR + fs + "data-dictionary.xml", true);
            logger.log(Level.INFO, "\n data-dictionary.xml has been copied successfully");
            copyNCMConfFiles(backupDir.getPath());
            createTables(prop);
            // The parsed tables.txt map travels to the subclass inside prop under "allTablesMap".
            Map<String, Set> allTablesMap = util.readTableNamesFromFile(backupDir.getPath() + fs + "backup" + fs + "opmanager" + fs + "tables.txt");
            prop.put("allTablesMap", allTablesMap);
            readFileAndRestoreData(prop);
            copyConfFiles(backupDir.getPath());

            // Cases: backup value present and not "-1" with no XML entry (-1) gives ADD, both
            // present gives UPDATE, backup absent or "-1" with an XML entry gives DELETE, and both
            // absent does nothing. Example: prop "5000" with XML -1 adds "5000".
            if (!isUpgrade) {
                String SeqGenStartValueFromProp = prop.getProperty("SeqGenStartValue");
                long seqGenStartValueFromXml = BackupRestoreCommonUtil.getInstance().getSeqGenStartValue();
                logger.log(Level.INFO, "SeqGenStartValueFromProp :: " + SeqGenStartValueFromProp + " seqGenStartValueFromXml :: " + seqGenStartValueFromXml);
                if ((SeqGenStartValueFromProp != null) && !("-1".equalsIgnoreCase(SeqGenStartValueFromProp))) {
                    if (seqGenStartValueFromXml == -1) {
                        logger.log(Level.INFO, "Customer-config xml has no entry . Hence adding the data from Backup taken ");
                        BackupRestoreCommonUtil.getInstance().updateSeqGenStartValue(SeqGenStartValueFromProp, "ADD");
                    }
                    else {
                        logger.log(Level.INFO, "Going to replace SeqGenStartValue :: Existing SeqGenStartValueInXML :: " + seqGenStartValueFromXml + " Replaced Value :: " + SeqGenStartValueFromProp);
                        BackupRestoreCommonUtil.getInstance().updateSeqGenStartValue(SeqGenStartValueFromProp, "UPDATE");
                    }
                }
                else {//Delete
                    if (seqGenStartValueFromXml != -1) {
                        logger.log(Level.INFO, "Customer-config xml has entry . But backup has no data. Hence deleting the data from customer-config.xml file ");
                        BackupRestoreCommonUtil.getInstance().updateSeqGenStartValue(null, "DELETE");
                    }
                }
            }
            ExePpmCommonUtil.getInstance().deleteConfigPropsFromDB();

            // The file is only created when missing; its contents are not written here.
            File restoreFile = new File(FileConstants.RESTORATIONPROPS_FILE);
            if (!restoreFile.exists()) {
                restoreFile.createNewFile();
            }
            if (isUpgrade) {
                // The next ID is max + 1; on an empty table MAX returns SQL NULL, getLong reads it
                // as 0, and the row gets ID 1.
                String idQuery = "SELECT max(id) as max from PATCHBACKUPDETAILS;";
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = connection.prepareStatement(idQuery);
                    rs = stmt.executeQuery();
                    long maxId = 0;
                    // Stays -1 when TIME_TAKEN is absent; a non-numeric value throws
                    // NumberFormatException, which the catch below logs, so no row is inserted.
                    int timeTaken = -1;
                    try {
                        if (rs.next()) {
                            maxId = rs.getLong("max");

                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (prop.getProperty("TIME_TAKEN") != null) {
                        timeTaken = Integer.parseInt(prop.getProperty("TIME_TAKEN"));
                    }
                    maxId++;
                    String insertQuery = "INSERT into PATCHBACKUPDETAILS (ID,BACKUP_FILE_NAME,TYPE,TIME_TAKEN,BUILD_NUMBER) VALUES (?,?,?,?,?);";
                    stmt.close();
                    stmt = connection.prepareStatement(insertQuery);
                    stmt.setLong(1, maxId);
                    stmt.setString(2, prop.getProperty("zipFileName") == null ? "" : prop.getProperty("zipFileName"));
                    stmt.setString(3, prop.getProperty("BACKUP_FORMAT") == null ? "" : prop.getProperty("BACKUP_FORMAT"));
                    stmt.setInt(4, timeTaken);
                    stmt.setString(5, OpmCommonUtil.getBuildNumber(rootDir + fs + "html" + fs + "About.properties"));
                    stmt.executeUpdate();
                } catch (Exception ex) {
                    logger.log(Level.FINE, "AbstractRestoreDB.restoreDB() - Exception while adding values in PATCHBACKUPDETAILS " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
                addEntryPPMAudit(connection, "Restore - Completed Successfully ....");
            }
            // The connection is closed before an optional server stop, matching the failure path
            // below.
            doCleanUp();
            if (stopDBServer) {
                backupDBUtil.stopDBServer(dbServerName);
            }
            logger.log(Level.INFO, "\nRestore operation completed successfully.");

            return true;
        } catch (Exception ex) {
            // Only RestoreException and BackupException messages are shown to the user; any other
            // exception gets the generic restore-failed text unless errMsg already holds a
            // message.
            if (ex instanceof RestoreException || ex instanceof BackupException) {
                errMsg = ex.getMessage();
                logger.log(Level.SEVERE, "\n", ex);

            }
            if (errMsg.equals("")) {
                errMsg = NmsUtil.GetString("dbmaintanence.restore.restorefailed");
                logger.log(Level.SEVERE, errMsg, ex);
            }
            doCleanUp();
            try {
                if (stopDBServer) {
                    backupDBUtil.stopDBServer(dbServerName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;

        }
    }

    /**
     * Decision: a reachable server is used as is; an unreachable POSTGRESQL server on the local
     * host is started and flagged for stopping later; anything else fails with a message naming
     * the server and host. Example: POSTGRESQL on localhost not listening is started, while a
     * remote server that is down returns false.
     */
    private boolean checkServerAndDBStatus(Properties prop) throws Exception {
        String dbHostName = dbProps.getProperty("hostName");
        boolean isLocalDB = dbServerName.equals("POSTGRESQL");
        boolean isDBServerRunning = backupDBUtil.checkConnection(dbHostName, Integer.parseInt(dbProps.getProperty("port")));
        boolean isResourceLocalHost = OpmCommonUtil.isResourceLocalHost(dbHostName);
        if (isDBServerRunning || (isLocalDB && isResourceLocalHost)) {
            if (!isDBServerRunning) {
                backupDBUtil.startDBServer(dbProps.getProperty("url"), true);
                stopDBServer = true;
            }
            connection = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);
            // The product-running check applies only to a server that was already up, and is
            // skipped for upgrades. On failure the connection is closed before returning false.
            if (isDBServerRunning && backupDBUtil.isServerRunning(connection) && !isUpgrade) {
                // OpManager server is still running; it has to be stopped before restoring.
                errMsg = NmsUtil.GetString("dbmaintanence.restore.stopopmanager");
                logger.log(Level.INFO, errMsg);
                doCleanUp();
                return false;
            }
            return true;
        }

        errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dbservernotrunning"), dbServerName, dbHostName);
        logger.log(Level.INFO, errMsg);
        return false;
    }

    /**
     * The password is decrypted only when both bkp_Key and bkp_Value are present; otherwise null
     * is passed to unZipFile. Only the named entries are extracted: backup, bin, the log file, and
     * the common and NCM files. Any failure becomes a RestoreException carrying the
     * invalid-backup-file message.
     */
    private void extractZipFile(Properties prop, String destDir) throws RestoreException {
        File outerZipFile = null;
        File innerZipFile = null;
        try {
            logger.log(Level.INFO, "\nExtracting zip file please wait .....");
            statusMsg = "\nExtracting zip file please wait .....";
            String backupPassword = null;
            if (prop.getProperty("bkp_Key") != null && prop.getProperty("bkp_Value") != null) {
                backupPassword = securityUtil.decryptWithKey(prop.getProperty("bkp_Key"), prop.getProperty("bkp_Value"));
            }
            outerZipFile = new File(prop.getProperty("zipFileName"));
            innerZipFile = new File(backupDir.getPath() + fs + prop.getProperty("innerZipFileName"));
            List<String> commonRestoreFiles = BackupRestoreCommonUtil.getInstance().getFilesToExtract();
            commonRestoreFiles.addAll(BackupRestoreCommonUtil.getInstance().getNCMFiles());
            List<String> unzipFileList = new ArrayList<String>();
            unzipFileList.add("backup");
            unzipFileList.add("bin");
            unzipFileList.add(prop.getProperty("LOG_FILE_NAME"));
            unzipFileList.addAll(commonRestoreFiles);
            BackupRestoreCommonUtil.getInstance().unZipFile(innerZipFile, new File(destDir), unzipFileList, backupPassword);
            // Drops the local reference once the archive has been opened and extracted.
            backupPassword = null;   // clearing password data from memory
            BackupRestoreCommonUtil.getInstance().killTrayIcon(destDir);
            logger.log(Level.INFO, "Extraction completed.");
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception occurred while extracting zip file. Message: " + ex.getMessage());
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.invalidbackupfile"), ex);

        }
    }

    /**
     * Returns "CONFIGPARAMSCORRECT" when ErrorMessage is empty or only whitespace, otherwise the
     * message itself. The property must be present, since a null value throws NullPointerException
     * at trim.
     */
    public String checkNocProperties() {
        Properties p = NOCServerCommAPI.getInstance().checkStartupNocProperties();
        String error = p.getProperty("ErrorMessage");
        if (error.trim().equals("")) {
            return "CONFIGPARAMSCORRECT";
        }
        return error;
    }

    /**
     * Copies each restorable directory that exists in the backup into rootDir, then the wrapper
     * conf, then the bin directory. Entries missing from the backup are skipped without notice.
     */
    private void copyConfFiles(String backupDirName) {

        logger.log(Level.INFO, "\n\nPlease wait ! copying conf files ....");
        statusMsg = "\n\nPlease wait ! copying conf files ....";
        List<String> filesToRestore = BackupRestoreCommonUtil.getInstance().getFilesToRestore();
        File binDir = new File(backupDirName + fs + "bin");
        File wrapper = new File(backupDirName + fs + "conf" + fs + FileConstants.WRAPPER_CONF_FILE_NAME);
        for (String fileName : filesToRestore) {
            File directoryToRestore = new File(backupDirName + fs + fileName);
            if (directoryToRestore.exists()) {
                backupDBUtil.copyDirectory(directoryToRestore.getPath(), rootDir + fs + fileName, true);
                logger.log(Level.INFO, "directory : " + fileName + " copied to product directory");
            }
        }
        if (wrapper.exists()) {
            // On Windows the wrapper conf is replaced between removing the service (-r) and
            // installing it again (-i); other systems only copy the file.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {

                List<String> removeServiceCmd = new ArrayList<String>();
                removeServiceCmd.add(FileConstants.BIN_DIR + "OpManagerService.bat");
                removeServiceCmd.add("-r");
                BackupRestoreCommonUtil.getInstance().runCommand(removeServiceCmd, FileConstants.BIN_DIR);
                backupDBUtil.copyFile(wrapper.getPath(), FileConstants.WRAPPER_CONF_FILE, true);
                List<String> installServiceCmd = new ArrayList<String>();
                installServiceCmd.add(FileConstants.BIN_DIR + "OpManagerService.bat");
                installServiceCmd.add("-i");
                BackupRestoreCommonUtil.getInstance().runCommand(installServiceCmd, FileConstants.BIN_DIR);
            }
            else {
                backupDBUtil.copyFile(wrapper.getPath(), FileConstants.WRAPPER_CONF_FILE, true);
            }
            logger.log(Level.INFO, "{0} file copied to product directory.", FileConstants.WRAPPER_CONF_FILE_NAME);
        }

        // Failures while copying bin or restarting the tray icon are printed and swallowed, so
        // they never fail the restore.
        try {
            if (binDir.exists()) {
                backupDBUtil.copyDirectory(binDir.getPath(), FileConstants.BIN_DIR, true);
                String probeName = BackupRestoreCommonUtil.getInstance().getProbeNameFromDB();

                if (probeName != null) {
                    String trayExeName = "OpManagerProbeTrayIcon-" + probeName + ".exe";
                    String plusTrayExeName = "OpManagerNexusProbeTrayIcon-" + probeName + ".exe";

                    File trayIcon = new File(FileConstants.BIN_DIR + trayExeName);
                    File plusTrayIcon = new File(FileConstants.BIN_DIR + plusTrayExeName);

                    // The tray icon is restarted only on Windows and only when either executable
                    // variant is reported present.
                    if ((backupDBUtil.isProbeTrayIconExists(trayIcon, trayExeName) || backupDBUtil.isProbeTrayIconExists(plusTrayIcon, plusTrayExeName)) && System.getProperty("os.name").toLowerCase().contains("windows")) {

                        List<String> trayIconCmd = new ArrayList<String>();
                        trayIconCmd.add(FileConstants.BIN_DIR + "trayIcon.bat");
                        trayIconCmd.add("-start");
                        // The mode argument depends on which executable exists: "11" for the Nexus
                        // variant, otherwise "3".
                        trayIconCmd.add(plusTrayIcon.exists() ? "11" : "3");
                        trayIconCmd.add(probeName);
                        BackupRestoreCommonUtil.getInstance().runCommand(trayIconCmd, FileConstants.BIN_DIR);
                    }
                }
                else {
                    logger.log(Level.INFO, "error in getting probeName");
                }

                logger.log(Level.INFO, "bin directory copied to product directory.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "\nConfiguration files copied successfully.");
    }

    /**
     * Copies the NCM directories and NCMdynamicDTSchema.xml from the backup, overwriting product
     * files; it runs before createTables, and any error is printed and swallowed.
     */
    private void copyNCMConfFiles(String backupDirName) {

        try {
            List<String> ncmFiles = BackupRestoreCommonUtil.getInstance().getNCMFiles();
            File ncmDynamicDT = new File(backupDirName + fs + "conf" + fs + "NCMdynamicDTSchema.xml");

            for (String fileName : ncmFiles) {
                File directoryToRestore = new File(backupDirName + fs + fileName);
                if (directoryToRestore.exists()) {
                    backupDBUtil.copyDirectory(directoryToRestore.getPath(), rootDir + fs + fileName, true);
                    logger.log(Level.INFO, "directory : " + fileName + " copied to product directory");
                }
            }

            if (ncmDynamicDT.exists()) {
                backupDBUtil.copyFile(ncmDynamicDT.getPath(), FileConstants.NCM_DYNAMIC_DT_FILE, true);
                logger.log(Level.INFO, "NCMdynamicDTSchema.xml file copied to product directory.");
            }
            logger.log(Level.INFO, "\nConfiguration files copied successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the schema with CreateSchema, sets the server system properties, and runs standalone
     * persistence. Dynamic tables from the backup XML are created only when BACKUP_MODE is "ALL".
     * It then creates the custom field table and restores the conf fw schema. Any exception is
     * wrapped in a RestoreException with the create-tables-failed message.
     */
    private void createTables(Properties prop) throws RestoreException {
        try {
            logger.log(Level.INFO, "\n\nPlease wait ! Trying to create tables .....\n");
            statusMsg = "\n\nPlease wait ! Trying to create tables .....\n";
            CreateSchema.main(new String[]{"NMS_HOME", PureUtils.rootDir});
            // These properties are set after CreateSchema.main and before runStandAlone, which
            // runs with them in place.
            System.setProperty("server.home", PureUtils.rootDir);
            System.setProperty("server.dir", PureUtils.rootDir);
            System.setProperty("server.conf", PureUtils.rootDir + "/conf");
            System.setProperty("tier-type", "BE");
            StandAlonePersistenceOPMExtn sap = new StandAlonePersistenceOPMExtn();
            sap.runStandAlone();
            if (isUpgrade) {
                addEntryPPMAudit(connection, "Restore - Going to Start ....");
            }
            String bkpMode = prop.getProperty("BACKUP_MODE");
            if (bkpMode.equals("ALL")) {
                ArrayList createTablesList = new ArrayList();
                util.readDynamicTables(backupDir.getPath() + fs + "backup" + fs + "opmanager" + fs + prop.getProperty("XML_FILE_NAME"), dbServerName, createTablesList);
                util.createDyanamicTables(connection, createTablesList);
            }
            util.createOpUtilsCustomFieldTable(backupDir.getPath(), PureUtils.rootDir);
            // restore conf fw schema table (other than fw table schema)
            util.doConfFWSchemaRestore(backupDir.getPath(), isUpgrade);
            logger.log(Level.INFO, "\nTables created successfully.");
        } catch (Exception ex) {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.createtablesfailed"), ex);
        }
    }

    /**
     * Recreates each dynamic table listed in the metatable by copying a template definition. Name
     * prefixes choose the template: "IFHCRAW_12" maps to IFHCRAW and "STATSDATA_DAILY_3" to
     * STATSDATA_HOURLY, while any other name uses its metatable value. A failure on one table is
     * logged and the loop continues. A null result means nothing is created.
     */
    void readMetaTableAndCreateDynamicTables() {
        Set list = new LinkedHashSet();
        Properties tablesProp = util.getDynamicTablesFromMetaTable(connection, list);
        if (tablesProp == null) {
            return;
        }

        Enumeration e = tablesProp.keys();
        while (e.hasMoreElements()) {
            try {
                String tableName = (String) e.nextElement();
                String propValue = tablesProp.getProperty(tableName);
                String tableType = null;
                if (tableName.startsWith("STATSDATA_HOURLY") || tableName.startsWith("STATSDATA_DAILY")) {
                    tableType = "STATSDATA_HOURLY";
                }
                else if (tableName.startsWith("IFRAW_") || tableName.startsWith("IFDAILYSUM_") || tableName.startsWith("IFHOURLYSUM_")) {
                    tableType = "IFRAW";
                }
                else if (tableName.startsWith("IFHCRAW_") || tableName.startsWith("IFHCDAILYSUM_") || tableName.startsWith("IFHCHOURLYSUM_")) {
                    tableType = "IFHCRAW";
                }
                else if (tableName.startsWith("IFHOURLYRATE_") || tableName.startsWith("IFDAILYRATE_")) {
                    tableType = "IFHOURLYRATE";
                }
                else if (tableName.startsWith("IFHCHOURLYRATE_") || tableName.startsWith("IFHCDAILYRATE_")) {
                    tableType = "IFHCHOURLYRATE";
                }
                else {
                    tableType = propValue;
                }
                // Names that fail isValidTableName are skipped and logged instead of being
                // created.
                if (backupDBUtil.isValidTableName(tableName)) {
                    TableDefinition tabDef = util.copyTableDefinition(tableType, tableName);
                    logger.log(Level.FINER, "created dynamic table " + tableName);
                    DataAccess.createTable("OpManager", tabDef);
                }
                else {
                    logger.log(Level.FINE, "Dynamic Table creation from metatable has been skipped since it has certain invalid characters :" + tableName);
                }
            }
            catch (Exception ex) {
                logger.log(Level.FINER, ex.getMessage(), ex);
                logger.log(Level.FINE, "Problem while create dynamic table from metatable : ", ex.getMessage());
            }
        }
    }

    /**
     * Fills allTablesList with the tables to drop; if the database has no tables, the set is left
     * unchanged. On POSTGRESQL it takes every table in the database except "dbcredentialsaudit",
     * matched exactly and case-sensitively. Other servers gather schema, TableDetails, dynamic and
     * NetFlow tables, pass them through checkTablesinDB, and add the three Live_Report names.
     */
    private void getAllTableNames(Set allTablesList) throws Exception {
        logger.log(Level.INFO, "\nPlease wait ! Reading tables from configuration .....\n");
        statusMsg = "\nPlease wait ! Reading tables from configuration .....\n";
        ArrayList allTablesFromDB = backupDBUtil.getAllTablesFromDB(connection);
        if (allTablesFromDB.isEmpty()) {
            logger.log(Level.FINE, "No tables found in DB.");
            return;
        }
        if (dbServerName.equals("POSTGRESQL")) {
            allTablesList.addAll(new LinkedHashSet(allTablesFromDB));
            boolean skipDBCredTable = allTablesList.remove("dbcredentialsaudit");
            logger.log(Level.INFO, "Excluded db**t table to drop :: {0}", skipDBCredTable);
        }
        else {
            util.getTablesFromDataBaseSchema(FileConstants.DATABASE_SCHEMA_CONF, allTablesList);
            allTablesList.addAll(getAllMickyTablesToDrop(connection));
            util.getDynamicTablesFromDB(allTablesFromDB, allTablesList);
            allTablesList.addAll(getAllNetFlowNonMickeyDynamicTables(connection));
            util.checkTablesinDB(allTablesFromDB, allTablesList);
            // These three names are added after the checkTablesinDB call.
            allTablesList.add("Live_Report_Day");
            allTablesList.add("Live_Report_Month");
            allTablesList.add("Live_Report_Year_Tablet");
        }
        logger.log(Level.FINER, "Tables to drop : " + allTablesList);
    }

    /**
     * Returns TableDetails names in TABLE_ORDER. A missing table or other failure is logged at
     * FINE and yields the rows read so far, usually none.
     */
    private Set getAllMickyTablesToDrop(Connection conn) throws BackupException {
        Set tablesList = new LinkedHashSet();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String query = "select TABLE_NAME from TableDetails ORDER BY TABLE_ORDER";
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();

            while (rs.next()) {
                tablesList.add(rs.getString(1));
            }

        } catch (Exception ex) {
            logger.log(Level.FINE, "\n New database. So TableDetails table does not exits in DB.", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.log(Level.FINE, "Exception while closing result set.", ex);
            }
        }
        return tablesList;
    }

    /**
     * Collects the dynamic table names recorded in the NetFlow metatables with one UNION ALL
     * query. Example with two entries: "SELECT TABLE_NAME FROM BillMetaTable UNION ALL SELECT
     * LOOKUP_TABLENAME FROM NFA_MetaTable". HashMap iteration order is unspecified, so the order
     * of names is not fixed. If any one metatable is missing, the whole query fails and an empty
     * set is returned.
     */
    private Set getAllNetFlowNonMickeyDynamicTables(Connection conn) throws BackupException {

        HashMap<String, String> nfaMetaTable = new HashMap<>();
        nfaMetaTable.put("BillMetaTable", "TABLE_NAME");
        nfaMetaTable.put("APPFLOW_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("ArtFlow_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("AvcAppMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("MATCH_QOS_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("MEDIANET_Daily_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("QoSFlow_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("MEDIANET_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("NBAR_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("NFA_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("QOS_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("QoSDrop_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("RawMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboard24HourMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboard6HourMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("TopDboardMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("TopStatsMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("UrlFlow_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("WLCFlow_MetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("WlcMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("WLCTopStatsMetaTable", "LOOKUP_TABLENAME");
        nfaMetaTable.put("FAMetaTable", "LOOKUP_TABLENAME");

        StringBuffer queryStr = new StringBuffer();
        int i = 0;
        for (Map.Entry<String, String> entry : nfaMetaTable.entrySet()) {
            // The separator goes before every part except the first.
            if (i != 0) {
                queryStr.append(" UNION ALL ");
            }
            i++;
            queryStr.append("SELECT " + entry.getValue() + " FROM " + entry.getKey());
        }

        Set tablesList = new LinkedHashSet();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            stmt = conn.prepareStatement(queryStr.toString());
            rs = stmt.executeQuery();

            while (rs.next()) {
                tablesList.add(rs.getString(1));
            }

        } catch (Exception ex) {
            logger.log(Level.FINE, "\n No Dynamic tables found");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.log(Level.FINE, "Exception while closing result set.", ex);
            }
        }
        return tablesList;
    }

    /**
     * Loads the backed-up data into the freshly created tables. It is called after createTables,
     * with prop carrying "allTablesMap".
     */
    abstract boolean readFileAndRestoreData(Properties prop) throws RestoreException;

    /**
     * Console spinner that reports progress from finishedCount. It stops when either latch reaches
     * zero or the count reaches tablesCount, and it overwrites statusMsg on each tick.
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
                String processStr = " {0} out of " + tablesCount + " files processed.";
                while (true) {
                    // Each tick rewrites the same console line through "\r" and stores the text in
                    // statusMsg.
                    System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                    // The exit check runs after printing, so the last count is shown once before
                    // the newline.
                    if (terminateSignal.getCount() == 0 || finishedSignal.getCount() == 0) {
                        System.out.print("\n");
                        break;
                    }
                    if (finishedCount.get() >= tablesCount) {
                        System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                        System.out.print("\n");
                        // Only an upgrade that finished with all files processed and
                        // isRestoreFailed false deletes the marker file.
                        if (isUpgrade && !isRestoreFailed) {
                            File restoreStarted = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "restorefailed.txt");
                            restoreStarted.delete();
                        }
                        break;
                    }
                    // Redraws about every 100 ms; resetting x at 3 keeps the index inside the
                    // four-character string.
                    Thread.sleep(100);
                    if (x == 3) {
                        x = 0;
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "Error in AnimateThread : ", ex);
            }
            // Returns 0 whichever way the loop ends; errors are only logged.
            return 0;
        }
    }

    String getErrorMsg() {
        return errMsg;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Closes the shared connection on both the success and failure paths; a close error is
     * printed, not thrown.
     */
    private void doCleanUp() {
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The boolean result is discarded, so callers read getErrorMsg afterwards.
     */
    void doRestore(Properties prop) {
        this.restoreDB(prop);
    }

    /**
     * Inserts an audit row with ID max + 1, or 1 on an empty table because getLong reads NULL as
     * 0. The row is tied to the newest non-QPPM patch. If no such patch exists, nothing is
     * inserted; errors are logged at FINE only.
     */
    private void addEntryPPMAudit(Connection connection, String message) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String patchIDQuery = "select * from InstalledPatchDetails where BUILD_TYPE != 'QPPM' order by ID desc;";
        String maxIDQuery = "Select max(id) as ID from PPMAudit;";
        String insertQuery = "INSERT INTO PPMAudit (ID,PATCH_ID,MESSAGE,IDENTIFIER,TIME) VALUES (?,?,?,?,?);";
        try {
            stmt = connection.prepareStatement(maxIDQuery);
            rs = stmt.executeQuery();
            long id = -1;
            try {
                if (rs.next()) {
                    id = rs.getLong("id");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            stmt.close();
            stmt = connection.prepareStatement(patchIDQuery);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long patchId = rs.getLong("ID");
                stmt.close();
                stmt = connection.prepareStatement(insertQuery);
                stmt.setLong(1, id + 1);
                stmt.setLong(2, patchId);
                stmt.setString(3, message);
                stmt.setString(4, "");
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();

            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception while adding value in PPMAudit ::: " + ex.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the name unchanged when it has at most 15 characters and matches probeNamePattern,
     * otherwise "". Example: "Probe_1" is kept, while "Probe-1" becomes "" because of the hyphen.
     * A null name throws NullPointerException.
     */
    private String validatedProbeName(String probeName) {
        Matcher matcher = probeNamePattern.matcher(probeName);
        if (probeName.length() <= 15 && matcher.matches()) {
            return probeName;
        }
        return "";
    }

}
