/*
 * Provides the restore-side helpers for a database backup: collecting the table names to clear,
 * dropping those tables, recreating dynamic and custom tables, and cloning table metadata under a
 * new name. Table names come from three sources: "drop table" lines of a schema conf file, pattern
 * matches against the live table list, and rows of MetaTable. Each of these adds into a
 * caller-supplied Set, which checkTablesinDB can prune to names that really exist before
 * dropTables drops them from last to first. Dynamic tables are read from a backup XML into "create
 * table" statements by readDynamicTables and then run by createDyanamicTables. The only instance
 * state is the logger and the path separator; no method keeps data between calls.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Each instance holds only a logger and a separator character, and its methods are
 * package-private, so it is driven by other classes in the jdbc package.
 */
public class RestoreDBUtil
{
    /**
     * Obtained from BackupDBUtil under the name "BACKUPDB", so restore messages go to the same
     * logger as backup.
     */
    private Logger logger = null;
    /**
     * Used only to build the conf paths in createOpUtilsCustomFieldTable.
     */
    private char fs = File.separatorChar;

    RestoreDBUtil()
    {
        logger = BackupDBUtil.getInstance().getLogger("BACKUPDB");
    }

    /**
     * Scans the file for trimmed lines that start with "drop table" in any case and takes the
     * third space-separated token as the table name, so "DROP TABLE Alerts cascade" yields
     * "Alerts". Names are added to the caller's set, where duplicates collapse. Any read failure,
     * including a missing file, is rethrown as a RestoreException with the localized schema-read
     * message.
     */
    void getTablesFromDataBaseSchema(String fileName, Set allTablesList) throws RestoreException
    {
        BufferedReader br = null;

        try
        {
            ArrayList list = new ArrayList();
            br = new BufferedReader(new FileReader(new File(fileName)));

            String line = null;
            while ( (line = br.readLine()) != null)
            {
                line = line.trim();
                if (line.toLowerCase().startsWith("drop table"))
                    list.add(line.split(" ")[2]);
            }

            // Names are added in reverse file order: file order A, B, C gives C, B, A. If the set
            // keeps insertion order, dropTables, which walks its array from the end, then drops A,
            // B, C in the order the file lists them.
            for (int i = list.size() - 1; i >= 0; i--)
                allTablesList.add(list.get(i));

            logger.log(Level.FINER, "Tables list after read from DatabaseSchema.conf file :" + allTablesList);
        }
        catch (Exception ex)
        {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.schemareadfailed"), ex);
        }
        finally
        {
            try
            {
                // Closing is best-effort: a close failure is only logged at FINE, so it cannot
                // hide the result or an exception from the try block.
                if (br != null)
                    br.close();
            }
            catch (Exception ex)
            {
                logger.log(Level.FINE, "Exception while closing file reader.",ex);
            }
        }


    }

    /**
     * Adds every name from the live table list that matches the pattern, without checking for
     * existing entries; the set itself removes duplicates. A runtime failure is wrapped in a
     * RestoreException with the localized dynamic-tables message.
     */
    void getDynamicTablesFromDB(List<String> allTablesFromDB, Set tablesList) throws RestoreException
    {
        try
        {
            // The name must begin with STATSDATA or STRINGDATA, in any case, followed directly by
            // a digit. "statsdata12" therefore matches, but "STATSDATA_HOURLY" does not, because
            // an underscore follows the prefix. Anything may follow the digit.
            Pattern p = Pattern.compile("^(?:(STATSDATA|STRINGDATA)\\d.*).*$", Pattern.CASE_INSENSITIVE);
            for(String tableName : allTablesFromDB)
            {
                if (p.matcher(tableName).matches())
                {
                    tablesList.add(tableName);
                }
            }
            logger.log(Level.FINER, "Tables from DB : "+allTablesFromDB);
            logger.log(Level.FINER, "Tables list after dynamic tables are read from DB : " + tablesList);
        }
        catch (Exception ex)
        {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.dynamictablesreadfailed"), ex);
        }
    }

    /**
     * Derives one physical table name for each MetaTable row from its archive and lookup columns,
     * adds it to tablesList, and returns a Properties object that maps each derived name to its
     * lookup table. Errors are logged at INFO and not thrown, so the caller gets whatever was
     * gathered before the failure. A NULL lookuptable, which JDBC returns as null, makes the first
     * startsWith throw and ends the scan at that row.
     */
    Properties getDynamicTablesFromMetaTable(Connection conn, Set tablesList)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Properties tablesProp = new Properties();

