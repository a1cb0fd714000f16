package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.meta.ColumnMetaData;

/**
 * Stand-in for the host adapter framework: one table column of an operation, with its before and
 * after image (null where the operation has none).
 */
public class Col {
  private final ColumnMetaData meta;
  private final DsColumn before;
  private final DsColumn after;

  public Col(ColumnMetaData meta, DsColumn before, DsColumn after) {
    this.meta = meta;
    this.before = before;
    this.after = after;
  }

  public int getIndex() {
    return this.meta.getIndex();
  }

  public ColumnMetaData getMeta() {
    return this.meta;
  }

  public DsColumn getBefore() {
    return this.before;
  }

  public DsColumn getAfter() {
    return this.after;
  }

  public String getOriginalName() {
    return this.meta.getOriginalColumnName();
  }
}
