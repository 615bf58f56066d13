/* Stand-in for the configuration framework's table manager (outside code, not available here). It reads
 * DTTableDetails.json entries of the form {"tableName": "...", "columns": "(...)"} and creates the tables over JDBC. */
package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.nms.util.FileConstants;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableDefinitionManager {
    private static final Pattern ENTRY = Pattern.compile("\"tableName\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"columns\"\\s*:\\s*\"([^\"]*)\"");

    public List<DTTableDetails> parseSchema(File schemaFile, Logger logger, Level level) throws Exception {
        List<DTTableDetails> tables = new ArrayList<>();
        if (!schemaFile.exists()) {
            return tables;
        }
        Matcher matcher = ENTRY.matcher(new String(Files.readAllBytes(schemaFile.toPath()), StandardCharsets.UTF_8));
        while (matcher.find()) {
            tables.add(new DTTableDetails(matcher.group(1), matcher.group(2)));
        }
        logger.log(level, "Tables read from {0} : {1}", new Object[]{schemaFile, tables});
        return tables;
    }

    public void createTable(String tableName, String columns, Logger logger, Level level) throws Exception {
        Properties dbProps = new Properties();
        try (FileInputStream in = new FileInputStream(FileConstants.DBPARAMS_CONF)) {
            dbProps.load(in);
        }
        try (Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create table " + tableName + " " + columns);
        }
        logger.log(level, "Created table {0}", tableName);
    }
}
