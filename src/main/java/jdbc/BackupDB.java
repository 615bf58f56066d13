/*
 * Backs up database tables to files under backup/opmanager in the backup directory. The format
 * depends on the database: bcp exports or generated INSERT scripts for MSSQL, and pg_dump
 * data-only dumps for PostgreSQL. initialize picks BACKUP_FORMAT, and it must run before
 * dumpDataToFile, which reads that value from the same Properties. dumpDataToFile puts table
 * queues, latches and command templates into those Properties; worker Callables read them when
 * they are constructed and drain the queues in parallel alongside an AnimateThread. A failing
 * worker counts down the shared terminate latch so the others stop taking tables, and its
 * exception surfaces as a BackupException once invokeAll returns.
 */
package jdbc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

/**
 * Relies on fields not declared here, such as dbServerName, dbProps, backupDir, util, logger,
 * no_of_threads, fs, isConfigAlone, domainName and the finishedCount progress counter.
 */
public class BackupDB extends AbstractBackupDB {

    /**
     * Rows per page when getSelQueries splits a large table into several SELECT statements; both
     * the LIMIT/OFFSET path and the TOP path page by this size.
     */
    private int limit = 20000;
    /**
     * Set from the isPPM system property in initialize. It lowers the start message to fine level,
     * allows the MSSQL_INSERT fallback when bcp is missing, and adds the extra upgrade tables.
     */
    private boolean isUpgrade = false;
    /**
     * Decides whether getPgSqlCommand wraps the pg_dump path in double quotes.
     */
    private boolean isWindows;

    @Override
    boolean initialize(Properties prop) {

        // Read before super.initialize runs. Boolean.getBoolean is true only when the system
        // property equals "true", ignoring case.
        isUpgrade = Boolean.getBoolean("isPPM");
        super.initialize(prop);

        isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).contains("windows");

        // For MSSQL the format depends on whether the bcp executable is found. Without bcp, only
        // an upgrade run can continue, and it does so with generated INSERT statements.
        if (dbServerName.equals("MSSQL")) {

            if (!util.checkBcpCmdExists(dbProps, backupDir)) {

                if (isUpgrade) {
                    // Fallback format: rows are read over JDBC and written as INSERT batches by
                    // dumpDataFromMSSqlUpgradeAsBcpFormat. Returning here skips the BCP setting
                    // below.
                    prop.setProperty("BACKUP_FORMAT", "MSSQL_INSERT");
                    return true;
                }

                // Each log call also stores its text in errMsg, so after these three calls errMsg
                // holds the closing banner line.
                this.logger.log(Level.INFO, errMsg = "\n***************************************************************************************************", dbServerName);
                this.logger.log(Level.INFO, errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.bcpnotfound"), FileConstants.BCP_EXECUTABLE_FILENAME, new File(FileConstants.BIN_DIR)), dbServerName);
                this.logger.log(Level.INFO, errMsg = "***************************************************************************************************\n", dbServerName);

                return false;
            }
            prop.setProperty("BACKUP_FORMAT", "BCP");
        } else if (dbServerName.equals("POSTGRESQL")) {
            // Config-only runs use the batched pg_dump path run by BackupConfigDataThread; full
            // runs dump one file per table.
            if (isConfigAlone) {
                prop.setProperty("BACKUP_FORMAT", "PGSQLOUTFILE_CONFIG");
            } else {
                prop.setProperty("BACKUP_FORMAT", "PGSQLOUTFILE");
            }
        }
        return true;
    }

