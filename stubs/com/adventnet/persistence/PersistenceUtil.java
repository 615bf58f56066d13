/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.net.URL;

/**
 * Reads a data dictionary: {@code <data-dictionary name="..."><table name="..."><column name="..." data-type="..."
 * max-size="..." nullable="..."/><primary-key columns="A,B"/><foreign-key master="T" columns="A" references="B"/>
 * <unique-key columns="A"/><index columns="A"/></table></data-dictionary>}.
 */
public class PersistenceUtil {
    public static DataDictionary getDataDictionary(URL url) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
        DataDictionary dictionary = new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            TableDefinition definition = new TableDefinition();
            definition.setTableName(table.getAttribute("name"));
            NodeList parts = table.getElementsByTagName("*");
            for (int j = 0; j < parts.getLength(); j++) {
                Element part = (Element) parts.item(j);
                String[] columns = part.getAttribute("columns").split(",");
                switch (part.getTagName()) {
                    case "column":
                        ColumnDefinition column = new ColumnDefinition();
                        column.setTableName(definition.getTableName());
                        column.setColumnName(part.getAttribute("name"));
                        column.setDataType(part.getAttribute("data-type"));
                        if (!part.getAttribute("max-size").isEmpty()) {
                            column.setMaxLength(Integer.parseInt(part.getAttribute("max-size")));
                        }
                        column.setNullable(!"false".equals(part.getAttribute("nullable")));
                        definition.addColumnDefinition(column);
                        break;
                    case "primary-key":
                        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                        pk.setName(definition.getTableName() + "_PK");
                        for (String name : columns) {
                            pk.addColumnName(name);
                        }
                        definition.setPrimaryKey(pk);
                        break;
                    case "foreign-key":
                        ForeignKeyDefinition fk = new ForeignKeyDefinition();
                        fk.setName(definition.getTableName() + "_FK" + (definition.getForeignKeyList().size() + 1));
                        fk.setMasterTableName(part.getAttribute("master"));
                        String[] references = part.getAttribute("references").split(",");
                        for (int k = 0; k < columns.length; k++) {
                            ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
                            fkColumn.setLocalColumnDefinition(columnOf(definition, columns[k]));
                            ColumnDefinition referenced = new ColumnDefinition();
                            referenced.setTableName(fk.getMasterTableName());
                            referenced.setColumnName(references[k]);
                            fkColumn.setReferencedColumnDefinition(referenced);
                            fk.addForeignKeyColumns(fkColumn);
                        }
                        definition.addForeignKey(fk);
                        break;
                    case "unique-key":
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        uk.setName(definition.getTableName() + "_UK" + (definition.getUniqueKeys().size() + 1));
                        for (String name : columns) {
                            uk.addColumn(name);
                        }
                        definition.addUniqueKey(uk);
                        break;
                    case "index":
                        IndexDefinition index = new IndexDefinition();
                        index.setName(definition.getTableName() + "_IDX" + (definition.getIndexes().size() + 1));
                        for (String name : columns) {
                            index.addColumn(name);
                        }
                        definition.addIndex(index);
                        break;
                    default:
                        break;
                }
            }
            dictionary.addTableDefinition(definition);
        }
        return dictionary;
    }

    private static ColumnDefinition columnOf(TableDefinition table, String name) {
        for (ColumnDefinition column : table.getColumnList()) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }
}
