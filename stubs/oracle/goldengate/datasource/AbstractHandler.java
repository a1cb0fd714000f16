package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in for the host adapter framework: a handler's base class, which keeps the configuration
 * handed to init and answers every callback with OK.
 */
public abstract class AbstractHandler implements DataSourceListener {
  private DsConfiguration config;

  public void init(DsConfiguration dsConfiguration, DsMetaData dsMetaData) {
    this.config = dsConfiguration;
  }

  public DsConfiguration getConfig() {
    return this.config;
  }

  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    return GGDataSource.Status.OK;
  }

  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation dsOperation) {
    return GGDataSource.Status.OK;
  }

  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    return GGDataSource.Status.OK;
  }

  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
    return GGDataSource.Status.OK;
  }

  public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
    return GGDataSource.Status.OK;
  }

  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
    return GGDataSource.Status.OK;
  }

  public void destroy() {
  }
}
