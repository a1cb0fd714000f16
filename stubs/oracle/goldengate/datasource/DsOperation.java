package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in for the host adapter framework: one captured operation on a table, with the before
 * and after image of each column by its index; a null entry has no image.
 */
public class DsOperation {
  public enum OpType {
    INSERT, UPDATE, DELETE, TRUNCATE, DDL, SEQUENCE;

    public boolean isInsert() {
      return this == INSERT;
    }

    public boolean isUpdate() {
      return this == UPDATE;
    }

    public boolean isDelete() {
      return this == DELETE;
    }

    public boolean isTruncate() {
      return this == TRUNCATE;
    }

    public String getSqlType() {
      return name();
    }
  }

  private final TableMetaData tableMetaData;
  private final OpType operationType;
  private final DsColumn[] before;
  private final DsColumn[] after;

  public DsOperation(TableMetaData tableMetaData, OpType operationType, DsColumn[] before, DsColumn[] after) {
    this.tableMetaData = tableMetaData;
    this.operationType = operationType;
    this.before = before;
    this.after = after;
  }

  public TableMetaData getTableMetaData() {
    return this.tableMetaData;
  }

  public OpType getOperationType() {
    return this.operationType;
  }

  public DsColumn getBefore(int index) {
    return this.before[index];
  }

  public DsColumn getAfter(int index) {
    return this.after[index];
  }
}
