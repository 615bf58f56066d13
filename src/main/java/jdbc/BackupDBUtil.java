/*
 * Helpers reached through a lazily created singleton and used by the backup and restore classes.
 * getLogger configures a named logger once and returns the same configured instance on later
 * calls. File helpers create missing parent directories and wrap I/O failures in
 * UncheckedIOException, so callers see them as runtime exceptions. The database helpers assume
 * PostgreSQL and read the current schema through JDBC metadata, while two patterns check table
 * names and column lists taken from the dynamic-table XML.
 */
package jdbc;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Helpers shared by backup and restore: settings, file copies, external commands, the database
 * server and its tables.
 */
public class BackupDBUtil {

    /**
     * Created on the first getInstance call; the synchronized method keeps concurrent first calls
     * from building two instances.
     */
    private static BackupDBUtil handler = null;

    /**
     * A letter or underscore followed by letters, digits or underscores: Alert_1 matches, 1abc and
     * a-b do not.
     */
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * A column list as the dynamic-table XML holds it, for example "(A int, B int, PRIMARY KEY (A))".
     */
    private static final Pattern TABLE_FIELDS = Pattern.compile("\\([\\w\\s,()]*\\)");
    /**
     * Either a double-quoted run, captured without its quotes, or a run of non-space characters;
     * cmd -f "a b.sql" x splits into cmd, -f, a b.sql and x, and "" yields an empty argument.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private BackupDBUtil() {
    }

    public static synchronized BackupDBUtil getInstance() {
        if (handler == null) {
            handler = new BackupDBUtil();
        }
        return handler;
    }

    /**
     * The logger prints the bare message on the console and appends it, with its level, to
     * logs/BackupRestore.log of the product directory.
     */
    public synchronized Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // A logger that already has handlers was set up by an earlier call, so repeat calls add no
        // duplicate handlers and no doubled output.
        if (logger.getHandlers().length == 0) {
            // Keeps records from also reaching the root logger's console handler, which would
            // print them a second time.
            logger.setUseParentHandlers(false);
            StreamHandler console = new StreamHandler(System.out, new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record) + System.lineSeparator();
                }
            }) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    // StreamHandler buffers, so each record is flushed at once to show on the
                    // console as it is logged.
                    flush();
                }
            };
            // The console shows INFO and above; the file handler below takes every level.
            console.setLevel(Level.INFO);
            logger.addHandler(console);
            try {
                File logDir = new File(PureUtils.rootDir, "logs");
                logDir.mkdirs();
                // Opened in append mode, so each run adds to the same file.
                FileHandler file = new FileHandler(new File(logDir, "BackupRestore.log").getPath(), true);
                file.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        StringBuilder sb = new StringBuilder().append(record.getLevel()).append(' ').append(formatMessage(record)).append(System.lineSeparator());
                        if (record.getThrown() != null) {
                            sb.append(record.getThrown()).append(System.lineSeparator());
                            for (StackTraceElement element : record.getThrown().getStackTrace()) {
                                sb.append("\tat ").append(element).append(System.lineSeparator());
                            }
                        }
                        return sb.toString();
                    }
                });
                file.setLevel(Level.ALL);
                logger.addHandler(file);
            } catch (IOException ex) {
                logger.log(Level.FINE, "Log file cannot be opened", ex);
            }
            // ALL lets every record reach the handlers, whose own levels do the filtering.
            logger.setLevel(Level.ALL);
        }
        return logger;
    }

    /**
     * A missing or unreadable file is logged and yields empty Properties rather than an exception.
     */
    public Properties getDBProps(String fileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (IOException ex) {
            getLogger("BACKUPDB").log(Level.SEVERE, "Unable to read " + fileName, ex);
        }
        return props;
    }

    public void copyFile(String source, String destination) {
        copyFile(source, destination, true);
    }

    /**
     * Copy failures are thrown unchecked as UncheckedIOException.
     */
    public void copyFile(String source, String destination, boolean overwrite) {
        Path target = new File(destination).toPath();
        try {
            // With overwrite false an existing target is left untouched.
            if (!overwrite && Files.exists(target)) {
                return;
            }
            // Missing parent directories are created first, so callers can copy into a fresh tree.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(new File(source).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Files.walk visits the source itself first, which relativizes to an empty path and creates
     * the destination, and lists directories before their contents; relative paths are resolved as
     * strings so source and target may sit on different file systems.
     */
    public void copyDirectory(String source, String destination, boolean overwrite) {
        Path from = new File(source).toPath();
        Path to = new File(destination).toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    copyFile(path.toString(), target.toString(), overwrite);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Reverse order puts each path before its parent, for example w/data/x, w/data, w, so every
     * directory is empty when deleted; a missing directory or any failed delete throws
     * UncheckedIOException.
     */
    public void deleteDirectory(File dir) {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public boolean isProbeTrayIconExists(File trayIcon, String trayIconName) {
        return trayIcon.isFile() && trayIcon.getName().equals(trayIconName);
    }

    public boolean checkBcpCmdExists(Properties dbProps, File backupDir) {
        return new File(FileConstants.BCP_EXECUTABLE).canExecute();
    }

    public void stopDBServer(String dbServerName) throws Exception {
        if (dbServerName.equalsIgnoreCase("POSTGRESQL")) {
            BackupRestoreCommonUtil.getInstance().stopPostgresServer();
        }
    }

    public void startDBServer(String url, boolean wait) throws Exception {
        BackupRestoreCommonUtil.getInstance().startPostgresServer(url);
    }

    /**
     * Only tests that a TCP connection opens within 3000 ms; the socket is closed at once and no
     * database protocol is spoken.
     */
    public boolean checkConnection(String hostName, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostName, port), 3000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * True when another client than this one is connected to the product's database, that is the
     * product server is using it.
     */
    public boolean isServerRunning(Connection conn) {
        // Counts client sessions on the same database other than this one; background processes
        // and sessions on other databases are not counted.
        String query = "select count(*) from pg_stat_activity where datname = current_database() and pid <> pg_backend_pid() and backend_type = ?";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, "client backend");
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception ex) {
            getLogger("BACKUPDB").log(Level.FINE, "Unable to check the server's connections", ex);
            return false;
        }
    }

    /**
     * Only objects of type TABLE in the connection's current schema, with names as the database
     * stores them.
     */
    public ArrayList getAllTablesFromDB(Connection conn) throws Exception {
        ArrayList tables = new ArrayList();
        try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    public boolean isValidTableName(String tableName) {
        return tableName != null && TABLE_NAME.matcher(tableName).matches();
    }

    /**
     * Both parts must pass; a null fields value returns false instead of throwing.
     */
    public boolean isValidTableNameAndFields(String tableName, String fields) {
        return isValidTableName(tableName) && fields != null && TABLE_FIELDS.matcher(fields.trim()).matches();
    }

    /**
     * Runs a command line. Arguments are separated by the </EOP> marker when it holds one, else by
     * spaces outside double quotes.
     */
    public Properties executeCommand(String command) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Splitting on the marker keeps spaces and quotes inside arguments as they are; split
        // drops trailing empty pieces.
        if (command.contains("</EOP>")) {
            cmd.addAll(Arrays.asList(command.split("</EOP>")));
        } else {
            Matcher m = ARGUMENT.matcher(command);
            while (m.find()) {
                cmd.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        return executeCommand(cmd.toArray(new String[0]), null);
    }

    /**
     * Returns "exitCode" (Integer) and "output", the standard output and error of the command.
     */
    public Properties executeCommand(String[] command, Map<String, String> envVars) throws Exception {
        // Standard error is merged into standard output, so one stream carries both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (envVars != null) {
            builder.environment().putAll(envVars);
        }
        Process process = builder.start();
        // All output is read before waitFor, so a command that writes a lot cannot stall on a full
        // pipe; the read blocks until the command closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Properties result = new Properties();
        // exitCode is stored as an Integer object with put, so getProperty returns null for it and
        // callers must use get.
        result.put("exitCode", process.waitFor());
        result.setProperty("output", output);
        return result;
    }

    /**
     * Logged at FINE, so the progress text reaches only the log file, not the console.
     */
    public void checkAndUpdateProgress(String message, int percentage) {
        getLogger("BACKUPDB").log(Level.FINE, message + " (" + percentage + "%)");
    }

    /**
     * Adds the dynamic tables named by MetaTable that exist in the database.
     */
    public void getDynamicTablesFromMetaTableNew(Connection conn, Set tablesList) throws Exception {
        // MetaTable names are filtered against the tables present before being appended;
        // tablesList is not cleared first.
        Set dynTables = new java.util.LinkedHashSet();
        new RestoreDBUtil().getDynamicTablesFromMetaTable(conn, dynTables);
        new RestoreDBUtil().checkTablesinDB(getAllTablesFromDB(conn), dynTables);
        tablesList.addAll(dynTables);
    }

    /**
     * A failed upgrade leaves Patch/restorefailed.txt in the product directory.
     */
    public boolean isPreviousUpgradeSuccess(Properties dbProps) {
        return !new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "restorefailed.txt").exists();
    }
}
