/*
 * Builds pg_ctl command lines from db.home and the settings file, runs them with their output
 * appended to logs/pgsql.log, and turns a non-zero exit into an exception. main starts the server
 * and then probes the port from the URL argument, while stopPgsqld stops it and clears
 * isDemonstarted.
 */
package jdbc;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Starts and stops the product's local PostgreSQL server with pg_ctl of db.home. The data (or
 * configuration) directory is the pgDataDir setting of conf/database_params.conf, and the server
 * runs as the pgOsUser setting when this tool runs as root.
 */
public class CreateWebNmsDB {

    /**
     * Set by main only from the port probe after pg_ctl start returns, and cleared by stopPgsqld.
     */
    public static boolean isDemonstarted = false;
    /**
     * Defaults to the product root; main replaces it with NMS_HOME, and stopPgsqld uses whatever
     * value is current.
     */
    private static String nmsHome = PureUtils.rootDir;

    /**
     * Arguments are name/value pairs: NMS_HOME, URL, CREATE_DB and EXIT.
     */
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        // A trailing argument without a value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            params.setProperty(args[i], args[i + 1]);
        }
        nmsHome = params.getProperty("NMS_HOME", nmsHome);
        // -w -t 60 makes pg_ctl wait up to 60 seconds for the server to accept connections; a
        // failure throws before the port probe runs.
        pgCtl("start", "-w", "-t", "60");
        URI uri = URI.create(params.getProperty("URL").substring("jdbc:".length()));
        isDemonstarted = BackupDBUtil.getInstance().checkConnection(uri.getHost(), uri.getPort() == -1 ? 5432 : uri.getPort());
        if (Boolean.parseBoolean(params.getProperty("EXIT", "false"))) {
            System.exit(isDemonstarted ? 0 : 1);
        }
    }

    public static void stopPgsqld() throws Exception {
        // Fast mode disconnects clients instead of waiting for them to leave, and -w waits until
        // the server has stopped.
        pgCtl("stop", "-m", "fast", "-w");
        isDemonstarted = false;
    }

    private static void pgCtl(String... action) throws Exception {
        Properties dbProps = BackupDBUtil.getInstance().getDBProps(nmsHome + File.separator + "conf" + File.separator + "database_params.conf");
        List<String> cmd = new ArrayList<String>();
        // When running as root, pg_ctl runs through runuser as pgOsUser, which defaults to
        // postgres.
        if ("root".equals(System.getProperty("user.name"))) {
            cmd.addAll(Arrays.asList("runuser", "-u", dbProps.getProperty("pgOsUser", "postgres"), "--"));
        }
        cmd.addAll(Arrays.asList(System.getProperty("db.home", "pgsql") + "/bin/pg_ctl", "-D", dbProps.getProperty("pgDataDir")));
        cmd.addAll(Arrays.asList(action));
        File log = new File(nmsHome + File.separator + "logs", "pgsql.log");
        log.getParentFile().mkdirs();
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        int exitCode = process.waitFor();
        BackupDBUtil.getInstance().getLogger("BACKUPDB").log(Level.FINE, cmd + " exited with " + exitCode);
        if (exitCode != 0) {
            throw new Exception("pg_ctl " + action[0] + " failed, see " + log);
        }
    }
}
