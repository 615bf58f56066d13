/* Stand-in for the persistence layer's metadata (outside code, not available here): only what the restore calls. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private String tableName, columnName, displayName, description, dataType, constraints;
    private int precision, sqlType, maxLength;
    private Object defaultValue, allowedValues;
    private boolean nullable = true, unique, key;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getSQLType() { return sqlType; }
    public void setSQLType(int sqlType) { this.sqlType = sqlType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public Object getAllowedValues() { return allowedValues; }
    public void setAllowedValues(Object allowedValues) { this.allowedValues = allowedValues; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public String getConstraints() { return constraints; }
    public void setConstraints(String constraints) { this.constraints = constraints; }
    public boolean isKey() { return key; }
    public void setKey(boolean key) { this.key = key; }
    public UniqueValueGeneration getUniqueValueGeneration() { return uniqueValueGeneration; }
    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) { this.uniqueValueGeneration = uniqueValueGeneration; }
}
