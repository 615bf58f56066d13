/*
 * Restores a database backup that has already been unpacked into a working directory. initialize
 * checks that the backup format suits the target server and picks a row parser.
 * readFileAndRestoreData then loads MetaTable first and creates the dynamic tables from it. It
 * clears a fixed set of default tables and hands the remaining table names, through shared queues,
 * to RestoreDataThread workers that run in a fixed pool. The workers load each table with bcp,
 * psql or per-row INSERT statements and use two latches to report completion or abort. main is the
 * command-line entry that unpacks the archive and runs the checks before the restore.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class RestoreDB extends AbstractRestoreDB {

	/**
	 * Row parser picked in initialize from the server type and backup format; it stays null until
	 * initialize returns true, and restoreUsingInsertQuery depends on it.
	 */
	private DBAdaptor adaptor = null;
	/**
	 * When true, recovery from unique or foreign key violations in restoreUsingPgSqlCommand
	 * applies to every table, not only to the archive tables listed in MetaTable.
	 */
	private boolean processAllTablesForViolation = false;
	private boolean isUpgrade = false;
	/**
	 * Stays -1 unless this is an upgrade onto POSTGRESQL. A value of -1 never equals the counter
	 * in the batch-list loop of RestoreDataThread, so that loop reads the whole list.
	 */
	private int filesCount = -1;

	/**
	 * Returns false, with errMsg set, when the backup format cannot be restored on this server.
	 * Otherwise it installs the adaptor and returns true. It must run before
	 * readFileAndRestoreData, which uses the adaptor and the system properties set here.
	 */
	boolean initialize(Properties prop) throws RestoreException {
		super.initialize(prop);
		String bkpFormat = prop.getProperty("BACKUP_FORMAT");
		// Published as a system property because restoreUsingInsertQuery reads BACKUP_FORMAT from
		// System rather than from the inputs.
		System.setProperty("BACKUP_FORMAT", bkpFormat);
		System.setProperty("DBSERVERNAME",prop.getProperty("DBSERVERNAME"));
		Object processAllFlag = prop.get("processAllTablesForViolation");
		if(processAllFlag != null) {
			this.processAllTablesForViolation =  (Boolean) processAllFlag;
		}
		// Boolean.getBoolean is true only when the isPPM system property equals "true" (case
		// ignored). The check further down treats any non-null isPPM value as an upgrade.
		isUpgrade = Boolean.getBoolean("isPPM");
		if (isUpgrade && "POSTGRESQL".equalsIgnoreCase(dbServerName)) {
			// FILES_COUNT must be present and numeric here, or parseInt throws
			// NumberFormatException out of initialize.
			this.filesCount = Integer.parseInt(prop.getProperty("FILES_COUNT"));
		}
		
		this.logger.log(Level.FINE, "BACKUP_FORMAT" + " : " + bkpFormat);
		this.logger.log(Level.FINE, "Backup taken in " + prop.getProperty("DBSERVERNAME"));

		// BCP backups can only be loaded into MSSQL, since the bcp tool and its file layout belong
		// to that server.
		if (bkpFormat.equals("BCP")) {
			if (!dbServerName.equals("MSSQL")) {
				this.logger.log(Level.INFO, errMsg =
						MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.restorenotpossible"), "MSSQL"));
				return false;
			}
			// During an upgrade the bcp executable check is skipped entirely.
			if ((System.getProperty("isPPM")) != null) {
				// The bcp check is skipped during a PPM upgrade.
			} else {
				// check the bcp exists
				boolean isBcpExists = backupDBUtil.checkBcpCmdExists(dbProps, backupDir);
				if (!isBcpExists) {
					this.logger.log(Level.INFO, errMsg = "\n***************************************************************************************************", dbServerName);
					this.logger.log(Level.INFO, errMsg =
							MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.bcpnotfound"), FileConstants.BCP_EXECUTABLE_FILENAME, new File(FileConstants.BIN_DIR)), dbServerName);
					this.logger.log(Level.INFO, errMsg = "***************************************************************************************************\n", dbServerName);
					return false;
				}
			}
		} else {
			// Native PostgreSQL output files need a POSTGRESQL target. Other non-BCP formats, such
			// as MSSQL_INSERT, pass through without a server check.
			if (bkpFormat.equals("PGSQLOUTFILE")
					|| bkpFormat.equals("PGSQLOUTFILE_CONFIG")) {
				if (!dbServerName.equals("POSTGRESQL")) {
					this.logger.log(Level.INFO,
							errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.restorenotpossible"),
									"POSTGRESQL"));
					return false;
				}
			}
		}

		// POSTGRESQL with PGSQLOUTFILE or PGSQLOUTFILE_CONFIG uses the tab-separated parser.
		// POSTGRESQL with any other format uses the pipe-separated parser. Every other server name
		// gets the MSSQL parser.
		this.adaptor = ((dbServerName.equals("POSTGRESQL"))
				? ((bkpFormat.equals("PGSQLOUTFILE") || bkpFormat.equals("PGSQLOUTFILE_CONFIG"))
						? new PgsqlToPgsqlAdapter()
						: new PgsqlDBAdaptor())
						: new MSSQLDBAdaptor());
		return true;
	}

	/**
	 * Builds one config worker, up to no_of_threads - 1 dynamic-table workers and an animation
	 * task, runs them all with invokeAll, and waits for each result. Any failure, including a
	 * worker's rethrown exception, becomes a RestoreException. Table names come from
	 * inputs.allTablesMap, whose "tablesList" set is changed in place.
	 */
	boolean readFileAndRestoreData(Properties inputs) throws RestoreException {
		ExecutorService executor = null;
		List<Future<Integer>> taskResults = null;
		try {
			this.logger.log(Level.INFO, statusMsg = "\nRestore DB started ....");

			Map<String, Set> allTablesMap = (Map<String, Set>) inputs.get("allTablesMap");
			Set<String> tablesList = (Set<String>) allTablesMap.get("tablesList");
			// On upgrade, the patch tables and any tables in the comma-separated
			// skip.restore.tables value are dropped from the caller's set. This happens before the
			// queues copy it, so these tables are never restored.
			if(isUpgrade) {
				tablesList.remove("InstalledPatchDetails");
				tablesList.remove("PPMAudit");

				String skipUpgradeRestoreTables = UpdateManager.getProductStat("skip.restore.tables");
				if (skipUpgradeRestoreTables != null && !skipUpgradeRestoreTables.isEmpty()) {
					String[] skipTableList = skipUpgradeRestoreTables.split(",");
					for (String tableName : skipTableList) {
						tablesList.remove(tableName);
					}
				}
			}
			Set<String> dynTables = (Set<String>) allTablesMap.get("dynTables");
			this.logger.log(Level.FINER, "tablesList : " + tablesList);
			this.logger.log(Level.FINER, "dynTables : " + dynTables);
			String bkpFormat = inputs.getProperty("BACKUP_FORMAT");
			File opmDir = new File(this.backupDir.getPath() + this.fs + "backup"
					+ this.fs + "opmanager");

			String bkpDir = opmDir.getAbsolutePath();
			// The pool is one larger than the restore thread count so the animation task gets its
			// own thread beside the no_of_threads restore workers.
			int noOfWorkers = no_of_threads + 1;

			executor = Executors.newFixedThreadPool(noOfWorkers);
			// terminateSignal starts at 1. A failing worker counts it down, and the other workers
			// stop polling once it reaches zero.
			final CountDownLatch terminateSignal = new CountDownLatch(1);
			// finishedSignal is counted down once per worker in its finally block. no_of_threads
			// equals the no_of_threads - 1 dynamic workers plus the one config worker.
			final CountDownLatch finishedSignal = new CountDownLatch(no_of_threads);
			RestoreDataThread restoreRunnable = null;
			AnimateThread animateThread = null;
			inputs.put("terminateSignal", terminateSignal);
			inputs.put("finishedSignal", finishedSignal);
			List list = new ArrayList();
			NetFlowUtil.coldStart = Boolean.TRUE;
			NetFlowUtil.setSystemVariableForDBType();
			// BCP workers get a null connection because they shell out to bcp. The command pattern
			// is shared through inputs so each worker formats it per table.
			if (bkpFormat.equals("BCP")) {
				inputs.setProperty("bkpDir", bkpDir);
				String cmd = getBcpCmd();
				inputs.setProperty("command", cmd);

				if (!isConfigAlone) {
					// MetaTable is loaded synchronously first, because
					// readMetaTableAndCreateDynamicTables reads its rows to create the dynamic
					// tables that the workers will then fill.
					new RestoreData().restoreUsingBcpCmd(cmd, "MetaTable", bkpDir);

					readMetaTableAndCreateDynamicTables();

					// MetaTable must leave tablesList before the config queue below copies the
					// set, or it would be loaded a second time.
					tablesList.remove("MetaTable");
				}

				// ArrayBlockingQueue rejects a capacity below 1, so the dynamic queue is only
				// built when there are dynamic tables. The queue is fair and pre-filled from the
				// set.
				if (!dynTables.isEmpty()) {
					ArrayBlockingQueue<String> dynQueue = new ArrayBlockingQueue(dynTables.size(), true, dynTables);
					// Runs no_of_threads - 1 times, so no_of_threads = 4 gives three workers that
					// share one dynamic queue.
					for (int i = 1; i <= no_of_threads - 1; i++) {
						restoreRunnable = new RestoreDataThread(inputs, true, dynQueue, null);
						list.add(restoreRunnable);
					}

				}

				// tablesList must not be empty here, since an empty set gives capacity 0 and the
				// constructor throws IllegalArgumentException.
				ArrayBlockingQueue<String> configQueue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
				restoreRunnable = new RestoreDataThread(inputs, false, configQueue, null);
				list.add(restoreRunnable);

				animateThread = new AnimateThread(tablesList.size() + dynTables.size(),
						terminateSignal, finishedSignal);
				list.add(animateThread);
			} else if (bkpFormat.equals("PGSQLOUTFILE")
					|| bkpFormat.equals("PGSQLOUTFILE_CONFIG")) {
				// The psql command line carries a $FileName placeholder that
				// restoreUsingPgSqlCommand replaces with each dump file path.
				inputs.setProperty("query", getPgSqlCommand());

				inputs.setProperty("bkpDir", bkpDir);
				// With filesCount left at -1 this stores "-1", which makes the batch-list loop
				// read until the end of the file.
				inputs.setProperty("FILES_COUNT", String.valueOf(this.filesCount));

				if (!isConfigAlone) {
					new RestoreData().restoreUsingPgSqlCommand(connection, "MetaTable", inputs.getProperty("query"),
							bkpDir + "/" + "MetaTable.bkp");

					readMetaTableAndCreateDynamicTables();

					tablesList.remove("MetaTable");
				}

				if (!dynTables.isEmpty()) {
					ArrayBlockingQueue<String> dynQueue = new ArrayBlockingQueue(dynTables.size(), true, dynTables);
					for (int i = 1; i <= no_of_threads - 1; i++) {
						restoreRunnable = new RestoreDataThread(inputs, true, dynQueue,
								BackupRestoreCommonUtil.getInstance().getConnection(this.dbProps));
						list.add(restoreRunnable);
					}

				}

				ArrayBlockingQueue<String> configQueue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
				restoreRunnable = new RestoreDataThread(inputs, true, configQueue,
						BackupRestoreCommonUtil.getInstance().getConnection(this.dbProps));
				list.add(restoreRunnable);

				animateThread = new AnimateThread(dynTables.size() + tablesList.size(), terminateSignal,
						finishedSignal);
				list.add(animateThread);
			} else if (bkpFormat.equals("MSSQL_INSERT")) {
				// A MessageFormat COPY pattern is stored as the query. Restoring this format in
				// the workers goes through restoreUsingInsertQuery.
				inputs.setProperty("query", getPgSqlCopyCommand());
				inputs.setProperty("bkpDir", bkpDir);

				if (!dynTables.isEmpty()) {
					ArrayBlockingQueue<String> dynQueue = new ArrayBlockingQueue(dynTables.size(), true, dynTables);
					for (int i = 1; i <= no_of_threads - 1; i++) {
						restoreRunnable = new RestoreDataThread(inputs, true, dynQueue,
								BackupRestoreCommonUtil.getInstance().getConnection(this.dbProps));
						list.add(restoreRunnable);
					}

				}

				ArrayBlockingQueue<String> configQueue = new ArrayBlockingQueue(tablesList.size(), true, tablesList);
				restoreRunnable = new RestoreDataThread(inputs, false, configQueue,
						BackupRestoreCommonUtil.getInstance().getConnection(this.dbProps));
				list.add(restoreRunnable);

				animateThread = new AnimateThread(tablesList.size() + dynTables.size(), terminateSignal,
						finishedSignal);
				list.add(animateThread);
			}

			String[] tableArr = { "SeqGenState", "SB_Applications", "TableDetails", "ColumnDetails", "AllowedValues",
					"ConstraintDefinition", "UniqueKeyDefinition", "PKDefinition", "FKDefinition",
					"FKColumnDefinition", "IndexDefinition", "Module", "ServerStatus" };

			// The default rows in these tables are emptied before any worker starts, so the tables
			// end up with only what the backup loads. A delete that fails, for example on a
			// missing table, is logged and skipped.
			deleteTablesEntry(tableArr);

			// invokeAll blocks until every task has finished, whether normally or by exception.
			taskResults = executor.invokeAll(list);
			// Future.get rethrows a worker's exception wrapped in ExecutionException, which the
			// catch below turns into a RestoreException.
			for (Future taskResult : taskResults) {
				taskResult.get();
			}

			// Outside upgrades, BCP and MSSQL_INSERT restores have the four listed tables emptied
			// after loading. Errors there are swallowed by deleteTableEntries.
			if ((!this.isUpgrade)
					&& ((bkpFormat.equals("MSSQL_INSERT"))
							|| (bkpFormat.equals("BCP")))) {
				List<String> upgradeTableList = new ArrayList<String>();
				upgradeTableList.add("BillMetaTable");
				upgradeTableList.add("Live_Report_Day");
				upgradeTableList.add("Live_Report_Month");
				upgradeTableList.add("Live_Report_Year_Tablet");
				deleteTableEntries(upgradeTableList, this.connection);
			}

		} catch (Exception ex) {
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.restorefailed"), ex);
		} finally {
			// By this point invokeAll has returned or was never reached, so shutdownNow only
			// releases the idle pool threads.
			if (executor != null && !executor.isShutdown()) {
				executor.shutdownNow();
			}
		}
		return true;
	}

	/**
	 * Runs "delete from" on each table with one shared Statement. A failed delete on one table
	 * does not stop the rest. Only a failure to create the Statement raises RestoreException.
	 */
	private void deleteTablesEntry(String[] tablesArr) throws RestoreException {
		Statement stmt = null;
		try {
			logger.log(Level.INFO, "\nDeleting default tables Entry.....");
			stmt = connection.createStatement();
			for (int i = 0; i < tablesArr.length; i++) {
				String tableName = tablesArr[i];
				String dropQuery = "delete from " + tableName;
				try {
					stmt.executeUpdate(dropQuery);
				} catch (SQLException e) {
					logger.log(Level.INFO, "problem in delete entry from table " + tableName + " : " + e.getMessage());
				}
			}
			logger.log(Level.INFO, "Successfully Deleted Default tables Entry.\n");
		} catch (Exception ex) {
			throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.droptablesfailed"), ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				this.logger.log(Level.FINE, "Exception while closing statment set.", ex);
			}
		}
	}

	/**
	 * Same emptying as deleteTablesEntry, but on the given connection and without ever throwing.
	 * Per-table errors go to the FINE log, and a failure to create the Statement is printed as a
	 * stack trace.
	 */
	private void deleteTableEntries(List<String> tablesList, Connection connection) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String tableName : tablesList) {
				try {
					statement.execute("DELETE FROM " + tableName);
					logger.log(Level.FINE,
							"RestoreDB.deleteTableEntries() - Deleted Entries from table ::: " + tableName);
				} catch (Exception ex) {
					logger.log(Level.FINE,
							"RestoreDB.deleteTableEntries() - Problem in deleting entries in table ::: " + tableName
									+ "  " + ex.getMessage());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Holds the per-table load routines shared by the synchronous MetaTable load and the worker
	 * subclass. It reads the outer dbProps, adaptor, backupDBUtil and isRestoreFailed.
	 */
	private class RestoreData {
		/**
		 * Runs psql on one dump file and treats a non-zero exit or "ERROR" in the output as a
		 * failure. When eligible, it retries once on a cleaned copy of the dump, and every error
		 * leaves as an Exception carrying the restoretablefailed message.
		 */
		void restoreUsingPgSqlCommand(Connection conn, String tableName, String cmd, String fileName) throws Exception {
			try {
				String[] cmdArr = cmd.split(" ");
				// The command is split on single spaces and its second-to-last token is replaced.
				// That token is $FileName in getPgSqlCommand, so no part of that command may
				// contain a space.
				cmdArr[(cmdArr.length - 2)] = fileName;
				String password = dbProps.getProperty("password");
				Map<String, String> envVars = null;
				if ((password != null) && (!password.isEmpty())) {
					// The password reaches psql through the PGPASSWORD environment variable. When
					// the password is empty, envVars stays null.
					envVars = Collections.singletonMap("PGPASSWORD", password);
				}

				Properties prop = backupDBUtil.executeCommand(cmdArr, envVars);
				int exitCode = (Integer) prop.get("exitCode");
				String cmdOutput = prop.getProperty("output");

				if ((exitCode != 0) || (cmdOutput.contains("ERROR"))) {
					Set<String> dynamicTables = new HashSet<String>();
					BackupDBUtil.getInstance().getDynamicTablesFromMetaTableNew(conn, dynamicTables);
					// Recovery is attempted only for unique or foreign key violations, and only
					// when all tables are enabled or the lower-cased table name is one that
					// getArchiveTables derives from MetaTable.
					if ((processAllTablesForViolation || getArchiveTables(conn).contains(tableName.toLowerCase()))
							&& (cmdOutput.contains("violates unique constraint") || cmdOutput.contains("violates foreign key constraint"))) {
						logger.log(Level.INFO, MessageFormat.format("\nBulk insert failed for table {0}. Reason - {1}.\nTrying to eliminate violated entries.", tableName, cmdOutput));

						long start = System.currentTimeMillis();
						String processedFile = PgSQLDumpIssueProcessor.getInstance().removeViolations(conn, fileName);

						logger.log(Level.INFO, "\nProcessing dump file for table: " + tableName + ",completed in "
								+ (System.currentTimeMillis() - start) + " milliseconds.");

						start = System.currentTimeMillis();
						// A null result means the dump could not be cleaned, and the original
						// output is reported as the failure.
						if (processedFile == null) {
							logger.log(Level.INFO,
									String.format("\nThe table '%s', is not a archive table.", tableName));
							throw new Exception(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.restoretablefailed"), tableName, cmdOutput));
						}
						// The cleaned file goes through this same method again, so a second
						// violation there can trigger another cleaning pass.
						restoreUsingPgSqlCommand(conn, tableName, cmd, processedFile);
						long end = System.currentTimeMillis();
						logger.log(Level.INFO,
								"\nRestored processed backup for table: " + tableName
										+ ", in " + (end - start) + " milliseconds.");
					} else {
						throw new Exception(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.restoretablefailed"), tableName, cmdOutput));
					}
				}
			} catch (Exception ex) {
				// Every failure, including the inner one just thrown, is re-wrapped here, so the
				// message can nest the format twice.
				throw new Exception(MessageFormat.format(NmsUtil.GetString("dbmaintanence.restore.restoretablefailed"),
						tableName, ex.getMessage()));
			}
		}

		/**
		 * Derives, in lower case, the dynamic table names recorded in MetaTable. For example,
		 * archive "a1" with lookup "ifhourly" yields "ifhourlyrate_a1" and "ifhourlysum_a1".
		 * Archive "a1" with lookup "ifraw" yields "ifraw_a1". Archive "x_a1" with lookup "x_"
		 * yields "x_a1", and any other lookup is prefixed directly.
		 */
		private Set<String> getArchiveTables(Connection conn) throws SQLException {
			Set<String> dynamicTablesList = new HashSet<String>();
			try (Statement atStmt = conn.createStatement(); ResultSet atrs = atStmt.executeQuery("SELECT archivetablename, lookuptablename FROM MetaTable");) {
				while (atrs.next()) {
					String archiveTableName = atrs.getString("archivetablename").toLowerCase();
					String lookupTable = atrs.getString("lookuptablename").toLowerCase();
					String dynamicTableName = null;
					// lookupTable is already lower-cased, so the prefix is compared in lower case
					if (lookupTable.startsWith("statsdata_hourly")) {
						dynamicTableName = archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
					} else if (lookupTable.matches("(?i)IfRaw|IfHCRaw")) {
						lookupTable = lookupTable.toUpperCase();
						dynamicTableName = lookupTable + "_" + archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
					} else if (lookupTable.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")) {
						lookupTable = lookupTable.toUpperCase();
						dynamicTableName = lookupTable + "RATE_" + archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
						dynamicTableName = lookupTable + "SUM_" + archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
					} else if (archiveTableName.startsWith(lookupTable)) {
						dynamicTableName = archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
					} else {
						dynamicTableName = lookupTable + archiveTableName;
						dynamicTablesList.add(dynamicTableName.toLowerCase());
					}
				}
			}
			return dynamicTablesList;
		}

		/**
		 * Loads one table with bcp and sorts the tool's output into three cases. Truncation marks
		 * the restore as partial and failed. A cast error or duplicate key falls back to per-row
		 * INSERTs. Any other error marks failure unless bcp's empty-string warning is present.
		 */
		void restoreUsingBcpCmd(String command, String tableName, String bkpDir) throws Exception {
			String fileName = bkpDir + fs + tableName + ".bkp";
			// File.length returns 0 for an empty file and also for a missing one, so in both cases
			// the table is skipped without running bcp.
			if (new File(fileName).length() == 0L) {
				return;
			}

			// Fills {0} with the table, {1} with the data file and {2} with the thread name, so
			// each worker writes its own bcp error file.
			String bcpCmd = MessageFormat.format(command, tableName, fileName,
					Thread.currentThread().getName());
			Properties prop = backupDBUtil.executeCommand(bcpCmd);

			int exitCode = Integer.parseInt(prop.get("exitCode").toString());
			String cmdOutput = prop.getProperty("output");

			if (cmdOutput.contains("truncation")) {
				logger.log(Level.INFO, "\nPartially restored for the table "
								+ tableName + " : " + cmdOutput);
				isRestoreFailed = true;
			} else if ((cmdOutput.contains("Invalid character value for cast specification"))
					|| (cmdOutput.contains("Cannot insert duplicate key in object"))
					|| (cmdOutput.contains("Cannot insert duplicate key row in object"))) {
				logger.log(Level.INFO,
						MessageFormat.format(
								"\nBulk insert failed for table {0}. Reason - {1}.\nTrying to restore using insert query.",
								tableName, cmdOutput));

				// The fallback opens its own connection, closed by try-with-resources, because BCP
				// workers hold none.
				try (Connection fallbackConn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps)) {
					restoreUsingInsertQuery(fallbackConn, fileName, tableName);
				}
			} else if ((!cmdOutput.contains(
					"Warning: BCP import with a format file will convert empty strings in delimited columns to NULL"))
					&& ((cmdOutput.contains("Error = ")) || (exitCode != 0))) {
				logger.log(Level.INFO,
						MessageFormat.format(
								"\nBulk insert failed for table {0}. Reason - {1}.\nTrying to restore using insert query.",
								tableName, cmdOutput));

				isRestoreFailed = true;
			}
		}

		/**
		 * Reloads one table row by row. An MSSQL_INSERT backup holds ready SQL statements. Any
		 * other format holds delimited rows that the adaptor turns into INSERTs. Failed rows set
		 * isRestoreFailed and the loop continues with the next row.
		 */
		protected void restoreUsingInsertQuery(Connection conn, String fileName, String tableName) throws Exception {
			Statement stmt = null;
			Statement stmt1 = null;
			String row;
			if ((System.getProperty("BACKUP_FORMAT") != null)
					&& (System.getProperty("BACKUP_FORMAT")
							.equalsIgnoreCase("MSSQL_INSERT"))) {
				BufferedReader bufferedReader = null;
				try {
					bufferedReader = new BufferedReader(new FileReader(fileName));

					stmt1 = conn.createStatement();
					// The table is emptied before its statements run, so re-running a restore does
					// not duplicate rows.
					stmt1.execute("DELETE FROM " + tableName);
					while ((row = bufferedReader.readLine()) != null) {
						// join continuation lines, split at line breaks in text values, until the end-of-record marker
						while ((!row.endsWith("<EOR>")) && (!row.equals(" "))) {
							String rowbuf = bufferedReader.readLine();
							// Reading stops at end of file, or on a line that is only the
							// end-of-record marker, and that line is not appended.
							if ((rowbuf == null) || (rowbuf.equalsIgnoreCase("<EOR>")))
								break;
							row = row + "\n" + rowbuf;
						}

						// Each statement runs on a fresh Statement, so one failing row does not
						// stop the rows after it.
						try {
							stmt = conn.createStatement();
							stmt.execute(row);
						} catch (Exception ex) {
							logger.log(Level.INFO,
									"Exception while restoring table " + tableName + "\n Query ::: " + row);
							ex.printStackTrace();
							isRestoreFailed = true;
						} finally {
							if (stmt != null) {
								stmt.close();
							}
							if (stmt1 != null) {
								stmt1.close();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE,
							"Exception while trying to restore table {0} in MSSQL_INSERT.",
							new Object[] { tableName });
					isRestoreFailed = true;
				} finally {
					try {
						if (bufferedReader != null) {
							bufferedReader.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				Scanner s = null;
				ResultSet rs = null;
				try {
					s = new Scanner(new File(fileName), "UTF-8");
					// Scanner takes the row separator as a regular expression. The adaptors'
					// separators contain no special characters, so they match literally.
					s.useDelimiter(adaptor.getRowSep());
					// An empty file leaves the table untouched, and its existing rows are not
					// deleted.
					if (s.hasNext()) {
						stmt = conn.createStatement();
						// Only MSSQL targets are emptied first in this path.
						if (dbServerName.equals("MSSQL")) {
							stmt.execute("DELETE FROM " + tableName);
							stmt.close();
						}
						stmt = conn.createStatement();
						// A one-row SELECT supplies the column count and types that the adaptor
						// needs to split and quote each row.
						rs = stmt.executeQuery(adaptor.getSelQuery(tableName));
						ResultSetMetaData rsmd = rs.getMetaData();
						stmt1 = conn.createStatement();
						while (s.hasNext()) {
							String qry = adaptor.getInsertQuery(tableName, s.next(), rsmd);
							// An empty query means the row's field count did not match the table,
							// so that row is skipped without marking failure.
							if (qry.length() > 0) {
								try {
									stmt1.execute(qry);
								} catch (Exception ex) {
									logger.log(Level.FINE,
											"Exception while executing query : " + qry, ex);
									isRestoreFailed = true;
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE,
							"Exception while trying to restore table {0} in fallback of BCP.",
							new Object[] { tableName });
					isRestoreFailed = true;
				} finally {
					try {
						if (s != null) {
							s.close();
						}
						if (rs != null) {
							rs.close();
						}
						if (stmt != null) {
							stmt.close();
						}
						if (stmt1 != null) {
							stmt1.close();
						}
					} catch (Exception ex) {
						logger.log(Level.FINE, "Exception while closing statement.", ex);
					}
				}
			}
		}
	}

	/**
	 * A pool task that drains a shared queue of table names and restores each one in the way the
	 * backup format requires. It closes its own connection when done, and it always counts down
	 * finishedSignal.
	 */
	private class RestoreDataThread extends RestoreData implements Callable<Integer> {
		BlockingQueue<String> queue;
		CountDownLatch terminateSignal;
		CountDownLatch finishedSignal;
		Properties inputs;
		boolean isDynamicTables;
		Connection conn;
		/**
		 * Queue size captured at construction, before any worker polls, and used as the
		 * denominator for progress.
		 */
		int queueSize;

		RestoreDataThread(Properties inputs, boolean isDynamicTables, BlockingQueue<String> queue, Connection conn) {
			this.inputs = inputs;
			this.queue = queue;
			this.conn = conn;
			this.terminateSignal = ((CountDownLatch) inputs.get("terminateSignal"));
			this.finishedSignal = ((CountDownLatch) inputs.get("finishedSignal"));
			this.isDynamicTables = isDynamicTables;
			if (this.queue != null) {
				this.queueSize = this.queue.size();
			}
		}

		/**
		 * Returns 0 when it stops. It stops when the queue is empty, when another worker has
		 * counted down terminateSignal, or after its one config batch. It rethrows the first
		 * failure unless ignoreErrors is set.
		 */
		public Integer call() throws Exception {
			String tableName = null;
			try {
				String bkpDir = inputs.getProperty("bkpDir");
				String bkpFormat = this.inputs.getProperty("BACKUP_FORMAT");
				String command = this.inputs.getProperty("command");
				String qry = this.inputs.getProperty("query");
				int processedCount = 0;
				int currentPercentage ;
				
				// poll runs before the latch check, so a name taken just as termination is
				// signalled is dropped without being restored.
				while (((tableName = this.queue.poll()) != null)
						&& (this.terminateSignal.getCount() != 0L)) {
					try {
						String message = "Restoring table " + tableName;
						try {
							processedCount++;
							// Progress covers the 50 to 100 range. With queueSize 20, the fifth
							// table gives 50 + 250 / 20 = 62 under integer division.
							currentPercentage = 50 + (processedCount * 50) / this.queueSize;
							backupDBUtil.checkAndUpdateProgress(message, currentPercentage);
				        } catch (Exception e){
							logger.log(Level.SEVERE,"Exception occurred while calculating the percentage ",e);
				        }
						logger.log(Level.FINE, message);

						if (bkpFormat.equals("BCP")) {
							restoreUsingBcpCmd(command, tableName, bkpDir);

							finishedCount.incrementAndGet();
						} else if (bkpFormat.equals("PGSQLOUTFILE_CONFIG")) {
							Map<String, Set> allTablesMap = (Map) inputs.get("allTablesMap");
							Set<String> dynTables = (Set<String>) allTablesMap.get("dynTables");
							if (dynTables.contains(tableName)) {
								restoreUsingPgSqlCommand(this.conn, tableName, qry, bkpDir + "/" + tableName + ".bkp");
								finishedCount.incrementAndGet();
							} else {
								BufferedReader bufferedReader = new BufferedReader(new FileReader(bkpDir + File.separator + "configBatchFileList.txt"));
								String line = null;
								int fileCount = 0;
								int finishedCountInteger = 0;
								int totalFiles = Integer.parseInt(this.inputs.getProperty("FILES_COUNT"));
								// Each line reads "file=rowCount". At most FILES_COUNT files are
								// loaded, and with -1 the whole list is read.
								while (((line = bufferedReader.readLine()) != null)
									&& (fileCount != totalFiles)) {
									String[] fileDetails = line.split("=");
									restoreUsingPgSqlCommand(conn, tableName, qry, bkpDir + File.separator + fileDetails[0]);
									// finishedCount advances by the row count given in the line
									// rather than by 1.
									finishedCountInteger = finishedCount.addAndGet(Integer.parseInt(fileDetails[1]));
									finishedCount.set(finishedCountInteger);
									fileCount++;
								}

								try {
									if (bufferedReader != null) {
										bufferedReader.close();
									}
								} catch (Exception ex) {
									ex.printStackTrace();	
								}
								return 0;
							}
						} else if (bkpFormat.equals("PGSQLOUTFILE")) {
							if (this.isDynamicTables) {
								restoreUsingPgSqlCommand(this.conn, tableName, qry, bkpDir + "/" + tableName + ".bkp");
								finishedCount.incrementAndGet();
							} else {
								restoreUsingPgSqlCommand(this.conn, tableName, qry, bkpDir + "/Backup_Config_Tables.bkp");
								finishedCount.incrementAndGet();
								return 0;
							}
						} else if (bkpFormat.equals("MSSQL_INSERT")) {
							String fileName = bkpDir + File.separator + tableName + ".bkp";
							restoreUsingInsertQuery(this.conn, fileName, tableName);
							finishedCount.incrementAndGet();
						}
					} catch (Exception ex) {
						// With ignoreErrors, the table is logged and the loop moves to the next
						// one. Otherwise terminateSignal stops the other workers and the exception
						// reaches Future.get.
						if (ignoreErrors) {
							logger.log(Level.SEVERE,
									MessageFormat.format("Problem while restoring table {0} :",
											tableName), ex);
						} else {
							this.terminateSignal.countDown();
							throw ex;
						}
					}
				}
			} finally {
				// Runs on every exit path, so the latch count still drops when a worker fails or
				// returns early.
				this.finishedSignal.countDown();
				if (this.conn != null) {
					this.conn.close();
				}
			}
			return 0;
		}
	}

	/**
	 * Parses bcp character-mode rows whose fields are separated by two NULs, a tab and two NULs.
	 * This matches the -t value given in getBcpCmd.
	 */
	private class MSSQLDBAdaptor implements DBAdaptor {
		private String fieldSep = "\000\000\t\000\000";

		/**
		 * Builds one INSERT from a row. For columns (INT, VARCHAR), the row 5, separator, O'Neil
		 * gives INSERT INTO t VALUES(5,'O''Neil');. It returns "" when the number of fields
		 * differs from the column count.
		 */
		public String getInsertQuery(String tableName, String row, ResultSetMetaData rsmd) throws Exception {
			int size = rsmd.getColumnCount();
			row = row.replace("'", "''");
			// A limit of -1 keeps trailing empty fields, so a row ending in empty values still has
			// the full field count.
			String[] values = row.split(this.fieldSep, -1);
			if (size != values.length) {
				logger.log(Level.FINE, "Row columns not matched : " + row);
				return "";
			}

			StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
			for (int i = 1; i <= size; i++) {
				int colType = rsmd.getColumnType(i);
				String val = values[(i - 1)];

				if (val.equals("")) {
					// Appending a null String writes the text "null", which SQL reads as NULL, so
					// an empty field becomes NULL.
					sb.append((String) null);
				} else {
					// Text and timestamp types are quoted. Every other type is inserted bare, so
					// numeric fields must already be valid literals.
					if ((colType == Types.CHAR) || (colType == Types.VARCHAR) || (colType == Types.NVARCHAR)
							|| (colType == Types.LONGVARCHAR)
							|| (colType == Types.CLOB)
							|| (colType == Types.TIMESTAMP) || (colType == Types.NCHAR) || (colType == Types.LONGNVARCHAR)) {
						sb.append("'").append(val).append("'");
					} else {
						sb.append(val);
					}
				}

				if (i != size) {
					sb.append(",");
				}
			}
			return sb.append(");").toString();
		}

		/**
		 * Fetches at most one row, because only the result metadata is used.
		 */
		public String getSelQuery(String tableName) {
			return "SELECT TOP 1 * FROM " + tableName;
		}

		public String getRowSep() {
			return "\r\n</EOR>\r\n";
		}
	}

	/**
	 * Parses pipe-separated text rows with backslash escapes. \N marks NULL, values longer than
	 * the column's display size are cut down, and text-like, bit, binary and citext columns are
	 * quoted.
	 */
	private class PgsqlDBAdaptor implements DBAdaptor {
		public String getInsertQuery(String tableName, String row, ResultSetMetaData rsmd) throws Exception {
			int size = rsmd.getColumnCount();

			String[] values = getColumnValues(row);

			if (size != values.length) {
				logger.log(Level.FINE,
						"Row columns not matched expected: " + size
								+ " columns, actual record : " + values.length + " columns. Record: "
								+ row);
				return "";
			}

			StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
			for (int i = 1; i <= size; i++) {
				int colType = rsmd.getColumnType(i);
				int colSize = rsmd.getColumnDisplaySize(i);

				String val = values[(i - 1)];

				// Truncation runs after quote doubling. With display size 3, "abcdef" becomes
				// "abc".
				if ((!val.equals("\\N"))
						&& (val.length() > colSize)) {
					val = val.substring(0, colSize);
				}

				if (val.equals("\\N")) {
					sb.append((String) null);
				} else {
					String colTypeName = rsmd.getColumnTypeName(i);
					if ((colType == Types.CHAR) || (colType == Types.VARCHAR) || (colType == Types.LONGVARCHAR) || (colType == Types.CLOB) || (colType == Types.TIMESTAMP)
							|| (colType == Types.BIT) || (colType == Types.BINARY) || ("citext".equalsIgnoreCase(colTypeName))) {
						// A doubled backslash, kept by getColumnValues, is reduced to one before
						// quoting.
						val = val.replace("\\\\", "\\");
						sb.append("'").append(val).append("'");
					} else {
						sb.append(val);
					}
				}

				if (i != size) {
					sb.append(",");
				}
			}

			return sb.append(");").toString();
		}

		/**
		 * Splits at unescaped pipes and doubles single quotes. For example, 1|a\|b|\N gives ["1",
		 * "a|b", "\N"]. \n and \r become real line breaks, while \N and \\ are kept as two
		 * characters for getInsertQuery. A trailing lone backslash makes charAt throw.
		 */
		protected String[] getColumnValues(String row) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < row.length(); i++) {
				char c = row.charAt(i);

				if (c == '\\') {
					i++;
					char t = row.charAt(i);

					if (t == 'n') {
						sb.append("\n");
					} else if (t == 'r') {
						sb.append("\r");
					} else if ((t == 'N') || (t == '\\')) {
						sb.append(c).append(t);
					} else if (t == '|') {
						sb.append(t);
					} else {
						// For any other escaped character, i steps back so the next pass reads
						// that character normally and the backslash is dropped.
						i--;
					}
				} else if (c == '|') {
					list.add(sb.toString());
					sb.setLength(0);
				} else if (c == '\'') {
					sb.append("''");
				} else {
					sb.append(c);
				}
			}
			list.add(sb.toString());
			String[] columns = new String[list.size()];
			return list.toArray(columns);
		}

		public String getSelQuery(String tableName) {
			return "SELECT * from " + tableName + " limit 1";
		}

		public String getRowSep() {
			return "\r\n";
		}
	}

	/**
	 * Reads tab-separated rows ending in a newline. \N handling, truncation and quoting come from
	 * PgsqlDBAdaptor.getInsertQuery.
	 */
	private class PgsqlToPgsqlAdapter extends PgsqlDBAdaptor {
		private String fieldSep = "\t";

		protected String[] getColumnValues(String row) {
			String[] values = row.split(this.fieldSep, -1);
			for (int i = 0; i < values.length; i++) {
				// Quotes are doubled for SQL, and an escaped \t inside a value becomes a real tab.
				// The split on real tabs has already happened, so the value is not cut there.
				values[i] = values[i].replace("'", "''").replace("\\t", "\t");
			}
			return values;
		}

		public String getRowSep() {
			return "\n";
		}
	}

	/**
	 * Lets restoreUsingInsertQuery stay independent of the server: the row separator splits the
	 * file, the one-row select gives metadata, and the insert builder turns each row into SQL or
	 * "".
	 */
	private interface DBAdaptor {
		String getInsertQuery(String tableName, String row, ResultSetMetaData rsmd) throws Exception;

		String getSelQuery(String tableName);

		String getRowSep();
	}

	/**
	 * Builds the psql command line from db.home (default "pgsql"), adding .exe on Windows. The
	 * password is left out because restoreUsingPgSqlCommand supplies it through PGPASSWORD.
	 */
	private String getPgSqlCommand() {
		String dbHome = System.getProperty("db.home", "pgsql");
		String dumpCmd = dbHome + "/bin/psql";
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("window") != -1) {
			dumpCmd = dumpCmd + ".exe";
		}
		String userName = this.dbProps.getProperty("userName");
		String port = this.dbProps.getProperty("port");
		String dbName = this.dbProps.getProperty("dbName");
		String hostName = this.dbProps.getProperty("hostName");
		hostName = OpManagerDBUtil.getHostName(hostName);
		String cmd = dumpCmd + " -h " + hostName + " -p " + port + " -U " + userName + " -f $FileName " + dbName;
		return cmd;
	}

	/**
	 * As a MessageFormat pattern, the doubled quotes yield literal quotes. With "t" and "/d/t.bkp"
	 * it gives COPY t FROM '/d/t.bkp' DELIMITER '|';.
	 */
	private String getPgSqlCopyCommand() {
		return "COPY {0} FROM ''{1}'' DELIMITER ''|'';";
	}

	/**
	 * Returns a MessageFormat pattern for bcp "in", with {0} as the table, {1} as the data file
	 * and {2} as the error-file prefix. On Windows it is one quoted command line. Elsewhere the
	 * tokens are joined by an </EOP> marker instead of spaces, so values may contain spaces.
	 */
	private String getBcpCmd() {
		StringBuilder sb = new StringBuilder();
		boolean isGMSAAuthType = (this.dbProps.getProperty("isGMSAAuthType") != null) && (this.dbProps.getProperty("isGMSAAuthType").equalsIgnoreCase("true"));
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			// SQL login with -U and -P is used only when there is no domain and the gMSA flag is
			// not "true". Otherwise -T asks for a trusted connection.
			if ((domainName.equals("")) && !isGMSAAuthType) {
				sb.append(FileConstants.BCP_EXECUTABLE + " ")
						.append("\"")
						.append(this.dbProps.getProperty("dbName"))
						.append(".dbo.{0}\" in \"{1}\" -S ")
						.append(this.dbProps.getProperty("hostName"))
						.append(",")
						.append(this.dbProps.getProperty("port"))
						.append(" -U ")
						.append(this.dbProps.getProperty("userName"))
						.append(" -P ")
						.append(this.dbProps.getProperty("password"))
						.append(" -q -b 10000 -m 10000 -h \"TABLOCK\" -a 65535 -t \"\\0\\0\\t\\0\\0\" -r \"\\n</EOR>\\n\" -c -E")
						.append(" -e \"")
						.append(this.backupDir.getPath())
						.append(this.fs)
						.append("{2}")
						.append("_error.txt\"");
			} else {
				sb.append(FileConstants.BCP_EXECUTABLE + " ")
						.append("\"")
						.append(this.dbProps.getProperty("dbName"))
						.append(".dbo.{0}\" in \"{1}\" -S ")
						.append(this.dbProps.getProperty("hostName"))
						.append(",")
						.append(this.dbProps.getProperty("port"))
						.append(" -T")
						.append(" -q -b 10000 -m 10000 -h \"TABLOCK\" -a 65535 -t \"\\0\\0\\t\\0\\0\" -r \"\\n</EOR>\\n\" -c -E")
						.append(" -e \"")
						.append(this.backupDir.getPath())
						.append(this.fs)
						.append("{2}")
						.append("_error.txt\"");
			}
		} else {
			// Outside Windows only domainName decides between a login and -T, and the gMSA flag is
			// not checked. The row terminator here is \r\n</EOR>\r\n rather than \n</EOR>\n.
			String endTag = "</EOP>";
			sb.append(FileConstants.BCP_EXECUTABLE)
					.append(endTag)
					.append(this.dbProps.getProperty("dbName"))
					.append(".dbo.{0}")
					.append(endTag)
					.append("in")
					.append(endTag)
					.append("{1}")
					.append(endTag)
					.append("-S")
					.append(endTag)
					.append(this.dbProps.getProperty("hostName"))
					.append(",")
					.append(this.dbProps.getProperty("port"))
					.append(endTag);
			if (domainName.equals("")) {
				sb.append("-U")
						.append(endTag)
						.append(this.dbProps.getProperty("userName"))
						.append(endTag)
						.append("-P")
						.append(endTag)
						.append(this.dbProps.getProperty("password"))
						.append(endTag);
			} else {
				sb.append("-T")
						.append(endTag);
			}
			sb.append("-q")
					.append(endTag)
					.append("-b")
					.append(endTag)
					.append("10000")
					.append(endTag)
					.append("-m")
					.append(endTag)
					.append("10000")
					.append(endTag)
					.append("-h")
					.append(endTag)
					.append("TABLOCK")
					.append(endTag)
					.append("-a")
					.append(endTag)
					.append("65535")
					.append(endTag)
					.append("-t")
					.append(endTag)
					.append("\\0\\0\\t\\0\\0")
					.append(endTag)
					.append("-r")
					.append(endTag)
					.append("\\r\\n</EOR>\\r\\n")
					.append(endTag)
					.append("-c")
					.append(endTag)
					.append("-E")
					.append(endTag)
					.append("-e")
					.append(endTag)
					.append(this.backupDir.getPath())
					.append(this.fs)
					.append("{2}")
					.append("_error.txt");
			// For bcp versions that require encryption, an extra argument is appended, taken from
			// bcp.skip.encrypt.param with -Yo as the default.
			if (NmsUtil.isEncryptMandatedBCPVersion()) {
				sb.append(endTag)
						.append(System.getProperty("bcp.skip.encrypt.param", "-Yo"));
			}
		}
		return sb.toString();
	}

	/**
	 * Start of a restore, run inside the product directory: RestoreDB backupArchive [password].
	 * The outer archive is extracted into a working directory, its backup properties are checked
	 * against this installation, and then the database is restored from it.
	 */
	public static void main(String[] args) {
		// Expects the archive path and an optional password. An empty password argument counts as
		// none.
		if (args.length < 1) {
			System.out.println("Usage: RestoreDB <backup archive> [archive password]");
			System.exit(1);
		}
		System.setProperty("webnms.rootdir", com.adventnet.nms.util.PureUtils.rootDir);
		BackupRestoreCommonUtil commonUtil = BackupRestoreCommonUtil.getInstance();
		String zipFileName = new File(args[0]).getAbsolutePath();
		String password = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
		String errMsg = "";
		File backupDir = null;
		try {
			Properties archive = new Properties();
			archive.setProperty("zipFileName", zipFileName);
			// A protected archive given without a password stops here with an error, before
			// anything is extracted.
			if (commonUtil.checkPasswordProtected(archive) && password == null) {
				errMsg = NmsUtil.GetString("dbmaintanence.restore.passwordrequired");
			} else {
				// The archive is unpacked into a fresh temporary directory, which the finally
				// block always deletes.
				backupDir = java.nio.file.Files.createTempDirectory("restore").toFile();
				commonUtil.unZipFile(new File(zipFileName), backupDir, new ArrayList<String>(), password);
				Properties prop = commonUtil.loadPropertyFile(backupDir.getPath() + File.separator + "backup.properties");
				prop.put("backupDir", backupDir);
				prop.setProperty("zipFileName", zipFileName);
				System.setProperty("server.conf", FileConstants.CONF_DIR);
				// A version mismatch is reported on its own. The edition, web server, old-backup
				// confirmation and existing-database checks all share the generic restore-failed
				// message.
				if (!commonUtil.checkVersion(backupDir.getPath())) {
					errMsg = NmsUtil.GetString("dbmaintanence.restore.versionmismatch");
				} else if (!commonUtil.checkEditionCompatibility(prop) || !commonUtil.checkWebServerCompatibility(prop)
						|| !commonUtil.getOldBackUpConfirmation(Long.parseLong(prop.getProperty("BACKUP_DATE", "-1")), prop.getProperty("ProductEdition"))
						|| !commonUtil.preCheckWithDBdata(BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF))) {
					errMsg = NmsUtil.GetString("dbmaintanence.restore.restorefailed");
				} else {
					RestoreDB restore = new RestoreDB();
					restore.doRestore(prop);
					errMsg = restore.getErrorMsg();
				}
			}
		} catch (com.adventnet.db.adapter.BackupRestoreException ex) {
			// The exception's message is used as a resource key for the text shown to the user.
			errMsg = NmsUtil.GetString(ex.getMessage());
		} catch (Exception ex) {
			errMsg = ex.getMessage();
		} finally {
			if (backupDir != null) {
				BackupDBUtil.getInstance().deleteDirectory(backupDir);
			}
		}
		// Any non-empty message is printed and the program exits with status 1. Success prints the
		// completion text and exits with status 0.
		if (!errMsg.isEmpty()) {
			System.out.println(errMsg);
			System.exit(1);
		}
		System.out.println(NmsUtil.GetString("dbmaintanence.restore.completed"));
		System.exit(0);
	}
}