    @Override
    boolean dumpDataToFile(Properties prop) throws BackupException {
        ExecutorService executor = null;

        try {
            if (isUpgrade) {
                this.logger.fine(statusMsg = "\nPlease wait ! Backup DB started  .....\n");
            } else {
                this.logger.info(statusMsg = "\nPlease wait ! Backup DB started  .....\n");
            }

            // BACKUP_FORMAT comes from initialize; tablesList and dynTables are read from prop as
            // Sets, and later steps change them in place.
            String bkpFormat = prop.getProperty("BACKUP_FORMAT");
            Set tablesList = (Set) prop.get("tablesList");
            Set dynTables = (Set) prop.get("dynTables");
            File opmDir = new File(backupDir, "backup" + fs + "opmanager");
            opmDir.mkdirs();
            // Publishes the output directory in prop for later readers.
            prop.put("opmDataBkpDir", opmDir);

            Set upgradeTableList = new LinkedHashSet();

            // Only upgrade runs on the two MSSQL formats collect the extra billing and live report
            // tables.
            if (isUpgrade && (bkpFormat.equals("MSSQL_INSERT") || bkpFormat.equals("BCP"))) {

                // BillTaxData leaves the main list so that it is re-added together with the
                // upgrade tables; the LinkedHashSet keeps BillMetaTable, BillTaxData and the
                // Live_Report tables in insertion order.
                tablesList.remove("BillTaxData");
                upgradeTableList.add("BillMetaTable");
                upgradeTableList.add("BillTaxData");

                upgradeTableList.add("Live_Report_Day");
                upgradeTableList.add("Live_Report_Month");
                upgradeTableList.add("Live_Report_Year_Tablet");

            }

            String bkpDir = opmDir.getAbsolutePath();
            List list = new ArrayList();
            // terminateSignal starts at 1 and any failing worker counts it down, which stops the
            // others. finishedSignal is sized to no_of_threads, and each worker counts it down in
            // its finally block.
            CountDownLatch terminateSignal = new CountDownLatch(1);
            CountDownLatch finishedSignal = new CountDownLatch(no_of_threads);
            // The extra pool thread runs the AnimateThread alongside the workers.
            executor = Executors.newFixedThreadPool(no_of_threads + 1);
            // The latches go into prop before any worker is built, because BackupDataThread reads
            // them in its constructor.
            prop.put("terminateSignal", terminateSignal);
            prop.put("finishedSignal", finishedSignal);

            if (bkpFormat.equals("PGSQLOUTFILE_CONFIG")) {

                prop.setProperty("bkpDir", bkpDir.replace("\\", "/"));
                // The template has a {0} slot for the -t table options and a $FileName token that
                // dumpDataUsingPgSqlDump replaces with the output file.
                prop.setProperty("query", getPgSqlCommand());
                // ArrayBlockingQueue rejects a capacity of zero, hence the empty check. The queue
                // is fair and filled in the iteration order of tablesList.
                if (!tablesList.isEmpty()) {
                    ArrayBlockingQueue queue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
                    prop.put("tablesQueue", queue);
                }

                // A single config worker dumps every table in batches by itself, reading
                // tablesList directly rather than the queue.
                list.add(new BackupConfigDataThread(prop, null));
                list.add(new AnimateThread(tablesList.size(), terminateSignal, finishedSignal));

            } else if (bkpFormat.equals("PGSQLOUTFILE")) {

                prop.setProperty("bkpDir", bkpDir.replace("\\", "/"));
                prop.setProperty("query", getPgSqlCommand());
                if (!dbProps.getProperty("password").equals("")) {
                    prop.setProperty("password", dbProps.getProperty("password"));
                }
                // Each BackupDataThread captures the tablesQueue present in prop at construction.
                // The no_of_threads - 1 threads built here therefore drain the dynTables queue,
                // even though the next block puts a new tablesQueue into prop. With no_of_threads
                // of 4, that gives three threads per queue.
                if (!dynTables.isEmpty()) {
                    ArrayBlockingQueue queue = new ArrayBlockingQueue(dynTables.size(), true, dynTables);
                    prop.put("tablesQueue", queue);
                    for (int i = 1; i <= no_of_threads - 1; i++) {
                        list.add(new BackupDataThread(prop, null));
                    }
                }
                if (!tablesList.isEmpty()) {
                    ArrayBlockingQueue<String> queue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
                    prop.put("tablesQueue", queue);
                    for (int i = 1; i <= no_of_threads - 1; i++) {
                        list.add(new BackupDataThread(prop, null));
                    }
                }
                // The progress total counts both lists, since both are dumped in this branch.
                list.add(new AnimateThread(tablesList.size() + dynTables.size(), terminateSignal, finishedSignal));
            } else if (bkpFormat.equals("BCP") || bkpFormat.equals("MSSQL_INSERT")) {

                // bcpCmd is a MessageFormat template with slots {0} for the columns, {1} for the
                // table, {2} for the output file and {3} for the error file prefix.
                prop.setProperty("bcpCmd", getBcpCmd());
                prop.setProperty("bkpDir", bkpDir.replace("\\", "/"));
                // Dynamic tables and, on upgrade, the extra tables are merged into the one list
                // that all MSSQL workers share.
                tablesList.addAll(dynTables);

                if(isUpgrade) {
                    tablesList.addAll(upgradeTableList);
                }
                // Config-only runs record the final table list as a comma-separated
                // configTableList property beside the dumps. With an empty list nothing is stored,
                // and the file FileWriter created stays empty.
                if (isConfigAlone) {
                    File configTableList = new File(prop.getProperty("bkpDir") + fs
                            + "configTableList.properties");
                    FileWriter fileWriter = new FileWriter(configTableList);
                    Properties configTableListProps = new Properties();
                    Iterator tablesListIterator = tablesList.iterator();
                    StringBuilder tableBuilder = new StringBuilder();
                    while (tablesListIterator.hasNext()) {
                        tableBuilder.append(tablesListIterator.next()).append(",");
                    }
                    if (tableBuilder.length() > 0) {
                        // Drops the trailing comma, so for tables A and B the value is A,B.
                        tableBuilder.deleteCharAt(tableBuilder.length() - 1);
                        configTableListProps.setProperty("configTableList", tableBuilder.toString());
                        configTableListProps.store(fileWriter, null);
                    }
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ArrayBlockingQueue queue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
                prop.put("tablesQueue", queue);
                // Unlike the PostgreSQL path, each MSSQL worker gets its own JDBC connection,
                // which it uses for the row-count, emptiness and SELECT queries.
                for (int i = 1; i <= no_of_threads; i++) {
                    list.add(new BackupDataThread(prop, BackupRestoreCommonUtil.getInstance().getConnection(dbProps)));
                }
                list.add(new AnimateThread(tablesList.size(), terminateSignal, finishedSignal));
            }

            // invokeAll blocks until every task finishes. Calling get on each result rethrows a
            // worker's exception wrapped in ExecutionException, and the catch turns it into a
            // BackupException.
            List<Future<Integer>> taskResults = executor.invokeAll(list);

            for (Future taskResult : taskResults) {
                taskResult.get();
            }
        } catch (Exception ex) {
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.datawriteerror"), ex);
        } finally {
            if (executor != null && !executor.isShutdown()) {
                // Runs on success and on failure, so the pool is shut down in both cases.
                executor.shutdownNow();
            }
        }
        return true;
    }

    /**
     * Dumps all config tables with pg_dump in batches of up to 100 tables per file instead of one
     * file per table. It writes configBatchFileList.txt, which lists each file with its table
     * count. It shares the latches and the progress counter with the other tasks, but reads
     * tablesList from inputs instead of polling the queue.
     */
    private class BackupConfigDataThread extends BackupDataThread implements Callable<Integer> {

        BackupConfigDataThread(Properties inputs, Connection conn) {
            super(inputs, conn);
        }

        @Override
        public Integer call() throws Exception {

            File configTableList = new File(inputs.getProperty("bkpDir") + fs
                    + "configTableList.properties");
            FileWriter configlistFileWriter = null;

            File batchFileList = new File(inputs.getProperty("bkpDir") + fs
                    + "configBatchFileList.txt");
            BufferedWriter batchListBufferedWriter = null;

            try {
                // If another task already failed, it returns 1 without dumping; the finally block
                // still counts finishedSignal down.
                if (terminateSignal.getCount() == 0) {
                    return 1;
                }

                configlistFileWriter = new FileWriter(configTableList);
                batchListBufferedWriter = new BufferedWriter(new FileWriter(batchFileList));

                Set<String> tablesList = (Set<String>) inputs.get("tablesList");
                int tableBatchSize = 100;
                int currentTableCount = 0;
                int iteration = 0;
                Set<String> batchTablesList = new LinkedHashSet<>();
                StringBuilder configTableBuilder = new StringBuilder();
                StringBuilder fileList = new StringBuilder();
                Properties configTableListProps = new Properties();
                String currentFileName;

                // InstalledPatchDetails and PPMAudit are taken out of the shared set so they can
                // be dumped last, together in their own file. They are added to that file whether
                // or not they were in the set.
                tablesList.remove("InstalledPatchDetails");
                tablesList.remove("PPMAudit");

                // With 250 tables, tables 1 to 100 fill the first batch. Table 101 triggers the
                // dump of Backup_Config_Tables_0.bkp and starts a new batch, and table 201
                // triggers the dump of file 1. The 50 left over go to file 2 after the loop, and
                // the two special tables go to file 3.
                for (String tableName : tablesList) {
                    if (currentTableCount < tableBatchSize) {
                        batchTablesList.add(tableName);
                        currentTableCount++;
                        
                        if (isConfigAlone) {
                            configTableBuilder.append(tableName).append(",");
                        }
                        continue;
                    }
                    // A full batch is dumped only when the next table arrives, and that table then
                    // starts the new batch.
                    currentFileName = "Backup_Config_Tables_" + iteration + ".bkp";
                    iteration++;
                    dumpDataUsingPgSqlDump(inputs.getProperty("query"), dbProps.getProperty("password"),
                            inputs.getProperty("bkpDir") + fs + currentFileName, batchTablesList);
                    
                    // Each line records the file name and its table count, for example
                    // Backup_Config_Tables_0.bkp=100.
                    fileList.append(currentFileName).append("=").append(batchTablesList.size()).append("\n");
                    logger.log(Level.FINE, "BackupDB.BackupConfigDataThread() -  dumpDataUsingPgSqlDump completed for :::  " + currentFileName + " with tables " + batchTablesList);
                    // Progress moves forward by the number of tables in the dumped file, not by
                    // one.
                    finishedCount.addAndGet(batchTablesList.size());
                    currentTableCount = 0;
                    batchTablesList.clear();
                    batchTablesList.add(tableName);
                    currentTableCount++;

                    if (isConfigAlone) {
                        configTableBuilder.append(tableName + ",");
                    }

                }

                // Dumps the last partial batch; it is empty only when tablesList had no tables.
                if (batchTablesList.size() > 0) {
                    currentFileName = "Backup_Config_Tables_" + iteration + ".bkp";
                    dumpDataUsingPgSqlDump(inputs.getProperty("query"), dbProps.getProperty("password"),
                            inputs.getProperty("bkpDir") + fs + currentFileName, batchTablesList);
                    fileList.append(currentFileName).append("=").append(batchTablesList.size()).append("\n");
                    logger.log(Level.FINE, "BackupDB.BackupConfigDataThread() -  dumpDataUsingPgSqlDump completed for :::  " + currentFileName + " with tables " + batchTablesList);
                    finishedCount.addAndGet(batchTablesList.size());
                    iteration++;
                    batchTablesList.clear();
                }
                // batchTablesList is empty at this point, either cleared above or never filled, so
                // this last file holds only these two tables. With an empty tablesList it becomes
                // Backup_Config_Tables_0.bkp.
                batchTablesList.add("InstalledPatchDetails");
                batchTablesList.add("PPMAudit");
                currentFileName = "Backup_Config_Tables_" + iteration + ".bkp";
                
                dumpDataUsingPgSqlDump(inputs.getProperty("query"), dbProps.getProperty("password"),inputs.getProperty("bkpDir") + fs + currentFileName, batchTablesList);
                
                fileList.append(currentFileName).append("=").append(batchTablesList.size()).append("\n");
                logger.log(Level.FINE, "BackupDB.BackupConfigDataThread() -  dumpDataUsingPgSqlDump completed for :::  " + currentFileName + " with tables " + batchTablesList);
                finishedCount.addAndGet(batchTablesList.size());
                
                // The config list holds only the remaining tables, without the two special ones,
                // and it is filled only on config-only runs.
                if (configTableBuilder.length() > 0) {
                    configTableListProps.setProperty("configTableList", configTableBuilder.deleteCharAt(configTableBuilder.length() - 1).toString());
                    configTableListProps.store(configlistFileWriter, null);
                }

                if (fileList.length() > 0) {
                    batchListBufferedWriter.write(fileList.toString());
                }
            } catch (Exception ex) {
                // Stops the other workers before rethrowing, so invokeAll can end and report the
                // failure.
                terminateSignal.countDown();
                throw ex;
            } finally {
                // When the run is not config-only, the properties file is removed again; opening
                // its writer had created it empty.
                if (!isConfigAlone) {
                    new File(inputs.getProperty("bkpDir") + fs
                            + "configTableList.properties").delete();
                }
                try {
                    if (configlistFileWriter != null) {
                        configlistFileWriter.close();
                    }
                    if (batchListBufferedWriter != null) {
                        batchListBufferedWriter.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Counted down on every exit path, including the early return and exceptions.
                finishedSignal.countDown();
            }
            return 0;
        }
    }

    /***********************************************************************************************\
     * 
     * INNER CLASSES
     *
    \***********************************************************************************************/
    private class BackupDataThread implements Callable<Integer> {

        /**
         * This queue is captured from prop at construction, so a later change to tablesQueue in
         * prop does not affect this worker.
         */
        BlockingQueue<String> queue;
        CountDownLatch terminateSignal;
        CountDownLatch finishedSignal;
        Properties inputs;
        /**
         * Maps a table name to Properties with optional columns and primaryKeys entries. A table
         * without an entry is dumped with all columns.
         */
        Properties tableProps;
        /**
         * Used only by the MSSQL paths; PostgreSQL workers receive null and run pg_dump instead.
         */
        Connection conn;

        BackupDataThread(Properties inputs, Connection conn) {
            this.inputs = inputs;
            this.conn = conn;
            queue = (BlockingQueue) inputs.get("tablesQueue");
            terminateSignal = (CountDownLatch) inputs.get("terminateSignal");
            finishedSignal = (CountDownLatch) inputs.get("finishedSignal");
            tableProps = (Properties) inputs.get("tableProps");
            logger.log(Level.FINER, "tableProps " + tableProps);
        }

        @Override
        public Integer call() throws Exception {

            try {
                String tableName = null;
                String bkpDir = inputs.getProperty("bkpDir");
                String bkpFormat = inputs.getProperty("BACKUP_FORMAT");

                // poll does not block, so an empty queue ends the loop at once. The terminate
                // latch is checked before each table, so after another worker fails, this one
                // stops once its current table is done.
                while (terminateSignal.getCount() != 0) {
                    tableName = queue.poll();
                    if (tableName == null) {
                        break;
                    }
                    dumpData(inputs, tableName, bkpDir, bkpFormat);
                    finishedCount.incrementAndGet();
                }
            } catch (Exception ex) {
                // Counting down the latch makes the other workers stop before this exception is
                // rethrown to the executor.
                terminateSignal.countDown();
                throw ex;
            } finally {
                finishedSignal.countDown();
                if (conn != null) {
                    conn.close();
                }
            }
            return 0;
        }

        private void dumpData(Properties inputs, String tableName, String bkpDir, String bkpFormat) throws Exception {
            logger.log(Level.FINER, "Backing up table " + tableName);
            Properties props = (Properties) tableProps.get(tableName);
            // A missing table entry means all columns; a configured list is a comma-separated
            // string such as a,b,c.
            String columns = props != null ? props.getProperty("columns", "*") : "*";
            // PostgreSQL dumps one table per pg_dump call into tableName.bkp; the column list is
            // not used here.
            if (bkpFormat.equals("PGSQLOUTFILE") || bkpFormat.equalsIgnoreCase("PGSQLOUTFILE_CONFIG")) {
                Set<String> tablesList = new HashSet<>();
                tablesList.add(tableName);
                dumpDataUsingPgSqlDump(inputs.getProperty("query"), dbProps.getProperty("password"),
                        bkpDir + fs + tableName + ".bkp", tablesList);
            } else if (bkpFormat.equals("BCP")) {
                if (!columns.equals("*")) {
                    // For example, a,b,c becomes [a],[b],[c], which bracket-quotes each name for
                    // SQL Server.
                    columns = "[" + columns.replaceAll(",", "],[") + "]";
                }
                dumpDataUsingBcpCommand(inputs.getProperty("bcpCmd"), tableName, columns, bkpDir);
            } else if (bkpFormat.equals("MSSQL_INSERT")) {
                StringBuilder backupColumns = new StringBuilder();

                // Builds the same bracketed list as the BCP branch; any value containing * selects
                // all columns.
                if (!(columns.contains("*"))) {
                    String[] column = columns.split(",");

                    for (String columnName : column) {
                        backupColumns.append("[" + columnName + "],");
                    }

                    backupColumns.deleteCharAt(backupColumns.length() - 1);
                } else {
                    backupColumns.append("*");
                }

                // getSelQueries returns the paged SELECT statements. The outer method runs them
                // over this worker's connection and writes the INSERT batches to tableName.bkp.
                dumpDataFromMSSqlUpgradeAsBcpFormat(conn, tableName, getSelQueries(inputs, tableName, backupColumns.toString()), new File(bkpDir + fs + tableName + ".bkp"));
            }
        }

        /**
         * Returns null for a name that isValidTableName rejects and an empty list for an empty
         * table. Otherwise it returns one query, or one query per page of limit rows when the
         * count exceeds limit; the MSSQL formats page by the primary key, so a table without one
         * gets one query.
         */
        List<String> getSelQueries(Properties inputs, String tableName, String columns) throws Exception {
            Statement stmt = null;
            ResultSet rs = null;
            ArrayList<String> queryList = new ArrayList<String>();

            try {
                if (!BackupDBUtil.getInstance().isValidTableName(tableName)) {
                    return null;
                }
                
                stmt = conn.createStatement();
                Properties props = (Properties) ((Properties) inputs.get("tableProps")).get(tableName);
                String primaryKeys = props != null ? props.getProperty("primaryKeys") : null;
                
                // The row count decides whether paging is needed. The table name is concatenated
                // only after the validity check above.
                String countQry = "select count(*) from " + tableName;
                rs = stmt.executeQuery(countQry);
                
                if (rs.next()) {
                    int rowsCount = rs.getInt(1);
                    
                    if (rowsCount > 0) {
                        String orderBy = "";
                        // A stable order makes the pages split the rows consistently. The
                        // configured primaryKeys value is used first.
                        if (dbServerName.equals("POSTGRESQL") || inputs.getProperty("BACKUP_FORMAT").equalsIgnoreCase("BCP")) {
                            if (primaryKeys != null) {
                                orderBy = " order by " + primaryKeys;
                            } else if (columns.equals("*")) {
                                // When all columns are selected, the metadata primary key gives
                                // the order; a table without a key stays unordered.
                                primaryKeys = getPrimaryKeys(conn, tableName);
                                orderBy = !primaryKeys.equals("") ? (" order by " + primaryKeys) : orderBy;
                            } else {
                                // With an explicit column list and no configured key, the first
                                // listed column becomes the sort key.
                                orderBy = " order by " + columns.split(",")[0];
                            }
                        }
                        
                        if (!inputs.getProperty("BACKUP_FORMAT").equalsIgnoreCase("MSSQL_INSERT")
                                && !inputs.getProperty("BACKUP_FORMAT").equalsIgnoreCase("BCP")) {
                            
                            String selQry = "select " + columns + " from " + tableName + orderBy;
                            
                            // With 45000 rows there are 2 full pages and a remainder of 5000:
                            // limit 20000 offset 0, limit 20000 offset 20000, then limit 5000
                            // offset 40000.
                            if (rowsCount > limit) {
                                int iterations = rowsCount / limit;
                                int remainder = rowsCount % limit;
                                int fromValue = 0;
                                
                                for (int j = 1; j <= iterations; j++) {
                                    queryList.add(selQry + " limit " + limit + " offset " + fromValue);
                                    fromValue += limit;
                                }
                                
                                if (remainder != 0) {
                                    queryList.add(selQry + " limit " + remainder + " offset " + fromValue);
                                }
                            } else {
                                queryList.add(selQry);
                            }

                        } else {
                            // Pages are cut by the primary key, so it is read only for a table
                            // that needs paging; a table without one gets one query.
                            String primaryKey = rowsCount > limit ? getPrimaryKeys(conn, tableName) : "";
                            if (!primaryKey.equals("")) {
                                // {2} is the key column and {3} is the number of leading rows. The
                                // outer TOP {0} with ORDER BY DESC keeps the last {0} of those
                                // rows, so each query returns one page in descending key order.
                                String selectQuery = "SELECT TOP {0} * FROM {1} WHERE {2} IN (select TOP {3} {2} from {1} ORDER BY {2}) ORDER BY {2} DESC;";
                                int iterations = rowsCount / limit;
                                int remainder = rowsCount % limit;
                                int fromValue = 0;
                                // Only the first key column is used for paging when the key is
                                // composite.
                                if (primaryKey.contains(",")) {
                                    primaryKey = primaryKey.substring(0, primaryKey.indexOf(","));
                                }
                                
                                // With 45000 rows the pages are TOP 20000 of the first 20000 keys,
                                // TOP 20000 of the first 40000, and then TOP 5000 of the first
                                // 45000.
                                for (int j = 1; j <= iterations; j++) {
                                    fromValue += limit;
                                    String selQuery = MessageFormat.format(selectQuery, limit + "", tableName, primaryKey, fromValue + "");
                                    selQuery = selQuery.replaceAll(",", "");
                                    queryList.add(selQuery);
                                }
                                
                                if (remainder != 0) {
                                    fromValue += remainder;
                                    String selQuery = MessageFormat.format(selectQuery, remainder + "", tableName, primaryKey, fromValue + "");
                                    selQuery = selQuery.replaceAll(",", "");
                                    queryList.add(selQuery);
                                }
                            } else {
                                String selQry = "select " + columns + " from " + tableName + orderBy;
                                queryList.add(selQry);
                            }
                        }
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }

            return queryList;
        }

        /**
         * Exports one table with the bcp template from getBcpCmd. A name rejected by
         * isValidTableName is skipped without an error.
         */
        void dumpDataUsingBcpCommand(String command, String tableName, String columns, String bkpDir) throws Exception {
            Statement stmt = null;
            ResultSet rs = null;

            try {
                if (!BackupDBUtil.getInstance().isValidTableName(tableName)) {
                    return;
                }
                
                // Top 1 only tests whether the table has any row.
                String query = "Select Top 1 * from " + tableName;
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
                
                if (!rs.next()) {
                    // An empty table gets an empty .bkp file instead of a bcp run. If that file
                    // already exists, createNewFile returns false and bcp runs anyway.
                    if (new File(bkpDir + fs + tableName + ".bkp").createNewFile()) {
                        logger.log(Level.FINER, "No Rows found " + tableName);
                        return;
                    }
                }

                // The thread name fills {3}, so each worker writes to its own bcp error file in
                // the backup directory.
                String bcpCmd = MessageFormat.format(command, columns, tableName, bkpDir + fs + tableName + ".bkp", Thread.currentThread().getName());
                Properties prop = util.executeCommand(bcpCmd);
                int exitCode = Integer.parseInt(prop.get("exitCode").toString());
                String cmdOutput = prop.getProperty("output");
                
                // A nonzero bcp exit fails this table, and the exception carries the command
                // output.
                if (exitCode != 0) {
                    throw new Exception(MessageFormat.format(NmsUtil.GetString("Backup failed for {0}. Command Output : {1}"), tableName, cmdOutput));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        /**
         * For tables A and B, the {0} slot gets -t A -t B. Splitting on spaces leaves the
         * $FileName token second to last, because the template ends with -f $FileName dbName. That
         * element is replaced by fileName as one array entry, even if the path contains spaces.
         */
        void dumpDataUsingPgSqlDump(String cmd, String password, String fileName, Set<String> tablesList) throws Exception {
            
            StringBuilder sb = new StringBuilder();
            for(String tableName : tablesList){
                sb.append("-t ").append(tableName).append(" ");
            }
            String tables = sb.toString().trim();
            String dumpCmd = MessageFormat.format(cmd, tables);
            String[] cmdArr = dumpCmd.split(" ");
            cmdArr[cmdArr.length - 2] = fileName;
            Map<String, String> envMap = null;
            // pg_dump reads the password from the PGPASSWORD environment variable, so it is kept
            // off the argument list.
            if (!password.equals("")) {
                envMap = new HashMap<String, String>();
                envMap.put("PGPASSWORD", password);
            }

            Properties prop = util.executeCommand(cmdArr, envMap);
            int exitCode = Integer.parseInt(prop.get("exitCode").toString());
            String output = prop.getProperty("output");

            // A nonzero exit code with empty output is not treated as an error.
            if (exitCode != 0 && !output.equals("")) {
                throw new Exception("Error while dumping data for table(s) " + tables + " : " + output);
            }
        }


        /**
         * Returns the primary key columns joined with commas, or an empty string when none are
         * found. The table name is lowercased for the metadata lookup.
         */
        private String getPrimaryKeys(Connection conn, String tableName) throws Exception {
            ResultSet rs = null;
            try {
                rs = conn.getMetaData().getPrimaryKeys(null, null, tableName.toLowerCase());
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    sb.append(rs.getString("COLUMN_NAME")).append(",");
                }
                return sb.length() == 0 ? sb.toString() : sb.deleteCharAt(sb.length() - 1).toString();
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }

    /**
     * Runs each query and writes the rows to file as multi-row INSERT statements, each one ending
     * with a semicolon and an <EOR> line. A failing query, or an error opening the file, is logged
     * and rethrown to the caller.
     */
    private void dumpDataFromMSSqlUpgradeAsBcpFormat(Connection conn, String tableName, List<String> qryList, File file) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        BufferedWriter bw = null;

        try {
            logger.log(Level.FINER, "queries to execute : " + qryList);
            bw = new BufferedWriter(new FileWriter(file));
            
            String val = null;
            
            for (String selQry : qryList) {
                try {
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(selQry);

                    ResultSetMetaData rsmd = rs.getMetaData();
                    int size = rsmd.getColumnCount();
                    int rowCount = 0;

                    StringBuilder sb = new StringBuilder();
                    // The column list comes from the result metadata, so it matches whatever the
                    // query selected.
                    sb.append("INSERT INTO " + tableName + "(");
                    for (int i = 1; i <= size; i++) {
                        sb.append("[" + rsmd.getColumnName(i) + "],");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(") VALUES ");

                    while (rs.next()) {
                        sb.append("(");
                        for (int i = 1; i <= size; i++) {
                            // SQL NULL is written as the literal null.
                            if ((val = rs.getString(i)) != null) {
                                // Empty strings are typed: text and timestamp columns get '',
                                // binary columns get 0x, and other types get a NUL character.
                                if (val.equals("")) {
                                    int colType = rsmd.getColumnType(i);
                                    if (colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.NVARCHAR || colType == Types.LONGNVARCHAR) {
                                        sb.append("''");
                                    } else if (colType == Types.VARBINARY || colType == Types.LONGVARBINARY) {
                                        sb.append("0x");
                                    } else {
                                        sb.append("\0");
                                    }
                                } else {
                                    int colType = rsmd.getColumnType(i);
                                    if (colType == Types.BIT) {
                                        // BIT values are written as 1 or 0.
                                        sb.append(rs.getBoolean(i) ? 1 : 0);
                                    } else if (colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.NCHAR || colType == Types.NVARCHAR || colType == Types.LONGNVARCHAR) {
                                        // Newlines in text become carriage returns, and single
                                        // quotes are doubled so that the value stays one SQL
                                        // string literal.
                                        if (val.contains("\n")) {
                                            val = val.replaceAll("\n", "\r");
                                        }
                                        if (val.contains("\'")) {
                                            val = val.replaceAll("\'", "\'\'");
                                        }
                                        sb.append("'" + val + "'");
                                    } else if (colType == Types.VARBINARY || colType == Types.BLOB || colType == Types.LONGVARBINARY) {
                                        sb.append("0x" + val);
                                    } else {
                                        sb.append(val);
                                    }
                                }
                            } else {
                                sb.append("null");
                            }

                            if (i < size) {
                                sb.append(",");
                            }
                        }
                        // The trailing comma after the last row is replaced by a semicolon when
                        // the statement is closed.
                        sb.append("),");
                        
                        // The post-increment makes this test true on the 1000th row of the batch,
                        // so each INSERT holds at most 1000 rows. The statement is then written
                        // and its header rebuilt.
                        if (rowCount++ == 999) {
                            sb.deleteCharAt(sb.length() - 1);
                            sb.append(";\n<EOR>\n");
                            bw.write(sb.toString());
                            sb.setLength(0);
                            sb.append("INSERT INTO " + tableName + " (");
                            for (int i = 1; i <= size; i++) {
                                sb.append("[" + rsmd.getColumnName(i) + "],");
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            sb.append(") VALUES ");
                            rowCount = 0;
                        }
                    }
                    
                    // Writes the rows left after the last full batch. With exactly 1000 rows
                    // nothing remains, and no empty INSERT is written.
                    if (rowCount > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(";\n<EOR>\n");
                        bw.write(sb.toString());
                        bw.flush();
                    }
                    stmt.close();
                } catch (Exception ex) {
                    logger.log(Level.FINE, "exception while backing up table ::: " + tableName);
                    ex.printStackTrace();
                    throw ex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Sets server.home, server.dir and server.conf from the working directory and initializes
     * persistence unless isPPM is set. It then loads each module listed in the Module table,
     * sorted by MODULEORDER. Failures are printed and swallowed, so a caller cannot tell whether
     * the modules were loaded.
     */
    void initializeMickeyLite() {
        try {
            String serverHome = System.getProperty("user.dir");
            System.setProperty("server.home", serverHome);
            System.setProperty("server.dir", serverHome);
            System.setProperty("server.conf", serverHome + "/conf");
            System.setProperty("tier-type","BE");
            String path = "conf"+File.separator+"Persistence"+File.separator+"DBconfig.xml";
            System.setProperty("customer.config",path);
            if(!Boolean.getBoolean("isPPM")) {
                PersistenceInitializer.initialize(System.getProperty("server.conf"));
            }

            SelectQuery query = new SelectQueryImpl(new Table("Module"));
            query.addSelectColumn(new Column("Module", "*"));
            SortColumn sortCol = new SortColumn(new Column("Module", "MODULEORDER"), true);
            query.addSortColumn(sortCol);
            DataObject dataObject = DataAccess.get(query);
            Iterator iterator = dataObject.getRows("Module");
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                PersistenceInitializer.loadModule(row.get("MODULENAME").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a command like pgsql/bin/pg_dump -h host -p port -U user -w -a {0} -f $FileName
     * dbName, with the tables and the output file filled in later for each call.
     */
    private String getPgSqlCommand() {
        // Falls back to a relative pgsql directory when db.home is unset.
        String dbHome = System.getProperty("db.home", "pgsql");
        String dumpCmd = dbHome + "/bin/pg_dump";
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.indexOf("window") != -1) {
            dumpCmd = dumpCmd + ".exe";
        }

        String userName = dbProps.getProperty("userName");
        String password = dbProps.getProperty("password");
        String port = dbProps.getProperty("port");
        String dbName = dbProps.getProperty("dbName");
        String hostName = dbProps.getProperty("hostName");

        // A non-empty password is replaced by the -w flag, so it is not placed on the command
        // line; dumpDataUsingPgSqlDump passes it in PGPASSWORD.
        if (!password.equals("")) {
            password = " -w";
        }

        hostName = OpManagerDBUtil.getHostName(hostName);
        String dquote = "";
        // Quotes keep a Windows pg_dump path as one token in the printed command.
        if (isWindows) {
            dquote = "\"";
        }

        // -a dumps data only, without schema.
        String cmd = dquote + dumpCmd + dquote + " -h " + hostName + " -p " + port + " -U " + userName + password + " -a {0} -f $FileName " + dbName;

        return cmd;

    }

    private String getBcpCmd() {

        StringBuilder sb = new StringBuilder();
        // The flag is true only when isGMSAAuthType is present and equals true, ignoring case.
        boolean isGMSAAuthType = dbProps.getProperty("isGMSAAuthType")!=null && dbProps.getProperty("isGMSAAuthType").equalsIgnoreCase("true");
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // On Windows, SQL authentication with -U and -P is used only when no domain is set and
            // gMSA is off; otherwise -T requests a trusted connection.
            if (domainName.equals("")&&!isGMSAAuthType) {
                // -t and -r set the field and row terminators written into the .bkp file, and -c
                // uses character mode. -b and -m set the batch size and the maximum errors, -a
                // sets the packet size, and -e names the error file from {3}.
                sb.append(FileConstants.BCP_EXECUTABLE + " \"Select {0} from ").append("[").append(dbProps.getProperty("dbName")).append("].dbo.{1}\" queryout \"{2}\" -S ").append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port")).append(" -U ").append(dbProps.getProperty("userName")).append(" -P ").append(dbProps.getProperty("password")).append(" -b 10000 -m 10000 -a 65535 -t \"\\0\\0\\t\\0\\0\" -r \"\\n</EOR>\\n\" -c").append(" -e \"").append(backupDir.getPath()).append(fs).append("{3}").append("_error.txt\"");
            } else {
                sb.append(FileConstants.BCP_EXECUTABLE + " \"Select {0} from ").append("[").append(dbProps.getProperty("dbName")).append("].dbo.{1}\" queryout \"{2}\" -S ").append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port")).append(" -T").append(" -b 10000 -m 10000 -a 65535 -t \"\\0\\0\\t\\0\\0\" -r \"\\n</EOR>\\n\" -c").append(" -e \"").append(backupDir.getPath()).append(fs).append("{3}").append("_error.txt\"");
            }
        } else {
            // On other systems each argument is separated by the </EOP> marker instead of a space.
            // Only domainName chooses the authentication here, without the gMSA flag.
            String endTag = "</EOP>";
            sb.append(FileConstants.BCP_EXECUTABLE).append(endTag).append("Select {0} from [").append(dbProps.getProperty("dbName")).append("].dbo.{1}").append(endTag).append("queryout").append(endTag).append("{2}").append(endTag).append("-S").append(endTag).append(dbProps.getProperty("hostName")).append(",").append(dbProps.getProperty("port")).append(endTag);
            if (domainName.equals("")) {
                sb.append("-U").append(endTag).append(dbProps.getProperty("userName")).append(endTag).append("-P").append(endTag).append(dbProps.getProperty("password")).append(endTag);
            } else {
                sb.append("-T").append(endTag);
            }
            // The row terminator here is \r\n</EOR>\r\n, unlike \n</EOR>\n on Windows.
            sb.append("-b").append(endTag).append("10000").append(endTag).append("-m").append(endTag).append("10000").append(endTag).append("-a").append(endTag).append("65535").append(endTag).append("-t").append(endTag).append("\\0\\0\\t\\0\\0").append(endTag).append("-r").append(endTag).append("\\r\\n</EOR>\\r\\n").append(endTag).append("-c").append(endTag).append("-e").append(endTag).append(backupDir.getPath()).append(fs).append("{3}").append("_error.txt");
            // Some bcp versions need an extra encryption argument, which defaults to -Yo and can
            // be overridden with bcp.skip.encrypt.param.
            if (NmsUtil.isEncryptMandatedBCPVersion()) {
                sb.append(endTag).append(System.getProperty("bcp.skip.encrypt.param", "-Yo"));
            }
        }
        
        return sb.toString();
    }

    /**
     * Start of a backup, run inside the product directory: BackupDB backupDir [ALL|CONFIG_DATA]
     * [archive password] [threads]. The archive is written to backupDir.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: BackupDB <backup directory> [ALL|CONFIG_DATA] [archive password] [threads]");
            System.exit(1);
        }
        Properties prop = new Properties();
        prop.put("backupDir", new File(args[0]).getAbsoluteFile());
        prop.setProperty("BACKUP_MODE", args.length > 1 ? args[1] : "ALL");
        if (args.length > 2 && !args[2].isEmpty()) {
            prop.setProperty("zipPassword", args[2]);
        }
        if (args.length > 3) {
            prop.put("threads", Integer.valueOf(args[3]));
        }
        BackupDB backup = new BackupDB();
        backup.doBackup(prop);
        if (!backup.getErrorMsg().isEmpty()) {
            System.out.println(backup.getErrorMsg());
            System.exit(1);
        }
        System.out.println(backup.getStatusMsg());
    }
}
