/*
 * Applies replicated row operations to a target database over one JDBC connection. The framework
 * passes connection and cap values through the setters into a HandlerProperties. init then loads
 * the driver, opens the connection, decides the transaction mode and builds the StatementCache and
 * OperationHandlerFactory that operationAdded uses for each operation. SQL errors from operations,
 * commit and rollback are recorded in ErrorContext rather than thrown, and destroy logs any
 * recorded error before clearing the cache and closing the connection. DDL and metadata-change
 * events evict the cached statements of the affected table.
 */
package oracle.goldengate.handler.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ErrorContext;
import oracle.goldengate.datasource.ErrorInfo;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.jdbc.util.LoggerUtil;
import oracle.goldengate.handler.jdbc.util.OperationHandlerFactory;
import oracle.goldengate.handler.jdbc.util.StatementCache;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DataDirect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCHandler
  extends AbstractHandler
{
  private static final Logger logger = LoggerFactory.getLogger(JDBCHandler.class);

  /**
   * Filled by the setters below before init; initConnection also writes the transaction flag and
   * may reset the statement cap.
   */
  private HandlerProperties handlerProperties;
  private Connection connection;
  private OperationHandlerFactory dbOperationFactory;
  /**
   * Created in initConnection with the final cap and the open connection; it is null before init
   * and after destroy.
   */
  private StatementCache statementCache;

  public JDBCHandler()
  {
    this.handlerProperties = new HandlerProperties();

    this.connection = null;

    this.dbOperationFactory = null;

    this.statementCache = null;
  }

  protected HandlerProperties getHandlerProperties() {
    return this.handlerProperties;
  }

  /**
   * Runs the base init first. initConnection then throws ConfigException if the driver cannot be
   * loaded or the connection cannot be opened.
   */
  public void init(DsConfiguration dsConfiguration, DsMetaData dsMetaData) {
    super.init(dsConfiguration, dsMetaData);
    initConnection();
  }

  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation dsOperation)
  {
    // The base status is returned unless processing fails. An SQLException is recorded in
    // ErrorContext and the base status still returned, while a ParseException, or an operation
    // type with no handler, turns the status into ABEND.
    GGDataSource.Status status = super.operationAdded(e, tx, dsOperation);

    TableMetaData tableMetaData = dsOperation.getTableMetaData();
    Op op = new Op(dsOperation, tableMetaData, getConfig());
    // The factory picks a handler by operation type; a null result means the type has no handler.
    OperationHandler operationHandler = dbOperationFactory.getOperationHandler(dsOperation.getOperationType());
    if (operationHandler != null) {
      try
      {
        operationHandler.process(tableMetaData, op);
      }
      catch (SQLException exception)
      {
        setErrorInfo(exception);
      }
      catch (ParseException exception)
      {
        status = GGDataSource.Status.ABEND;
        LoggerUtil.logException(logger, "Unable to process operation:", exception);
      }
    } else {
      status = GGDataSource.Status.ABEND;
      logger.error("Unable to instantiate operation handler for " + dsOperation.getOperationType());
    }

    return status;
  }

  private void setErrorInfo(SQLException exception)
  {
    if (logger.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      // Walks the full cause chain; for example, an exception wrapping A, which wraps B, yields "
      // Cause: A Cause: B".
      for (Throwable t = exception.getCause(); t != null; t = t.getCause()) {
        sb.append(" Cause: ").append(t);
      }
      sb.append(System.lineSeparator());
      sb.append("Message: ").append(exception.getMessage());
      sb.append(System.lineSeparator());
      sb.append("SQLState: ").append(exception.getSQLState());
      logger.debug("setErrorInfo-----START--------");
      logger.debug("Error code: " + exception.getErrorCode());
      logger.debug("Error message: " + sb.toString());
      logger.debug("setErrorInfo-----END-----");
    }

    // Records the vendor error code and the exception; destroy reads this back to log it.
    ErrorContext.getInstance().setErrorInfo(exception.getErrorCode(), exception);
  }

  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx)
  {
    return super.transactionBegin(e, tx);
  }

  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
  {
    // The base handler runs first, and a commit failure is recorded but does not change the
    // returned status. In non-transaction mode no commit is sent, since the connection stays in
    // JDBC's default auto-commit mode.
    GGDataSource.Status status = super.transactionCommit(e, tx);
    try
    {
      if (this.handlerProperties.isTransactionsSupported())
        this.connection.commit();
    }
    catch (SQLException exception) {
      setErrorInfo(exception);
    }

    return status;
  }

  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx)
  {
    // Same pattern as commit: a rollback is issued only in transaction mode, and a failure is
    // recorded, not returned.
    GGDataSource.Status status = super.transactionRollback(e, tx);
    try
    {
      if (this.handlerProperties.isTransactionsSupported())
        this.connection.rollback();
    }
    catch (SQLException exception) {
      setErrorInfo(exception);
    }

    return status;
  }

  public String reportStatus() {
    return "";
  }

  public void destroy() {
    super.destroy();
    // Logs the error stored by setErrorInfo, using the SQL-specific logger for an SQLException,
    // before resources are released.
    ErrorInfo errorInfo = ErrorContext.getInstance().getErrorInfo();
    if (errorInfo != null && errorInfo.getErrorException() != null) {
      if (errorInfo.getErrorException() instanceof SQLException)
        LoggerUtil.logSQLException(logger, "Unable to process operation:", (SQLException)errorInfo.getErrorException());
      else {
        logger.info(errorInfo.getErrorException().toString());
      }
    }
    // Cached statements are cleared before the connection is closed; a close failure is caught,
    // and the reference is dropped either way.
    this.statementCache.clear();
    this.statementCache = null;

    this.dbOperationFactory = null;
    try
    {
      this.connection.close();
    } catch (SQLException e) {
    }
    this.connection = null;
  }

  private void unlockDriver() {
    // Runs the vendor unlock only when a key was configured; it needs the open connection, so
    // initConnection calls it right after getConnection.
    if (!this.handlerProperties.getUnlockKey().isEmpty())
      DataDirect.unlockDriver(this.handlerProperties.getUnlockKey(), this.connection);
  }

  private void initConnection()
  {
    try
    {
      // Loading the class by name lets the driver register with DriverManager before
      // getConnection; a missing class becomes a ConfigException.
      Class.forName(this.handlerProperties.getDriverClass());
    } catch (ClassNotFoundException exception) {
      String errorMessage = "Cannot load JDBC driver: " + 
        this.handlerProperties.getDriverClass() + 
        ", please check the driver name and/or classpath.";

      logger.error(errorMessage);
      throw new ConfigException(errorMessage, exception);
    }
    try
    {
      this.connection = DriverManager.getConnection(this.handlerProperties.getConnectionURL(), this.handlerProperties.getUserName(), this.handlerProperties.getPassword());
      unlockDriver();
    } catch (SQLException exception) {
      String errorMessage = "Cannot initialize JDBC connection to target, connectionURL: " + 
        this.handlerProperties.getConnectionURL() + 
        "userName: " + this.handlerProperties.getUserName();

      logger.error(errorMessage);
      throw new ConfigException(errorMessage, exception);
    }

    try {
      // The transaction mode comes from the database metadata; if that query fails, the handler
      // falls back to per-operation mode.
      this.handlerProperties.setTransactionsSupported(this.connection.getMetaData().supportsTransactions());
    } catch (SQLException exception) {
      logger.warn("Error detected while checking whether target supports transaction mode.  Defaulting to operation mode.");
      this.handlerProperties.setTransactionsSupported(false);
    }
    if (this.handlerProperties.isTransactionsSupported()) {
      logger.info("Target connection supports transactions.");
      try
      {
        // Auto-commit must be off for transactionCommit and transactionRollback to group a
        // transaction's operations. If it cannot be turned off, the flag is cleared, so neither
        // call is issued.
        this.connection.setAutoCommit(false);
      } catch (SQLException exception) {
        logger.warn("Cannot set non-auto-commit mode, falling back to operational mode.");
        this.handlerProperties.setTransactionsSupported(false);
      }
    }
    else {
      logger.info("Target connection does not support transactions.");
    }

    int maxStatements = this.handlerProperties.getMaxActiveStatements();
    // Resets an out-of-range cap to 250: for example, 0 or 300 becomes 250, while 100 is kept. A
    // value below 1 goes to 250 here, whereas setMaxStatements would raise it to 1.
    if (maxStatements <= 0 || maxStatements > HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS) {
      logger.info("Number of active prepared statements[{}] must be between 1 and [{}], overriding to [{}].",
        maxStatements, HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS, HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS);
      this.handlerProperties.setMaxActiveStatements(HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS);
    } else {
      logger.info("Number of active prepared statements[{}].", maxStatements);
    }
    // The cache and factory are built last, once the cap is final and the connection is open; the
    // factory gets the same HandlerProperties.
    this.statementCache = new StatementCache(this.handlerProperties.getMaxActiveStatements(), this.connection);
    this.dbOperationFactory = new OperationHandlerFactory(this.statementCache, this.handlerProperties);
  }

  @Deprecated
  private void setMaxStatements()
  {
    int maxStatements = this.handlerProperties.getMaxActiveStatements();
    if (!this.handlerProperties.isMaxActiveStatementsSpecified())
      try
      {
        maxStatements = this.connection.getMetaData().getMaxStatements();
      } catch (SQLException e) {
        logger.warn("Error detected while checking the maximum number of active statements in one connection. Defaulting to " + this.handlerProperties.getMaxActiveStatements());
        return;
      }
    if (maxStatements < 1)
    {
      this.handlerProperties.setMaxActiveStatements(1);
      logger.info("Number of active prepared statements[{}] is very low, overriding to 1.", maxStatements);
    } else if (maxStatements > HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS)
    {
      logger.info("Number of active prepared statements[{}] is very high, overriding to [{}].",
        maxStatements, HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS);
      this.handlerProperties.setMaxActiveStatements(HandlerProperties.DEFAULT_MAX_ACTIVE_STATEMENTS);
    }
    else {
      logger.info("Number of active prepared statements[{}].", maxStatements);
      this.handlerProperties.setMaxActiveStatements(maxStatements);
    }
  }

  public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText)
  {
    GGDataSource.Status status = super.ddlOperation(opType, objectType, objectName, ddlText);
    // Only table DDL evicts cached statements, keyed by the object name as passed in.
    if (objectType == ObjectType.TABLE) {
      this.statementCache.clearCacheByTableName(objectName);
    }
    return status;
  }

  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
  {
    GGDataSource.Status status = super.metaDataChanged(e, meta);

    TableMetaData tableMetadata = null;
    try {
      // The event source is expected to be a TableMetaData; any other class is logged, and the
      // cache is left as it is.
      tableMetadata = (TableMetaData)e.getEventSource();
    } catch (ClassCastException exception) {
      logger.warn("Unexpected event source class: " + e.getEventSource().getClass());
      tableMetadata = null;
    }
    if (tableMetadata != null) {
      this.statementCache.clearCacheByTableName(tableMetadata.getTableName().getOriginalName());
    }
    return status;
  }

  public void setDriverClass(String driverClass) {
    this.handlerProperties.setDriverClass(driverClass);
  }

  public void setConnectionURL(String connectionURL) {
    this.handlerProperties.setConnectionURL(connectionURL);
  }

  public void setPassword(String password) {
    this.handlerProperties.setPassword(password);
  }

  public void setUserName(String userName) {
    this.handlerProperties.setUserName(userName);
  }

  public void setMaxActiveStatements(int maxActiveStatements) {
    this.handlerProperties.setMaxActiveStatements(maxActiveStatements);
    // Also marks the cap as user-specified, which setMaxStatements checks before it asks the
    // driver.
    this.handlerProperties.setMaxActiveStatementsSpecified(true);
  }

  public void setUnlockKey(String unlockKey) {
    // Logs only that a key was set, never the key itself.
    logger.info("JDBC driver unlock key is set.");
    this.handlerProperties.setUnlockKey(unlockKey);
  }
}
