package oracle.goldengate.handler.jdbc.util;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.handler.jdbc.HandlerProperties;
import oracle.goldengate.handler.jdbc.OperationHandler;

/**
 * Class for selecting OperationHandlers based on operation type.
 */
public class OperationHandlerFactory {

  /**
   * One handler per operation type, all sharing the same statement cache and differing only in
   * their template.
   */
  private OperationHandler insertOperationHandler;
  private OperationHandler updateOperationHandler;
  private OperationHandler deleteOperationHandler;
  private OperationHandler truncateOperationHandler;

  public OperationHandlerFactory(StatementCache statementCache, HandlerProperties handlerProperties) {
    insertOperationHandler = new OperationHandler(statementCache, handlerProperties.getInsertStatementTemplate());
    updateOperationHandler = new OperationHandler(statementCache, handlerProperties.getUpdateStatementTemplate());
    deleteOperationHandler = new OperationHandler(statementCache, handlerProperties.getDeleteStatementTemplate());
    truncateOperationHandler = new OperationHandler(statementCache, handlerProperties.getTruncateStatementTemplate());
  }

  /**
   * Returns the OperationHandlers appropriate for the provided operation type.
   *
   * @param opType
   *            of the operation being handled
   * @return the OperationHandler appropriate for the provided operation type.
   */
  public OperationHandler getOperationHandler(DsOperation.OpType opType) {
    if (opType.isInsert()) {
      return insertOperationHandler;
    } else if (opType.isUpdate()) {
      return updateOperationHandler;
    } else if (opType.isDelete()) {
      return deleteOperationHandler;
    } else if (opType.isTruncate()) {
      return truncateOperationHandler;
    } else {
      // Operation types other than insert, update, delete and truncate get null, so callers must
      // check for it before calling process.
      return null;
    }
  }
}
