package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host adapter framework: one column's name, index, type and whether it is part
 * of the key.
 */
public class ColumnMetaData {
  private final String columnName;
  private final int index;
  private final DsType dataType;
  private final boolean keyCol;

  public ColumnMetaData(String columnName, int index, DsType dataType, boolean keyCol) {
    this.columnName = columnName;
    this.index = index;
    this.dataType = dataType;
    this.keyCol = keyCol;
  }

  public int getIndex() {
    return this.index;
  }

  public String getColumnName() {
    return this.columnName;
  }

  public String getOriginalColumnName() {
    return this.columnName;
  }

  public DsType getDataType() {
    return this.dataType;
  }

  public int getGGDataType() {
    return this.dataType.getGGType().getValue();
  }

  public int getGGDataSubType() {
    return this.dataType.getGGSubType().getValue();
  }

  public boolean isKeyCol() {
    return this.keyCol;
  }
}
