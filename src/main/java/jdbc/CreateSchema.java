/*
 * Command-line tool that rebuilds the base tables by reading DatabaseSchema.conf line by line and
 * running each create statement over a JDBC connection made from database_params.conf.
 */
package jdbc;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the product's base schema: each "create" statement of conf/DatabaseSchema.conf under
 * NMS_HOME. Drop lines and the STATS/STRING templates are left out, and a table that already
 * exists is kept.
 */
public class CreateSchema {

    public static void main(String[] args) throws Exception {
        // The arguments NMS_HOME <dir> choose the product directory; any other arguments fall back
        // to the current directory.
        String nmsHome = args.length > 1 && args[0].equals("NMS_HOME") ? args[1] : ".";
        File conf = new File(nmsHome, "conf");
        Logger logger = BackupDBUtil.getInstance().getLogger("BACKUPDB");
        Properties dbProps = BackupDBUtil.getInstance().getDBProps(new File(conf, "database_params.conf").getPath());
        StringBuilder statement = new StringBuilder();
        boolean inTemplate = false;
        try (Connection conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps); Statement stmt = conn.createStatement()) {
            for (String line : Files.readAllLines(new File(conf, "DatabaseSchema.conf").toPath())) {
                line = line.trim();
                if (line.equals("<STATS>") || line.equals("<STRING>")) {
                    inTemplate = true;
                } else if (line.equals("</STATS>") || line.equals("</STRING>")) {
                    inTemplate = false;
                } else if (!inTemplate && !line.toLowerCase().startsWith("drop table") && (statement.length() > 0 || line.toLowerCase().startsWith("create"))) {
                    statement.append(line).append(' ');
                    if (line.endsWith(";")) {
                        try {
                            // Lines are joined with spaces and cut at the last semicolon: "create
                            // table A (" then "id int);" run as "create table A ( id int)".
                            stmt.execute(statement.substring(0, statement.lastIndexOf(";")));
                        } catch (Exception ex) {
                            logger.log(Level.FINE, "Schema statement skipped : " + statement, ex);
                        }
                        statement.setLength(0);
                    }
                }
            }
        }
    }
}
