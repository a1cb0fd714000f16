package oracle.goldengate.datasource.meta;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host adapter framework: a table's name and its columns in index order.
 */
public class TableMetaData {
  private final TableName tableName;
  private final List<ColumnMetaData> columns;

  public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
    this.tableName = tableName;
    this.columns = columns;
  }

  public TableName getTableName() {
    return this.tableName;
  }

  public List<ColumnMetaData> getColumns() {
    return this.columns;
  }

  public List<ColumnMetaData> getKeyColumns() {
    return this.columns.stream().filter(ColumnMetaData::isKeyCol).collect(Collectors.toList());
  }
}
