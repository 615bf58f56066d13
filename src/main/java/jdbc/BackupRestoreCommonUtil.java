/*
 * Shared helpers for backing up and restoring the installation: the instance is obtained through
 * getInstance and used for 7-Zip style archiving and extraction, database lookups over JDBC,
 * starting and stopping the local database server, and running or killing external processes.
 * Restore pre-checks compare properties taken from a backup with the running setup (build number,
 * server role, edition, web server, age of the backup) and log a banner before returning false.
 * The probe tray-icon methods connect these: the icon is copied into the backup's bin folder at
 * backup time, and the running one is stopped and deleted at restore time. The database methods
 * open and close their own connections, so no state is shared between them.
 */
package jdbc;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreErrors;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lazily created singleton. It holds the console and the logger, and the path, role, archive and
 * prompt checks used by the backup and restore flow.
 */
public class BackupRestoreCommonUtil {
    /**
     * Single shared instance; it is only created inside the synchronized getInstance, so
     * concurrent first calls still produce one object.
     */
    private static BackupRestoreCommonUtil handler = null;
    /**
     * Console used by getOldBackUpConfirmation to read the operator's answer; System.console()
     * gives null when the JVM has no interactive console.
     */
    private Console console = null;
    /**
     * Private so that callers must go through getInstance; the console is captured once, when the
     * instance is first built.
     */
    private BackupRestoreCommonUtil() {
        console = System.console();
    }

        /**
         * Synchronized so that the null check and the assignment happen together for every caller.
         */
        public static synchronized BackupRestoreCommonUtil getInstance(){
            if(handler == null){
                handler = new BackupRestoreCommonUtil();
            }
            return handler;
        }

        /**
         * Platform path separator, used to build every relative path in the lists and in the paths
         * below.
         */
        char fs = File.separatorChar;
        /**
         * Logger obtained from BackupDBUtil under the BACKUPDB name, so these messages go to the
         * same log as the rest of the backup code.
         */
        Logger logger = BackupDBUtil.getInstance().getLogger("BACKUPDB");
        /**
         * Accepts one or more Unicode letters, digits, underscores or whitespace characters;
         * validatedProbeName also limits the length to 15.
         */
        private Pattern probeNamePattern = Pattern.compile("[\\p{L}\\p{N}_\\s]+");

    /**
     * Returns true only when the build number in the backup's html/About.properties equals the
     * running build's number, for example "12345" and "12345". A null or empty value on either
     * side gives false, and a non-numeric value makes parseInt throw to the caller.
     */
    public boolean checkVersion(String backupDirPath) throws Exception  {
        String backupAboutVer=OpmCommonUtil.getBuildNumber(backupDirPath+fs+"html"+fs+"About.properties");
        String aboutVer =OpmCommonUtil.getBuildNumber(FileConstants.ABOUT_PROPERTIES);
        if( backupAboutVer!= null  && aboutVer !=null && !backupAboutVer.equals("") && !aboutVer.equals("")){
            // Both values are compared as integers, so text that differs only by leading zeros
            // still counts as equal.
            int buildNum=Integer.parseInt(aboutVer);
            int backupFileDirBuildNum=Integer.parseInt(backupAboutVer);
            if(buildNum == backupFileDirBuildNum){
                    return true;
            }
        }
        return false;
    }

    /**
     * Loads a properties file from the given path and closes the stream in the finally block. Any
     * load failure, such as a missing file, is rethrown as a RestoreException carrying a localized
     * message, with the cause kept.
     */
    public Properties loadPropertyFile(String fileName) throws Exception {
        FileInputStream fis = null;
        try {
            Properties prop = new Properties();
            prop.load(fis = new FileInputStream(fileName));
            return prop;
        }catch(Exception ex){
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.propertyfilereadfailed"),ex);
        }finally{
            if(fis!=null){
                fis.close();
        }
    }
    }

