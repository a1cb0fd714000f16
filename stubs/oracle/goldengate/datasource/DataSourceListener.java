package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in for the host adapter framework: the callbacks through which the host drives a handler.
 */
public interface DataSourceListener {
  void init(DsConfiguration dsConfiguration, DsMetaData dsMetaData);

  GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx);

  GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation dsOperation);

  GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

  GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx);

  GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText);

  GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta);

  String reportStatus();

  void destroy();
}