        try
        {
            stmt = conn.prepareStatement("select archivetablename,lookuptablename from MetaTable");
            rs = stmt.executeQuery();
            while (rs.next())
            {
                String lookupTable = rs.getString(2);
                String archiveTableName = rs.getString(1);
                // Hourly and daily stats rows already name the physical table in the archive
                // column, so that value is used unchanged.
                if (lookupTable.startsWith("STATSDATA_HOURLY") ||
                    lookupTable.startsWith("STATSDATA_DAILY"))
                {
                    tablesList.add(archiveTableName);
                    tablesProp.setProperty(archiveTableName, lookupTable);
                }
                else if(lookupTable.equalsIgnoreCase("IfRaw") || lookupTable.equalsIgnoreCase("IfHCRaw"))
                {
                    // Raw interface rows prefix the upper-cased lookup name: lookup "IfRaw" with
                    // archive "12" gives "IFRAW_12".
                    String ifTable = lookupTable.toUpperCase() + "_" + archiveTableName;
                    tablesList.add(ifTable);
                    tablesProp.setProperty(ifTable, lookupTable);
                }
                else if(lookupTable.equalsIgnoreCase("IfHCHourly") || lookupTable.equalsIgnoreCase("IfHourly")
                                   || lookupTable.equalsIgnoreCase("IfDaily") || lookupTable.equalsIgnoreCase("IfHCDaily"))
                {
                    // Hourly and daily interface rows map to two tables. Lookup "IfHourly" with
                    // archive "7" gives "IFHOURLYRATE_7" and "IFHOURLYSUM_7", and both point back
                    // to "IfHourly".
                    String rateTable = lookupTable.toUpperCase() + "RATE_" + archiveTableName;
                    String sumTable = lookupTable.toUpperCase() + "SUM_" + archiveTableName;
                    tablesList.add(rateTable);
                    tablesList.add(sumTable);
                    tablesProp.setProperty( rateTable, lookupTable );
                    tablesProp.setProperty( sumTable, lookupTable );
                }
                else if (archiveTableName.startsWith(lookupTable))
                {
                    tablesList.add(archiveTableName);
                    tablesProp.setProperty(archiveTableName, lookupTable);
                }
                else
                {
                    // In the fallback case the lookup and archive names are concatenated: lookup
                    // "Foo" with archive "3" gives "Foo3".
                    String dynamicTable = lookupTable + archiveTableName;
                    tablesList.add(dynamicTable);
                    tablesProp.setProperty(dynamicTable, lookupTable);
                }
            }
            logger.log(Level.FINER, "Tables list after read dynamic tables from metatable :" + tablesList);
            logger.log(Level.FINER, "Tables Property after read dynamic tables from metatable :" + tablesProp);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO,"Exception reading dynamic tables : \n", ex);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException ex)
            {
                logger.log(Level.FINE, "Exception while closing result set.",ex);
            }
        }
        return tablesProp;
    }

    /**
     * Removes from tablesList every name that has no case-insensitive match in allTablesFromDB, so
     * later drops only target tables that exist. The set must be a HashSet or a subclass such as
     * LinkedHashSet, or the cast throws ClassCastException. Each name is compared against the
     * whole list, so the cost is the product of the two sizes.
     */
    void checkTablesinDB(List<String> allTablesFromDB,Set<String> tablesList)
    {
        // The loop walks a clone, so that removing from the original during iteration does not
        // throw ConcurrentModificationException.
        Set<String> cloneSet = (HashSet)((HashSet)tablesList).clone();
        for(String tableName : cloneSet) {
                boolean isExists = false;
                for(String tblName : allTablesFromDB) {
                    if (tableName.equalsIgnoreCase(tblName)) {
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    tablesList.remove(tableName);
                }
            }
    }

    /**
     * Drops each table in the set from the last element to the first. A drop that fails is
     * replaced by deleting all rows of that table. The server name must be "POSTGRESQL", which
     * uses cascade, or "MSSQL"; these are the only two templates. Per-table SQL errors are logged
     * and the loop goes on, while any other failure becomes a RestoreException.
     */
    void dropTables(Connection conn, Set<String> tablesList, String dbServerName) throws RestoreException
    {
        Statement stmt = null;
        try
        {
            // An empty set returns before any statement is created, so nothing needs closing.
            if (tablesList.isEmpty())
            {
                return;
            }
            String dropQueryTemplate = null;
            if(dbServerName.equals("POSTGRESQL")) {
            	dropQueryTemplate = "drop table $tableName cascade";
            } else if(dbServerName.equals("MSSQL")) {
            	dropQueryTemplate = "drop table $tableName";
            }
            Set<String> upgradeDropFailedTablesSet = new LinkedHashSet<>();
            // Applies when the isPPM system property is true and revert.drop.table.failed.list
            // holds a comma list. The trimmed names from that list are moved to the front of the
            // set, ahead of the existing entries. For example, "X, Y" with {A, B} becomes {X, Y,
            // A, B}, which is dropped as B, A, Y, X, so the listed tables go last.
            if(Boolean.getBoolean("isPPM") && System.getProperty("revert.drop.table.failed.list") != null && !System.getProperty("revert.drop.table.failed.list").isEmpty()) {
                    String[] failedTables =System.getProperty("revert.drop.table.failed.list").split(",");
                    for(String failedTable: failedTables) {
                    	upgradeDropFailedTablesSet.add(failedTable.trim());
                    }
                    Set<String> tempTablesList = new LinkedHashSet<>(tablesList);
                    tablesList.clear();
                    tablesList.addAll(upgradeDropFailedTablesSet);
                    tablesList.addAll(tempTablesList);
            }
            logger.log(Level.INFO,"\nPlease wait ! Trying to drop all tables.....");
            stmt = conn.createStatement();
            Object[] listArr = tablesList.toArray();
            int processedCount = 0;
            // Walking from the end inverts the set's order, which is why
            // getTablesFromDataBaseSchema stores its names reversed.
            for (int i = listArr.length - 1; i >= 0; i--)
            {
                String tableName = (String) listArr[i];
                try
                {
                    String dropQuery = dropQueryTemplate.replace("$tableName", tableName);
                    stmt.executeUpdate(dropQuery);
                    String message = "Drop table " + tableName + " accomplished";
                    try {
                    	processedCount++;
                    	// 50 percent allocated to drop tables in progress.
                    	int currentPercentage = ( processedCount * 50 ) / (listArr.length);
                    	BackupDBUtil.getInstance().checkAndUpdateProgress( message, currentPercentage );
                    }
                    catch (Exception e) {
                    	logger.log(Level.SEVERE, "Exception occurred while updating the progress ", e);
                    }
                    System.out.println("drop table " + tableName + " accomplished");
                }
                catch (SQLException ex)
                {
                    try
                    {
                        String deleteQuery = "delete from " + tableName;
                        stmt.executeUpdate(deleteQuery);
                        logger.log(Level.INFO, "problem in drop table So deleted the entry from table : " +
                                                      tableName + " Successfully ");
                    }
                    catch (Exception ee)
                    {
                        logger.log(Level.INFO, "problem in deleting entry in table " + tableName + " : " +
                                                      ee.getMessage());
                    }
                }
            }
            // The names added from the system property are removed again, so the caller's set ends
            // up with only its own names, all of them processed.
            if(Boolean.getBoolean("isPPM") && !upgradeDropFailedTablesSet.isEmpty()) {
                tablesList.removeAll(upgradeDropFailedTablesSet);
            }
            logger.log(Level.INFO, "Successfully dropped all tables.\n");
        }
        catch (Exception ex)
        {

            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.droptablesfailed"), ex);
        }
        finally
        {
            try
            {
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException ex)
            {
                logger.log(Level.FINE, "Exception while closing statment set.",ex);
            }
        }
    }

    /**
     * Runs each string in the list as an update, using a fresh Statement per query that the
     * finally block closes. A failing query is logged at FINE and skipped. An exception from
     * createStatement itself propagates and stops the loop. Every element must be a String.
     */
    void createDyanamicTables(Connection conn, ArrayList createTablesList) throws Exception
    {
        for (int i = 0; i < createTablesList.size(); i++)
        {
            Statement stmt = conn.createStatement();
            String createTableQuery = (String) createTablesList.get(i);

            try
            {
                stmt.executeUpdate(createTableQuery);
            }
            catch (Exception ex)
            {
                logger.log(Level.FINE, "problem in executing query " + createTableQuery + " : " + ex.getMessage());
            }
            finally
            {
                stmt.close();
            }
        }
    }

    /**
     * Builds "create table" statements for the dynamic tables listed in the backup XML and appends
     * them to createTablesList. A DATABASE node whose upper-cased Name differs from dbServerName
     * switches on cross-database mode, so dbServerName is expected in upper case. The mode only
     * affects TABLE nodes that come after that node in the document.
     */
    void readDynamicTables(String xmlFileName, String dbServerName, ArrayList createTablesList) throws Exception
    {
        XMLDataReader xmlreader = new XMLDataReader(xmlFileName, false);
        XMLNode node = null;
        Vector childnodes = xmlreader.getRootChildNodes();
        Enumeration en = childnodes.elements();
        boolean restoreAcrossDB = false;
        HashMap dynTablesSchemaMap = new HashMap();

        while (en.hasMoreElements())
        {
            node = (XMLNode) en.nextElement();
            if (node.getNodeName().equalsIgnoreCase("DATABASE"))
            {
                String backupDbServerName = (String) node.getAttribute("Name");
                if (!backupDbServerName.toUpperCase().equals(dbServerName))
                {
                    // In cross-database mode, column definitions come from this server's schema
                    // conf file, because the Fields stored in the backup were written for the
                    // other database type.
                    readDynTablesFromDataBaseSchema(dynTablesSchemaMap);
                    logger.log(Level.FINE,"Restore across the database detected.");
                    restoreAcrossDB = true;
                }
                continue;
            }
            else if (node.getNodeName().equalsIgnoreCase("TABLE"))
            {
                String tableName = (String) node.getAttribute("Name");
                String fields = null;
                String dbTableName = tableName.toUpperCase();
                if (restoreAcrossDB)
                {
                    // In cross-database mode these two tables are skipped, and their create
                    // statements are never built. STRINGDATA and STATSDATA names take the conf
                    // definitions. Any other name leaves fields null and goes to the validity
                    // check that way.
                    if (dbTableName.equals("STATSDATA_DAILY") || dbTableName.equals("STATSDATA_HTML"))
                   {
                        continue;
                   }
                    else if (dbTableName.startsWith("STRINGDATA"))
                        fields = (String) dynTablesSchemaMap.get("STRINGDATA_FIELDS");
                    else if (dbTableName.startsWith("STATSDATA"))
                        fields = (String) dynTablesSchemaMap.get("STATSDATA_FIELDS");
                }
                else
                {
                    fields = (String) node.getAttribute("Fields");
                }

                // Names and fields are checked before being concatenated into SQL. Rejected
                // entries are logged at FINE and left out of the list.
                if (BackupDBUtil.getInstance().isValidTableNameAndFields(tableName, fields))
                {
                    // A table "STATSDATA5" with fields "(A INT)" gives "create table STATSDATA5 (A
                    // INT)".
                    String createTableQuery = "create table " + tableName + " " + fields;
                    createTablesList.add(createTableQuery);
                }
                else
                {
                    logger.log(Level.FINE, "Dynamic Table creation has been skipped since it has certain invalid characters : " + tableName);
                }
            }
        }
        logger.log(Level.FINER, "create dynamic tables list : " + createTablesList);
    }


    /**
     * Fills the map with column definitions for STATS and STRING tables, taken from the schema
     * conf file. Any failure, including a missing file, becomes a RestoreException.
     */
    private void readDynTablesFromDataBaseSchema(HashMap dynTablesSchemaMap) throws Exception
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(new File(FileConstants.DATABASE_SCHEMA_CONF)));
            String line = null;
            while ( (line = reader.readLine()) != null)
            {
                line = line.trim();

                // The opening tag must be the whole trimmed line. "<STATS>" gives the key
                // "STATSDATA_FIELDS" and the end tag "</STATS>".
                if(line.equals("<STATS>") || line.equals("<STRING>"))
                {
                    String line1 = "";
                    String tableDefn = "";
                    String id = line.substring(1,line.length()-1)+"DATA_FIELDS";
                    String endTag = "</"+line.substring(1);
                    // The end tag is compared with the untrimmed line, so it must stand alone on
                    // its line without surrounding spaces. If the file ends first, readLine
                    // returns null, the equals call throws, and the exception is wrapped as a
                    // RestoreException.
                    while (!(line1 = reader.readLine()).equals(endTag))
                    {
                        // Trimmed lines are joined with no separator, so each definition line must
                        // carry its own delimiters.
                        tableDefn += line1.trim();
                    }
                    // Keeps only the part from the first "(", turning "create table X(A INT)" into
                    // "(A INT)". Text without a parenthesis is kept whole.
                    int index = tableDefn.indexOf( "(" );
                    if(index != -1){
                    tableDefn = tableDefn.substring( index );
                    }
                    dynTablesSchemaMap.put(id,tableDefn);
                }
            }
            logger.log(Level.FINER, "Dynamic tables definitions map  :" + dynTablesSchemaMap);
        }
        catch (Exception ex)
        {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.backup.schemareadfailed"), ex);
        }
        finally
        {
            try
            {
                if(reader != null)
                    reader.close();
            }
            catch (Exception ex)
            {
                logger.log(Level.FINE, "Exception while closing filereader set.",ex);
            }
        }
    }

    /**
     * Reads the comma lists under the TABLES and DYNAMIC_TABLES keys into insertion-ordered sets.
     * These are returned under the keys "tablesList" and "dynTables". Both keys must be present,
     * because trim is called on each value directly. An empty value gives an empty set. Entries
     * are split on commas only, so the lists should have no spaces around the commas.
     */
    Map readTableNamesFromFile(String fileName) throws Exception
    {
        Properties prop = BackupRestoreCommonUtil.getInstance().loadPropertyFile(fileName);
        Set tablesList = new LinkedHashSet();
        Set dynTables = new LinkedHashSet();
        String tablesStr = prop.getProperty("TABLES").trim();
        String dynTablesStr = prop.getProperty("DYNAMIC_TABLES").trim();
        if (!tablesStr.equals(""))
        {
            Collections.addAll(tablesList, tablesStr.split(","));
        }

        if (!dynTablesStr.equals(""))
            Collections.addAll(dynTables, dynTablesStr.split(","));
        Map allTablesMap = new HashMap();
        allTablesMap.put("tablesList", tablesList);
        allTablesMap.put("dynTables", dynTables);
        return allTablesMap;
    }

    /**
     * Method to copy the table definition
     * @param referenceTable table definition of this table will be cloned
     * @param newTableName
     * @return clone Table Definition
     * @throws MetaDataException
     */
    TableDefinition copyTableDefinition(String referenceTable, String newTableName) throws MetaDataException
    {
        // An unknown reference table returns null rather than throwing.
        TableDefinition referenceTableDef = MetaDataUtil.getTableDefinitionByName(referenceTable);

        if (referenceTableDef == null)
        {
            return null;
        }

        TableDefinition newTable = new TableDefinition();
        newTable.setTableName(newTableName);
        Iterator it1;

        // copyColumnDefinition fills this map by column name and copyFKDefinition reads it.
        // Columns must therefore be copied before foreign keys, so that the copied keys point at
        // the new table's columns.
        Map colNameVsDef = new HashMap();
        Iterator it = referenceTableDef.getColumnList().iterator();

        while (it.hasNext())
        {
            newTable.addColumnDefinition(copyColumnDefinition((ColumnDefinition) it.next(), newTableName, colNameVsDef));
        }

        // getPKDefinition reads basePK's column list directly, so the reference table must have a
        // primary key.
        newTable.setPrimaryKey(getPKDefinition(referenceTableDef.getPrimaryKey(), newTableName));

        List fkList = null;
        // Counters restart at 1 for each kind of key. For a new table "T2", the first foreign key,
        // unique key and index become "T2_FK1", "T2_UK1" and "T2_IDX1".
        int index = 0;
        if ((fkList = referenceTableDef.getForeignKeyList()) !=null)
        {
            it1 = fkList.iterator();
            while (it1.hasNext())
            {
                newTable.addForeignKey(copyFKDefinition((ForeignKeyDefinition) (it1.next()), newTableName, ++index, colNameVsDef));
            }
        }
        List ukList = null;
        index = 0;
        if ((ukList = referenceTableDef.getUniqueKeys()) !=null)
        {
            it1 = ukList.iterator();
            while (it1.hasNext())
                newTable.addUniqueKey(copyUKDefinition((UniqueKeyDefinition) (it1.next()), newTableName, ++index));
        }

        List indexList = null;
        index = 0;
        if ((indexList =referenceTableDef.getIndexes()) !=null)
        {
            it1 = indexList.iterator();
            while (it1.hasNext())
            {
              newTable.addIndex(copyIndexDefinition((IndexDefinition) (it1.next()), newTableName, ++index));
            }
        }
        return newTable;
    }

    /**
     * Only the column names are carried over. The name comes from the new table and the given
     * position, e.g. "T2_IDX3".
     */
    private IndexDefinition copyIndexDefinition(IndexDefinition baseIndex, String newTableName, int index) throws MetaDataException
    {
        IndexDefinition id = new IndexDefinition();
        id.setName(newTableName + "_IDX" + index);
        Iterator it = baseIndex.getColumns().iterator();
        while (it.hasNext())
            id.addColumn((String) it.next());
        return id;
    }

    /**
     * Copies the column's metadata onto a definition owned by the new table and records it in
     * colNameVsDef. Precision is set only for DECIMAL columns.
     */
    private ColumnDefinition copyColumnDefinition(ColumnDefinition baseColumn, String newTableName, Map colNameVsDef) throws MetaDataException
    {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(newTableName);
        cd.setColumnName(baseColumn.getColumnName());
        cd.setDisplayName(baseColumn.getDisplayName());
        cd.setDescription(baseColumn.getDescription());
        cd.setDataType(baseColumn.getDataType());
        if(baseColumn.getDataType() != null && baseColumn.getDataType().equals("DECIMAL"))  {
        cd.setPrecision(baseColumn.getPrecision());
        }
        cd.setSQLType(baseColumn.getSQLType());
        cd.setMaxLength(baseColumn.getMaxLength());
        cd.setDefaultValue(baseColumn.getDefaultValue());
        cd.setAllowedValues(baseColumn.getAllowedValues());
        cd.setNullable(baseColumn.isNullable());
        cd.setUnique(baseColumn.isUnique());
        cd.setConstraints(baseColumn.getConstraints());
        cd.setKey(baseColumn.isKey());
        UniqueValueGeneration uniqueValueGeneration = null;
        if (baseColumn.getUniqueValueGeneration() != null)
        {
            String generatorName = baseColumn.getUniqueValueGeneration().getGeneratorName();
            if (generatorName != null)
            {
                uniqueValueGeneration = new UniqueValueGeneration();
                // The old table name is used as a regular expression and every match is replaced.
                // A generator "Foo_ID_GEN" on table Foo becomes "Bar_ID_GEN" for new table Bar. A
                // generator without a name leaves the copy with no value generation.
                uniqueValueGeneration.setGeneratorName(generatorName.replaceAll(baseColumn.getTableName(), newTableName));
                uniqueValueGeneration.setNameColumn(baseColumn.getUniqueValueGeneration().getNameColumn());
            }
        }
        cd.setUniqueValueGeneration(uniqueValueGeneration);
        colNameVsDef.put(cd.getColumnName(), cd);
        return cd;
    }

    /**
     * Copies the key columns in order and names the key "<newTableName>_PK".
     */
    private PrimaryKeyDefinition getPKDefinition(PrimaryKeyDefinition basePK, String newTableName)
    {
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        Iterator it = basePK.getColumnList().iterator();
        while (it.hasNext())
            pkDef.addColumnName((String) it.next());
        pkDef.setName(newTableName + "_PK");
        pkDef.setTableName(newTableName);
        return pkDef;
    }

    /**
     * The master table and the referenced columns stay those of the original key. Only the local
     * side is re-pointed, through the map, to the copied columns. A column name missing from the
     * map sets a null local definition.
     */
    private ForeignKeyDefinition copyFKDefinition(ForeignKeyDefinition baseFK, String newTableName, int fkIndex, Map colNameVsDef)
    {
        ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
        fkDef.setName(newTableName + "_FK" + fkIndex);
        fkDef.setDescription(baseFK.getDescription());
        fkDef.setMasterTableName(baseFK.getMasterTableName());
        fkDef.setSlaveTableName(newTableName);
        fkDef.setBidirectional(baseFK.isBidirectional());
        fkDef.setConstraints(baseFK.getConstraints());

        ForeignKeyColumnDefinition fkcd = null;
        ForeignKeyColumnDefinition baseDef = null;
        Iterator it = baseFK.getForeignKeyColumns().iterator();
        while (it.hasNext())
        {
            fkcd = new ForeignKeyColumnDefinition();
            baseDef = (ForeignKeyColumnDefinition) it.next();
            // The lookup uses the base column's name, so it resolves to the column copied under
            // the same name in copyTableDefinition.
            fkcd.setLocalColumnDefinition((ColumnDefinition) colNameVsDef.get(baseDef.getLocalColumnDefinition().getColumnName()));
            fkcd.setReferencedColumnDefinition(baseDef.getReferencedColumnDefinition());
            fkDef.addForeignKeyColumns(fkcd);
        }
        return fkDef;
    }

    /**
     * Copies the columns in order and names the key "<newTableName>_UK<ukIndex>".
     */
    private UniqueKeyDefinition copyUKDefinition(UniqueKeyDefinition baseUK, String newTableName, int ukIndex)
    {
        UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
        ukDef.setName(newTableName + "_UK" + ukIndex);
        Iterator it = baseUK.getColumns().iterator();
        while (it.hasNext())
            ukDef.addColumn((String) it.next());
        return ukDef;
    }

    /**
     * Recreates custom field tables from two XML files in the backup. CustomTableDetails.xml gives
     * a map from table id to table name. CustomColumnDetails.xml gives per-table lists of nullable
     * column definitions. For each table id, the CustomField data dictionary under rootDir is
     * registered first if needed, then the table definition is extended with those columns and
     * created. Every exception is logged and swallowed, so a failure stops the rest silently for
     * the caller.
     */
    void createOpUtilsCustomFieldTable(String backupDir,String rootDir){
    try{
        logger.log(Level.WARNING,"createOpUtilsCustomFieldTable backupDir :: {0}",backupDir);
        logger.log(Level.WARNING,"createOpUtilsCustomFieldTable rootDir :: {0}",rootDir);
         HashMap<String,String> tableIdVsName = new HashMap<>();
         File tableDetailsFile = new File(backupDir+fs+"conf"+fs+"OpUtils"+fs+"CustomTableDetails.xml");
         logger.log(Level.WARNING,"CustomTableDetails is exist {0}",tableDetailsFile.exists());
         if(tableDetailsFile.exists()){
            XMLDataReader xmlReader = new XMLDataReader(tableDetailsFile.getAbsolutePath(), false);
            Vector childnodes = xmlReader.getRootChildNodes();
            Enumeration en = childnodes.elements();
            while(en.hasMoreElements())
            {
                XMLNode node = (XMLNode) en.nextElement();

                // Nodes whose type is 4 are skipped, so only the remaining child nodes are read
                // for their attributes.
                if (node.getNodeType() == 4)
                {
                    continue;
                }
                String cusTableId = (String) node.getAttribute("table_id");
                String cusTableName = (String) node.getAttribute("table_name");
                tableIdVsName.put(cusTableId, cusTableName);
            }
        }
        File columnDetailsFile = new File(backupDir + fs + "conf" + fs + "OpUtils"+fs + "CustomColumnDetails.xml");
        logger.log(Level.WARNING,"CustomColumnDetails is exist {0}",columnDetailsFile.exists());
        if(columnDetailsFile.exists()){
          HashMap<String, List> cusCols = new HashMap<String, List>();
          XMLDataReader xmlReader = new XMLDataReader(columnDetailsFile.getAbsolutePath(), false);
          Vector childnodes = xmlReader.getRootChildNodes();
          Enumeration en = childnodes.elements();
            while (en.hasMoreElements())
            {
               XMLNode node = (XMLNode) en.nextElement();
               if (node.getNodeType() == 4)
               {
                   continue;
               }
               Object cuscolumn = node.getAttribute("column_name");
               Object cusTableId = node.getAttribute("table_id");
               Object size = node.getAttribute("size");
               Object dtypeid = node.getAttribute("dtype_id");
               // Ids are turned into map keys by string concatenation, so a missing table_id
               // attribute becomes the key "null". If the table details file was absent, the
               // resolved table name is null.
               String tableName = tableIdVsName.get(""+cusTableId);
               List cols = cusCols.get("" + cusTableId);
               if(cols==null) {
                   cols = new ArrayList();
               }
               ColumnDefinition colDef = new ColumnDefinition();
               colDef.setTableName(tableName);
               colDef.setColumnName(""+cuscolumn);
               if(size!=null)
               {
                   // The size attribute must parse as an int. Otherwise NumberFormatException
                   // reaches the outer catch and ends the whole method.
                   colDef.setMaxLength(Integer.parseInt(""+size));
               }
               colDef.setDataType(getMickeyDataType(""+dtypeid));
               colDef.setNullable(true);
               cols.add(colDef);
               cusCols.put("" + cusTableId, cols);
               }
               if(cusCols.size()>0){
                    Iterator itr = cusCols.keySet().iterator();
                    while(itr.hasNext()){
                    String tableId = ""+itr.next();
                    String tableName =  tableIdVsName.get(tableId);
                    List allCusCol = cusCols.get(tableId);
                        if(allCusCol!=null){
                          // The absence of a "DummyTable" definition is taken to mean the
                          // CustomField dictionary is not loaded yet. It is then registered with
                          // the metadata layer and with DataAccess, and its tables are created
                          // once, before any custom table.
                          TableDefinition dummyDef = MetaDataUtil.getTableDefinitionByName("DummyTable");
                          if(dummyDef==null){
                            logger.log(Level.WARNING, "createOpUtilsCustomFieldTable :: DummyTable is null dummyDef:: " + dummyDef);
                            DataDictionary customFieldDictionary = PersistenceUtil.getDataDictionary(new File(rootDir + fs + "conf" + fs + "CustomField" + fs + "data-dictionary.xml").toURL());
                            MetaDataUtil.addDataDictionaryConfiguration(customFieldDictionary);
                            DataAccess.addDataDictionary(customFieldDictionary);
                            DataAccess.createTables(customFieldDictionary.getName());
                            logger.log(Level.INFO, "Its a first column so populate data-dictionary");
                          }
                          // This dictionary is read again from disk for each table id. Only the
                          // definition named after the current id's table is extended.
                          DataDictionary customFieldTables = PersistenceUtil.getDataDictionary(new File(rootDir + fs + "conf" + fs + "CustomField" + fs + "CustomFieldTable.xml").toURL());
                          TableDefinition tableDef = customFieldTables.getTableDefinitionByName(tableName);
                            for(Object colDef : allCusCol)
                            {
                               tableDef.addColumnDefinition((ColumnDefinition) colDef);
                            }
                            // Creates the extended table in the "CustomField" module, so the new
                            // columns exist as the table is made.
                            DataAccess.createTable("CustomField", tableDef);
                        logger.log(Level.WARNING, "createOpUtilsCustomFieldTable :: Oputils Custome Columns Created to " + tableName);
                    }
                }
              }
         }
       }
    catch(Exception ex){
     logger.log(Level.WARNING, "Exception  occured createOpUtilsCustomFieldTable method "+ex);
     ex.printStackTrace();
    }
   }

    // method to get the mickey data type
    private String getMickeyDataType(String userDataType) {

        // Codes "1" and "4" map to CHAR, "2" to BIGINT and "3" to BOOLEAN. Any other value, such
        // as "5", is returned unchanged as the type name.
        if(userDataType.equalsIgnoreCase("1")) {
            userDataType="CHAR";
        } else if(userDataType.equalsIgnoreCase("2")) {
            userDataType="BIGINT";
        } else if(userDataType.equalsIgnoreCase("3")) {
            userDataType="BOOLEAN";
        }else if(userDataType.equalsIgnoreCase("4")) {
            userDataType="CHAR";
        }
        return userDataType;
    }

    /**
     * Reads table descriptions from conf/OpManager/DTTableDetails.json under the backup directory,
     * creates each table through TableDefinitionManager, then deletes the JSON file. Any failure
     * is logged and rethrown as a RuntimeException, so one failed table stops the tables after it.
     */
    void doConfFWSchemaRestore(String backupDirectory, boolean isUpgrade) {
        logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Starting restore of DTTables from: {0}", backupDirectory);
        try {
            File schemaDir = new File(backupDirectory, "conf" + File.separator + "OpManager");

            TableDefinitionManager tableDefinitionManager = new TableDefinitionManager();
            List<DTTableDetails> tables = tableDefinitionManager.parseSchema(new File(schemaDir, "DTTableDetails.json"), logger, Level.FINE);

            // An empty list returns before deletion, so the JSON file is left in place.
            if (tables.isEmpty()) {
                logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: No table metadata found. Skipping restore.");
                return;
            }

            logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Restoring tables: {0}", tables);
            for (DTTableDetails table : tables) {
                logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Restoring table: {0}", table.getTableName());
                tableDefinitionManager.createTable(table.getTableName(), table.getColumns(), logger, Level.FINE);
            }

            // Deletion happens only after every table has been created. After a failure, the file
            // therefore remains for a later run. deleteIfExists reports false instead of throwing
            // when the file is already gone.
            boolean cleanupStatus = Files.deleteIfExists(new File(schemaDir, "DTTableDetails.json").toPath());
            logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Cleanup status :: {0} : {1}", new Object[]{"DTTableDetails.json", cleanupStatus});

            logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Restore DTTables completed.");

        } catch (Exception e) {
            logger.log(Level.FINE, "RestoreDBUtil.doConfFWSchemaRestore() :: Error restoring schema", e);
            throw new RuntimeException("Error while restoring schema", e);
        }

    }
}