    /**
     * Maps the serverRole interface property to CENTRAL or PROBE by substring match. Any other
     * non-null value is returned unchanged, and a missing property or a failure while loading
     * gives null, which checkEditionCompatibility treats as its own role value.
     */
    public String getServerRole(){
        String serverRole = null;
        try{
            serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole");
            if(serverRole != null && serverRole.contains("InitializeCentral")){
                serverRole= "CENTRAL";
            }else if(serverRole!= null && serverRole.contains("InitializeProbe")){
                serverRole = "PROBE";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverRole;
    }

/**
 * Starts the command in workingDir and polls every 10 ms until the process exits. After 90 s it
 * calls destroy and keeps polling until the process is gone. Returns true once the process has
 * ended and false only if starting or waiting throws; the exit code is not examined.
 */
public boolean runCommand( List command,String workingDir){
        try{
            ProcessBuilder pb = new ProcessBuilder (command);
            pb.directory(new File(workingDir));
            Process p = pb.start();
            // Standard error is closed at once and standard output is never read, so this suits
            // commands whose output does not matter.
            p.getErrorStream().close();
            long now = System.currentTimeMillis();
            // 90 * 1000 = 90,000 ms; finish is the absolute time at which the process gets
            // destroyed.
            long timeoutInMillis = 90 * 1000;
            long finish = now + timeoutInMillis;
            while ( isAlive( p ) ){
                Thread.sleep( 10 );
                if(System.currentTimeMillis() > finish){
                    p.destroy();
                }
        }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
    }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * a thrown exception means alive and a returned value means finished.
     */
    private boolean isAlive( Process p ){
        try{
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Force-kills every process with the given image name through taskkill /F /IM, run from the
     * server.dir directory. On non-Windows systems it does nothing, and failures are only printed.
     */
    public void killProcess(String processName) {
        try {
            if (System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
                String[] taskKill = {"taskkill", "/F", "/IM", ""};
                if (processName.endsWith(".exe")) {
                    taskKill[3] = processName;
                } else {
                    // The .exe suffix is added when missing, so "Tray" and "Tray.exe" both become
                    // "Tray.exe".
                    taskKill[3] = processName + ".exe";
                }
                List<String> killList = Arrays.asList(taskKill);
                executeCmd(killList, System.getProperty("server.dir"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the command in homeDir, logs each output line at INFO, then waits for the process.
     * Because the error stream is merged into output, the first loop already logs error text.
     * Streams are closed and the process destroyed in finally.
     */
    private void executeCmd (List cmdList, String homeDir) throws IOException {
        logger.log(Level.INFO, "Executing :: "+cmdList);
        ProcessBuilder processBuilder = new ProcessBuilder (cmdList);
        // Merging standard error into standard output lets one reader drain both, so the child
        // cannot block on a full error pipe while the output is being read.
        processBuilder.redirectErrorStream (true);
        processBuilder.directory (new File (homeDir));
        Process p = processBuilder.start ();
        BufferedReader errorReader = null;
        BufferedReader outputReader = null;
        InputStreamReader isr = null;
        InputStream is = null;
        try {
            outputReader = new BufferedReader (new InputStreamReader(p.getInputStream()));
            String outLine = null;
            while ((outLine = outputReader.readLine()) != null) {
                logger.log(Level.INFO, outLine );
            }
            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            errorReader = new BufferedReader(isr);
            String line;
            while ((line = errorReader.readLine()) != null) {
                logger.log(Level.INFO, line );
            }
            p.waitFor ();
            // A nonzero exit is logged. The IOException raised for it is caught by the catch below
            // and printed, so callers such as killProcess do not receive it.
            if (p.exitValue () != 0) {
                logger.log(Level.INFO, "Problem while executing .{0}", cmdList);
                throw new IOException ("Problem while executing ."+cmdList);
        }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.destroy ();
            if (errorReader != null){
                errorReader.close();
        }
            if (outputReader != null){
                outputReader.close();
            }
            if (isr != null){
                isr.close();
        }
            if(is != null){
                is.close();
            }
    }
    }

    /**
     * Stops the database server through CreateWebNmsDB and wraps any failure in a generic
     * Exception with the cause attached.
     */
    public void stopPostgresServer() throws Exception{
        try {
            logger.log(Level.INFO,"Please wait ! Trying to stop database server .....");
            CreateWebNmsDB.stopPgsqld();
            logger.log(Level.INFO,"Successfully stopped database server.");
        }catch(Exception ex){
            throw new Exception("Exception occured while trying to stop DB Server",ex);
        }
    }

    /**
     * Starts the database server by calling CreateWebNmsDB.main with the given JDBC URL. CREATE_DB
     * false starts the existing database without creating one, and EXIT false keeps main from
     * ending the JVM.
     */
    public void startPostgresServer(String url) throws Exception{
        try{
            logger.log(Level.INFO,"Please wait ! Trying to start database server .....");
            // The arguments are read as name/value pairs: NMS_HOME is the current directory, then
            // URL, CREATE_DB and EXIT.
            CreateWebNmsDB.main(new String[]{"NMS_HOME",".","URL",url,"CREATE_DB","false","EXIT","false"});
            // Success is judged only by the static isDemonstarted flag that the main call above
            // leaves behind, so this check must come straight after that call.
            if(!CreateWebNmsDB.isDemonstarted){
                throw new Exception("Unable to start database server.");
            }
            logger.log(Level.INFO,"Successfully started database server.");
        }catch(Exception ex){
            throw new Exception("Exception occured while trying to start DB Server",ex);
        }
}

    /**
     * Names of configuration files in conf that are to be excluded, returned as a fixed-size list
     * from Arrays.asList; callers cannot add to it.
     */
    public List<String> getExcludeFileListForConfDir(){
        List<String> excludeFileListFromConf = Arrays.asList("Ports.properties","database_params.conf","DatabaseAliases.conf",
                "DatabaseSchema.conf","DataManagement.xml", "DataManagement.dtd", "wrapper.conf","wrapper_linux.conf", "database_params_dbconfig.conf.bkp");
        return excludeFileListFromConf;
    }

    /**
     * Builds a store-level archive of includeFileList, relative to baseDir, using the archiver in
     * ARCHIVER_DIR. A password is required for online backups, and recursiveExcludeList is applied
     * when it is non-null. Any failure is logged and gives false; nothing is thrown.
     */
    public boolean zipFile(File zipFile,File baseDir,List<String> includeFileList,String archivePassword,List<String> recursiveExcludeList,boolean isOnlineBackup) {
        SevenZipArchiver sevenZArchiver=null;
        SevenZipCompress sevenZipCompress=null;
        SevenZipCompress.Builder sevenZipBuilder=null;

        try{
            logger.log(Level.FINE,"Going to zip the backup file :: [{0}]",zipFile);
            String archiverDir  = FileConstants.ARCHIVER_DIR;
            sevenZArchiver = SevenZip.archiverBaseDir(new File(archiverDir).toPath());
            sevenZipBuilder=SevenZip.compressBuilder().archiveFile(zipFile.toPath()).baseDirectory(baseDir.toPath())
                    .entriesToInclude(includeFileList).validateExtension(false);
            // Store level copies entries into the archive without compressing them.
            sevenZipBuilder=sevenZipBuilder.level(SevenZipCompress.Level.Store);
            // With no password, an online backup is refused with PROBLEM_GENERATING_PASSWORD,
            // which the catch turns into false; an offline backup goes on without encryption.
            if(archivePassword == null){
                if(isOnlineBackup){
                    throw new BackupRestoreException(BackupErrors.PROBLEM_GENERATING_PASSWORD);
                }
            }
            else{
                // Only password-protected archives include the entire base directory through
                // BaseDirInclusion.ENTIRE; unprotected ones keep the library default.
                sevenZipBuilder = sevenZipBuilder.password(archivePassword.toCharArray()).baseDirInclusion(BaseDirInclusion.ENTIRE);
            }
            if(recursiveExcludeList != null) {
                sevenZipBuilder=sevenZipBuilder.entriesToExcludeRecursively(recursiveExcludeList);
        }
            sevenZipCompress=sevenZipBuilder.build();
            sevenZArchiver.compress(sevenZipCompress);
            return true;
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occured while zipping file",ex);
            return false;
        }

}

    /**
     * Extracts only includeFileList from the archive into destination, applying the password when
     * it is non-null. Unlike zipFile, a failure is rethrown as a RestoreException, so the restore
     * stops.
     */
    public boolean unZipFile(File zipFile,File destination,List<String> includeFileList,String archivePassword)throws Exception{
        SevenZipExtract sevenZipExtract=null;
        SevenZipArchiver sevenZipArchiver=null;
        SevenZipExtract.Builder sevenZipBuilder=null;
        try{
            String archiverDir  = FileConstants.ARCHIVER_DIR;
            sevenZipArchiver = SevenZip.archiverBaseDir(new File(archiverDir).toPath());
            sevenZipBuilder =SevenZip.extractBuilder().archiveFile(zipFile.toPath()).destination(destination.toPath()).entriesToInclude(includeFileList);

            if(archivePassword != null){
                sevenZipBuilder=sevenZipBuilder.password(archivePassword);
            }
            sevenZipExtract=sevenZipBuilder.build();
            sevenZipArchiver.extract(sevenZipExtract);
            return true;
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occured while unzipping file : " ,ex);
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.extractzipfailed"),ex);
        }
    }

    /**
     * Reads the NAME of the first ManagedObject row of type Region and passes it through
     * validatedProbeName. Returns null when there is no row or when the query fails, and an empty
     * string when the name is rejected.
     */
    public String getProbeNameFromDB() {
        String probeName = null;
        String query = "select NAME from ManagedObject where TYPE='Region'";
        try(Connection connection = getConnection(BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF));
            PreparedStatement stmt = connection.prepareStatement(query);
            ResultSet rs = stmt.executeQuery()){

            // Only the first row is used, even if several Region rows exist.
            if (rs.next()) {
                probeName = validatedProbeName(rs.getString("NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting probeName");
            e.printStackTrace();
        }
        return probeName;
    }

    /**
     * Loads the JDBC driver class named by driverName, then connects with url, userName and
     * password. The caller owns the returned connection and must close it; any failure becomes a
     * RestoreException.
     */
    protected Connection getConnection(Properties dbProps) throws RestoreException {
        try {
            Class.forName(dbProps.getProperty("driverName"));
            return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"),
                    dbProps.getProperty("password"));
        } catch (Exception ex) {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.getdbconnectionfailed"), ex);
        }
    }

    /**
     * Returns the name unchanged when it has at most 15 characters and matches probeNamePattern,
     * otherwise an empty string. For example "Probe 01" passes, while "probe-01" (hyphen) or a
     * 16-character name gives "".
     */
    private String validatedProbeName(String probeName){
        Matcher matcher = probeNamePattern.matcher(probeName);
        if(probeName.length() <= 15 && matcher.matches()){
            return probeName;
        }
        return "";
    }

    /**
     * Asks the archiver whether the file named by the zipFileName property is encrypted and
     * returns that answer. Any error, including a missing property, is logged and reported as
     * INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP.
     */
    public boolean checkPasswordProtected(Properties prop) throws BackupRestoreException{
        SevenZipArchiver sevenZArchiver=null;
        try{
            String zipFileName = prop.getProperty("zipFileName");
            sevenZArchiver = SevenZip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
            if(!sevenZArchiver.isEncrypted(new File(zipFileName).toPath())){
                return false;
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Unable to verify if zip is encrypted",ex);
            throw new BackupRestoreException(RestoreErrors.INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP);
        }
        return true;
    }

    /**
     * Builds a new list of backup entries each call, as paths relative to the installation
     * directory using the platform separator; callers may add to it.
     */
    public List<String> getBackupFiles() {
        List<String> backupFiles = new ArrayList<>();
        backupFiles.add("conf" + fs + "Persistence" + fs + "persistence-configurations.xml");
        backupFiles.add("images" + fs + "maps");
        backupFiles.add("images" + fs + "deviceicons");
        backupFiles.add("users");
        backupFiles.add("MLModels");
        backupFiles.add("apiclient" + fs + "fluidicv2" + fs + "map.html");
        backupFiles.add("user_data");
        backupFiles.add("conf" + fs + "telemetry.keystore");
        backupFiles.add("conf" + fs + "telemetry.truststore");
        return backupFiles;
    }

    /**
     * Tries to delete the file up to six times, sleeping 5 s after each failed attempt, so a
     * locked file is given about 30 s to be released.
     */
    public void deleteTrayIcon(File trayIcon) {
        try{
            int count =0;

            // Trace: count 0 through 5 each try delete and sleep on failure; at count 6 the
            // short-circuit skips delete, so at most 6 attempts are made.
            while((count < 6) && (!trayIcon.delete())) {
                count++;
                Thread.sleep(5000);
        }
        }catch(Exception e ) {
            logger.log(Level.INFO, "Exception occurred deleting trayIcon : " + e.getMessage());
            e.printStackTrace();
    }
    }

    /**
     * Top-level entries taken out of a backup archive during restore; each call returns a new
     * mutable list.
     */
    public List<String> getFilesToExtract() {
        List<String> restoreFiles = new ArrayList<>();
        restoreFiles.add("conf");
        restoreFiles.add("html");
        restoreFiles.add("images");
        restoreFiles.add("users");
        restoreFiles.add("apiclient");
        restoreFiles.add("MLModels");
        restoreFiles.add("user_data");
        return restoreFiles;
    }

    /**
     * Paths copied back during restore. The conf subfolders come before the whole conf entry, and
     * apiclient is limited to its fluidicv2 folder.
     */
    public List<String> getFilesToRestore() {
        List<String> restoreFiles = new ArrayList<>();
        restoreFiles.add("conf" + fs + "OpManager");
        restoreFiles.add("conf" + fs + "Persistence");
        restoreFiles.add("html");
        restoreFiles.add("images");
        restoreFiles.add("users");
        restoreFiles.add("apiclient" + fs + "fluidicv2");
        restoreFiles.add("MLModels");
        restoreFiles.add("user_data");
        restoreFiles.add("conf");
        return restoreFiles;
    }

    /**
     * Returns the NCM data folders, or an empty list when the isPPM system property is "true"
     * (Boolean.getBoolean reads a system property, not the argument text).
     */
    public List<String> getNCMFiles() {
        List<String> ncmFiles = new ArrayList<>();
        boolean isPPM = Boolean.getBoolean("isPPM");
        if(!isPPM) {
            ncmFiles.add("config_backup");
            ncmFiles.add("schedule_results");
            ncmFiles.add("tftp_files");
            ncmFiles.add("templates");
        }
        return ncmFiles;
    }

    /**
     * Counts PostgresMigrationStatus rows with STATUS 2 and returns true only when that count is
     * 0. A missing result row or any database error gives false.
     */
    public boolean isPGMigrationCompleted(){
        String query = "select count(ID) from PostgresMigrationStatus where STATUS = 2";
        try{
            try(Connection conn = getConnection(BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF))){
                try(PreparedStatement stmt = conn.prepareStatement(query);
                    ResultSet rs = stmt.executeQuery();){
                    if(rs.next()){
                        int count = rs.getInt(1);
                        logger.log(Level.INFO,"BackupRestoreCommonUtil.isPGMigrationCompleted() :: count :: {0}",count);
                        if(count == 0){
            return true;
                        }
                    }
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"BackupRestoreCommonUtil.isPGMigrationCompleted() :: Exception occurred while trying to fetch PG Migration progress status ", e);
        }
        return false;
    }

    /**
     * Makes sure the database can be reached, starting a local PostgreSQL server when its host and
     * port do not answer, then rejects restore on a fresh start or after a failed upgrade. A
     * server started here is always stopped in finally. Any exception, including a missing
     * dbServerName, gives false.
     */
    public boolean preCheckWithDBdata(Properties dbProps){
        boolean isDBServerStarted = false;
        try{
            // Only PostgreSQL is probed and started; other servers go straight to the fresh-start
            // check.
            if(dbProps.getProperty("dbServerName").equalsIgnoreCase("POSTGRESQL")){
                if(!BackupDBUtil.getInstance().checkConnection(dbProps.getProperty("hostName"),Integer.parseInt(dbProps.getProperty("port")))){
                    startPostgresServer(dbProps.getProperty("url"));
                    isDBServerStarted = true;
                }
            }
            if(isFreshStart(dbProps)){
                logger.log(Level.SEVERE,"\nRestore attempted in fresh start. Fresh start restoration not supported. Please start the product once and try again!\n");
                return false;
            }
            if(!(BackupDBUtil.getInstance().isPreviousUpgradeSuccess(dbProps))){
                logger.log(Level.INFO,"\n***************************************************************************************************************************************************");
                logger.log(Level.INFO,"* The last upgrade was unsuccessful. Please install a new setup and try the restoration again.");
                logger.log(Level.INFO,"***************************************************************************************************************************************************\n");
                return false;
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to find is product fresh start ",e);
            return false;
        } finally{
            try{
                // Only a server this method started is stopped, so a server that was already
                // running is left alone.
                if(isDBServerStarted){
                    stopPostgresServer();
                }
            } catch(Exception e){
                logger.log(Level.SEVERE,"BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to close the resource statements ",e);
            }
        }
        return true;
    }

    /**
     * Reads ISPREPOPULATED for the isFreshStart module and parses it with Boolean.parseBoolean.
     * Only the text "true" (any case) gives true from the row, while a missing row or any database
     * error also returns true, so preCheckWithDBdata then refuses the restore.
     */
    public boolean isFreshStart(Properties dbProps){
        String query = "select ISPREPOPULATED from DBPrepopulatedDetails where MODULE_NAME='isFreshStart'";
        Statement statement = null;
        ResultSet resultSet = null;
        Connection connection = null;
        try{
            connection = getConnection(dbProps);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            // Only the first row counts; a non-"true" value such as "false" or null returns false,
            // meaning not a fresh start.
            if(resultSet.next()){
                return Boolean.parseBoolean(resultSet.getString(1));
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to find is product fresh start ",e);
        } finally{
            try{
                if(resultSet != null){
                    resultSet.close();
                }
                if(statement != null){
                    statement.close();
                }
                if(connection != null){
                    connection.close();
                }
            } catch(Exception e){
                logger.log(Level.SEVERE,"BackupRestoreCommonUtil.isFreshStart() :: Exception occurred while trying to close the resource statements ",e);
            }
        }
        return true;
    }

    /**
     * Copies the probe tray-icon executable from BIN_DIR into backupDir/bin. The plain variant is
     * preferred; the Nexus variant is copied only when the plain one is absent. Errors are logged
     * and never stop the backup.
     */
    public void copyProbeTrayIconToBackupDir(String backupDir){
        try {
            String probeName = null;
            // The probe name comes from OpmPostInvocationUtil when the isPPM system property is
            // true, otherwise from the region ID held by NOCServerCommAPI.
            if (Boolean.getBoolean("isPPM")) {
                probeName = OpmPostInvocationUtil.getProbeName();
            } else {
                probeName = NOCServerCommAPI.getInstance().getRegionID();
            }
            // For probe name "P1" the names are OpManagerProbeTrayIcon-P1.exe and
            // OpManagerNexusProbeTrayIcon-P1.exe. They are appended to BIN_DIR directly, with no
            // separator added here.
            String trayIconName = "OpManagerProbeTrayIcon-" + probeName + ".exe";
            String plusTrayIconName = "OpManagerNexusProbeTrayIcon-" + probeName + ".exe";
            File trayIcon = new File(FileConstants.BIN_DIR + trayIconName);
            File plusTrayIcon = new File(FileConstants.BIN_DIR + plusTrayIconName);
            File binDir = new File(backupDir + fs + "bin");
            // Files.createDirectory creates only the last level, so backupDir itself must already
            // exist.
            if (!binDir.exists()) {
                Files.createDirectory(binDir.toPath());
            }
            if (BackupDBUtil.getInstance().isProbeTrayIconExists(trayIcon, trayIconName)) {
                BackupDBUtil.getInstance().copyFile(trayIcon.getCanonicalPath(), backupDir + fs + "bin" + fs + trayIconName);
            } else if (BackupDBUtil.getInstance().isProbeTrayIconExists(plusTrayIcon, plusTrayIconName)) {
                BackupDBUtil.getInstance().copyFile(plusTrayIcon.getCanonicalPath(), backupDir + fs + "bin" + fs + plusTrayIconName);
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"BackupRestoreCommonUtil.copyProbeTrayIconToBackupDir() :: Exception occurred while trying to copy probe trayicon ",e);
        }
    }

    /**
     * Accepts a backup only when its SERVER_ROLE equals the current role from getServerRole, with
     * two nulls counting as equal. When a role is set, the ProductEdition property must also equal
     * the current license type. A mismatch is logged and gives false.
     */
    public boolean checkEditionCompatibility(Properties prop) {
        String bkpServerRole = prop.getProperty("SERVER_ROLE");
        String serverRole = getServerRole();
        // Example: backup CENTRAL and current CENTRAL match; backup null and current null match;
        // backup null and current PROBE do not.
        boolean rolesMatch = (bkpServerRole!=null)?(bkpServerRole.equals(serverRole)):(serverRole==null);
        if(rolesMatch) {
            // The edition is compared only when a role is present. A missing ProductEdition
            // property makes the equals call throw.
            if((serverRole != null) && (!prop.getProperty("ProductEdition").equals(LicenseUtil.getInstance().getLicenseTypeString()))){
                logger.log(Level.INFO,"\nERROR: Backup taken from "+prop.getProperty("ProductEdition")+" cannot be restored in "+LicenseUtil.getInstance().getLicenseTypeString()+".\n");
                return false;
            }
            return true;
        }else {
            // Only the null side is replaced with "a different" so that the message reads as a
            // sentence.
            if(bkpServerRole == null ) {
                bkpServerRole ="a different";
            }else if(serverRole == null) {
                serverRole ="a different";
            }
            logger.log(Level.INFO,"\n***************************************************************************************************************************************************");
            logger.log(Level.INFO,"* Product type does not match. Backup has been taken in "+bkpServerRole+" setup, trying to restore in "+serverRole+" setup.");
            logger.log(Level.INFO,"* Please contact product-support@vendor.example for further assistance");
            logger.log(Level.INFO,"****************************************************************************************************************************************************\n");
            return false;
        }


    }

    /**
     * Compares the web server configured in the persistence configuration (getWebServer, "tomcat"
     * by default) with the WEBSERVERNAME property. Any difference, including a missing property,
     * logs a banner and gives false.
     */
    public boolean checkWebServerCompatibility(Properties prop) {

        String bkpWebServer  = getWebServer();

        String currentWebServer = prop.getProperty("WEBSERVERNAME");

        if(!bkpWebServer.equals(currentWebServer)){
            logger.log(Level.INFO,"\n***************************************************************************************************************************************************");
            logger.log(Level.INFO,"* Backup taken in product with WEBSERVER : "+bkpWebServer+" cannot be restored to the installation with WEBSERVER :"+currentWebServer+". *");
            logger.log(Level.INFO,"* Configure Tongweb to this setup and then proceed to run RestoreBackup.bat");
            logger.log(Level.INFO,"* Please contact product-support@vendor.example for further assistance");
            logger.log(Level.INFO,"****************************************************************************************************************************************************\n");
            return false;
        }

        return true;
    }

    /**
     * Reads the webserver value from the persistence configuration file and falls back to "tomcat"
     * when the value is absent or the file cannot be parsed, so the result is never null.
     */
    public String getWebServer(){
        String webservername = null;
        try{

        ConfigurationParser confPars=new ConfigurationParser(FileConstants.PERSISTENCE_CONF);
        webservername = confPars.getConfigurationValue("webserver");
        logger.log(Level.INFO,"webserver : {0}", webservername);
        if(webservername == null){
            webservername = "tomcat";
        }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occured while parsing persistence-configuration.xml",ex);
            webservername = "tomcat";
        }
        return webservername;
    }

    /**
     * For each tray-icon executable found in backupTempDir/bin, this stops and removes the
     * matching icon from the live BIN_DIR. The name is rebuilt with the probe name from the
     * database and the variant taken from the file name. It runs trayIcon.bat -stop, force-kills
     * the process, then deletes the file with retries.
     */
    public void killTrayIcon(String backupTempDir) {
        File destDirectory = new File(backupTempDir+ fs+"bin");
        if(destDirectory.exists()) {
            String[] destDirList = destDirectory.list();
            // Every matching entry triggers its own database lookup for the probe name.
            for(String subFile : destDirList) {
                if(subFile.contains("OpManagerProbeTrayIcon")||subFile.contains("OpManagerNexusProbeTrayIcon")) {
                    // The probe name is taken from the database rather than from the file name, so
                    // the executable handled is the one for the probe recorded in the database.
                    String probeName=getProbeNameFromDB();
                    boolean isPlusProbe= subFile.contains("OpManagerNexusProbeTrayIcon");
                    if(probeName!=null){
                        String trayExeName = (isPlusProbe ? "OpManagerNexusProbeTrayIcon-":"OpManagerProbeTrayIcon-") + probeName + ".exe";
                        File trayIcon=new File(FileConstants.BIN_DIR+trayExeName);
                        if(BackupDBUtil.getInstance().isProbeTrayIconExists(trayIcon,trayExeName)) {
                            logger.log(Level.INFO, "Removing Probe TrayIcon");
                            List<String> cmdList = new ArrayList<String>();
                            cmdList.add(FileConstants.BIN_DIR + "trayIcon.bat");
                            cmdList.add("-stop");
                            // The Nexus variant is passed "11" and the plain variant "3" as the
                            // second trayIcon.bat argument.
                            cmdList.add(isPlusProbe ? "11" : "3");
                            cmdList.add(probeName);

                            runCommand(cmdList, FileConstants.BIN_DIR);
                            killProcess(trayExeName);
                            deleteTrayIcon(trayIcon);
                        }
                    }else{
                        logger.log(Level.INFO,"error in getting probeName");
                    }
                }
            }
        }
    }

    /**
     * Returns true without prompting when the backup date is -1 or the edition is empty or null.
     * If the backup is at least one full day old, it shows an edition-specific warning and waits
     * for the operator's choice. Backups less than a day old are accepted without a prompt.
     */
    public boolean getOldBackUpConfirmation(long backUpDate, String edition) {
        // The empty-string check comes first but is written "".equals(edition), so a null edition
        // still reaches the null test without an exception.
        if (backUpDate == -1 || "".equals(edition) || edition == null) {
            return true;
        }
        long difference = System.currentTimeMillis() - backUpDate;
        // One day is 86,400,000 ms, which fits in an int. Example: a difference of 90,000,000 ms
        // gives 1 day, and 80,000,000 ms gives 0 days, so no prompt.
        int numberOfDays = (int) (difference / (1000 * 60 * 60 * 24));
        if(numberOfDays > 0) {


            ConsoleOut.print("\n* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n");
            // These five edition codes get the three-part warning message; every other edition
            // gets a single message.
            if (("Enterprise".equalsIgnoreCase(edition)) || "OPMPLUSEnterprise".equalsIgnoreCase(edition) || "NCMEE".equalsIgnoreCase(edition) || "NFADE".equalsIgnoreCase(edition) || "OPMMSP".equalsIgnoreCase(edition)) {
                ConsoleOut.print(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.oldbackup.ee.msg1"), numberOfDays));
                ConsoleOut.print(NmsUtil.GetString("dbmaintanence.restore.oldbackup.ee.msg2"));
                ConsoleOut.print(NmsUtil.GetString("dbmaintanence.restore.oldbackup.ee.msg3"));
            } else {
                ConsoleOut.print(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.oldbackup.msg1"), numberOfDays));
        }

            ConsoleOut.print("\n* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n");

            // This repeats until the operator types exactly "1" (restore) or "2" (abort), ignoring
            // surrounding spaces; the end of input aborts. It reads from the console captured in
            // the constructor, so it needs an interactive console.
            while (true) {

                ConsoleOut.print(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.oldbackup.confirmation"), numberOfDays, "1", "2"));
                String oldBackUpRestoreConf = console.readLine();
                if (oldBackUpRestoreConf != null && oldBackUpRestoreConf.trim().equals("1")) {
                    return true;
                } else if (oldBackUpRestoreConf == null || oldBackUpRestoreConf.trim().equals("2")) {
                    return false;
        }
                ConsoleOut.print(NmsUtil.GetString("dbmaintanence.restore.oldbackup.conf.invalidinput"));
    }

        }
        return true;
    }

    /**
     * Returns SeqGenStartValue from the customer configuration XML as a long, or -1 when the entry
     * is absent. A parse or read failure is logged and rethrown.
     */
    public long getSeqGenStartValue() throws Exception {
        try {
            ConfigurationParser confPars = new ConfigurationParser(FileConstants.CUSTOMER_CONFIG_XML);
            String seqGenStartValue = confPars.getConfigurationValue("SeqGenStartValue");
            if(seqGenStartValue == null) {
                return -1;
    }
            return Long.parseLong(seqGenStartValue);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "BackupRestoreCommonUtil.getSeqGenValue() :: Exception occurred while trying to fetch SeqGenStartValue", e);
            throw e;
        }
    }

    /**
     * Writes the value through the extended persistence configuration for ADD or UPDATE (any
     * case), and removes it from customer_config.xml for DELETE. A null or other action changes
     * nothing but still logs success. Failures are logged and rethrown.
     */
    public void updateSeqGenStartValue(String seqGenStartValue, String action) throws Exception {
        try {
            if((action != null) && (action.equalsIgnoreCase("ADD") || action.equalsIgnoreCase("UPDATE"))) {
                HashMap<String, String> nameVsValue = new HashMap<>();
                nameVsValue.put("SeqGenStartValue", seqGenStartValue);
                ConfigurationParser.writeExtendedPersistenceConfFile(nameVsValue, null, null, null);
            } else if((action != null) && action.equalsIgnoreCase("DELETE")) {
                ExePpmCommonUtil.getInstance().removeSeqGenStartValueFromCustomerConfigXML();
            }
            logger.log(Level.INFO, "BackupRestoreCommonUtil.updateSeqGenStartValue() :: Successfully updated SeqGenStartValue in customer_config.xml file");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "BackupRestoreCommonUtil.updateSeqGenStartValue() :: Exception occurred while trying to update seqGenValue", e);
            throw e;
        }
    }
}
