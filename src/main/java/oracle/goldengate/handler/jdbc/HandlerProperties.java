/*
 * Holds the JDBC handler's settings: the driver class, connection URL, credentials,
 * prepared-statement cap, transaction mode, SQL templates for insert, update, delete and truncate,
 * and a driver unlock key. JDBCHandler fills it through its setters before init. initConnection
 * then overwrites transactionsSupported and may reset maxActiveStatements, and the same instance
 * is passed to OperationHandlerFactory. The default templates are built from BindSpecifier
 * placeholder constants rather than from concrete table or column names.
 */
package oracle.goldengate.handler.jdbc;

import oracle.goldengate.handler.jdbc.util.BindSpecifier;

public class HandlerProperties {
  /**
   * Serves as both the default and the upper bound for the prepared-statement cache size;
   * JDBCHandler.initConnection replaces any configured value outside 1..250 with it.
   */
  public static final int DEFAULT_MAX_ACTIVE_STATEMENTS = 250;

  /**
   * Each default template concatenates BindSpecifier constants into fixed SQL text; for example,
   * the update form reads UPDATE <OBJ_NAME> SET <MOD_COL_ASSIGNMENTS> WHERE <KEY_COL_EXPRESSION>,
   * where each angle part is one of those constants.
   */
  private static final String DEFAULT_INSERT_STATEMENT_TEMPLATE = "INSERT INTO " + BindSpecifier.OBJ_NAME + " (" +
      BindSpecifier.MOD_COL_NAMES + ") VALUES (" +
      BindSpecifier.MOD_COL_PARAMS + ")";
  private static final String DEFAULT_UPDATE_STATEMENT_TEMPLATE = "UPDATE " + BindSpecifier.OBJ_NAME +
      " SET " + BindSpecifier.MOD_COL_ASSIGNMENTS + " WHERE " + BindSpecifier.KEY_COL_EXPRESSION;
  private static final String DEFAULT_DELETE_STATEMENT_TEMPLATE = "DELETE FROM " + BindSpecifier.OBJ_NAME +
      " WHERE " + BindSpecifier.KEY_COL_EXPRESSION;
  private static final String DEFAULT_TRUNCATE_STATEMENT_TEMPLATE = "TRUNCATE TABLE " + BindSpecifier.OBJ_NAME;
  private String driverClass;
  private String connectionURL;
  private String userName;
  private String password;
  private int maxActiveStatements;
  /**
   * Only JDBCHandler.setMaxActiveStatements sets this to true, so it separates a user-given cap
   * from the 250 default.
   */
  private boolean maxActiveStatementsSpecified;
  /**
   * Starts true, but initConnection replaces it with what the connection reports, and sets it
   * false if the metadata query or disabling auto-commit fails; commit and rollback consult it.
   */
  private boolean transactionsSupported;
  private String insertStatementTemplate;
  private String updateStatementTemplate;
  private String deleteStatementTemplate;
  private String truncateStatementTemplate;
  /**
   * Empty by default, and JDBCHandler skips the driver unlock step while it stays empty.
   */
  private String unlockKey;

  /**
   * Starts with no connection settings, a cap of 250, transactions assumed, and the default SQL
   * templates.
   */
  public HandlerProperties() {
    this.driverClass = null;
    this.connectionURL = null;
    this.userName = null;
    this.password = null;
    this.maxActiveStatements = DEFAULT_MAX_ACTIVE_STATEMENTS;
    this.maxActiveStatementsSpecified = false;
    this.transactionsSupported = true;
    this.insertStatementTemplate = DEFAULT_INSERT_STATEMENT_TEMPLATE;
    this.updateStatementTemplate = DEFAULT_UPDATE_STATEMENT_TEMPLATE;
    this.deleteStatementTemplate = DEFAULT_DELETE_STATEMENT_TEMPLATE;
    this.truncateStatementTemplate = DEFAULT_TRUNCATE_STATEMENT_TEMPLATE;
    this.unlockKey = "";
  }

  public String getDriverClass() {
    return this.driverClass;
  }

  public void setDriverClass(String driverClass) {
    this.driverClass = driverClass;
  }

  public String getConnectionURL() {
    return this.connectionURL;
  }

  public void setConnectionURL(String connectionURL) {
    this.connectionURL = connectionURL;
  }

  public String getUserName() {
    return this.userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getMaxActiveStatements() {
    return this.maxActiveStatements;
  }

  public void setMaxActiveStatements(int maxActiveStatements) {
    this.maxActiveStatements = maxActiveStatements;
  }

  public void setMaxActiveStatementsSpecified(boolean maxActiveStatementsSpecified) {
    this.maxActiveStatementsSpecified = maxActiveStatementsSpecified;
  }

  public boolean isMaxActiveStatementsSpecified() {
    return this.maxActiveStatementsSpecified;
  }

  public boolean isTransactionsSupported() {
    return this.transactionsSupported;
  }

  public void setTransactionsSupported(boolean transactionsSupported) {
    this.transactionsSupported = transactionsSupported;
  }

  public String getInsertStatementTemplate() {
    return this.insertStatementTemplate;
  }

  public void setInsertStatementTemplate(String insertStatementTemplate) {
    this.insertStatementTemplate = insertStatementTemplate;
  }

  public String getUpdateStatementTemplate() {
    return this.updateStatementTemplate;
  }

  public void setUpdateStatementTemplate(String updateStatementTemplate) {
    this.updateStatementTemplate = updateStatementTemplate;
  }

  public String getDeleteStatementTemplate() {
    return this.deleteStatementTemplate;
  }

  public void setDeleteStatementTemplate(String deleteStatementTemplate) {
    this.deleteStatementTemplate = deleteStatementTemplate;
  }

  public String getTruncateStatementTemplate() {
    return this.truncateStatementTemplate;
  }

  public void setTruncateStatementTemplate(String truncateStatementTemplate) {
    this.truncateStatementTemplate = truncateStatementTemplate;
  }

  public String getUnlockKey() {
    return this.unlockKey;
  }

  public void setUnlockKey(String unlockKey) {
    this.unlockKey = unlockKey;
  }
}
