package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in for the host adapter framework: an operation seen column by column, one Col per table
 * column in index order.
 */
public class Op implements Iterable<Col> {
  private final DsOperation operation;
  private final List<Col> columns = new ArrayList<>();

  public Op(DsOperation operation, TableMetaData tableMetaData, DsConfiguration config) {
    this.operation = operation;
    for (ColumnMetaData meta : tableMetaData.getColumns()) {
      this.columns.add(new Col(meta, operation.getBefore(meta.getIndex()), operation.getAfter(meta.getIndex())));
    }
  }

  public Iterator<Col> iterator() {
    return this.columns.iterator();
  }

  public Col getColumn(int index) {
    return this.columns.get(index);
  }

  public DsOperation.OpType getOpType() {
    return this.operation.getOperationType();
  }

  public DsOperation.OpType getOperationType() {
    return this.operation.getOperationType();
  }
}
