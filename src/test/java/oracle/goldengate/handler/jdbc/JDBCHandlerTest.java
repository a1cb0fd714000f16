/*
 * Each test gets a fresh HR.EMP table through its own check connection. It starts a handler
 * through the factory, with setters first and then init, and feeds it operations built on the
 * four-column EMP metadata. Most tests go through transactionBegin, operationAdded and
 * transactionCommit and then read the rows back. Others check the handler properties set by init,
 * or the ErrorContext singleton, where SQL failures and missing rows are recorded while the
 * handler still returns OK. The remaining tests reach the StatementCache through reflection or a
 * recording proxy connection, and a wrapping driver stands in for a target without transactions.
 */
package oracle.goldengate.handler.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ErrorContext;
import oracle.goldengate.datasource.ErrorInfo;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.jdbc.util.StatementCache;
import oracle.goldengate.util.ConfigException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the handler as the host does, against an H2 database in memory, and reads the target
 * table back with plain JDBC.
 */
public class JDBCHandlerTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive when its last connection closes, so the
   * handler's connection and check share one database; that is why dropTable has to drop every
   * object.
   */
  private static final String URL = "jdbc:h2:mem:target;DB_CLOSE_DELAY=-1";
  /**
   * The index of each column matches its position in the table, and ID is the only key column.
   */
  private static final List<ColumnMetaData> COLUMNS = Arrays.asList(
      new ColumnMetaData("ID", 0, new DsType(Types.INTEGER), true),
      new ColumnMetaData("NAME", 1, new DsType(Types.VARCHAR), false),
      new ColumnMetaData("HIRED", 2, new DsType(Types.TIMESTAMP), false),
      new ColumnMetaData("PHOTO", 3, new DsType(Types.VARBINARY), false));
  private static final TableMetaData EMP = new TableMetaData(new TableName("HR.EMP"), COLUMNS);
  /**
   * A column image whose text is null, which binds SQL NULL; a null array entry instead means the
   * column has no image at all.
   */
  private static final DsColumn NULL = new DsColumn(null, null);
  /**
   * Four null entries: no column has an image, as for the after image of a delete.
   */
  private static final DsColumn[] NONE = new DsColumn[4];

  private final DsEvent event = new DsEvent(null);
  private final DsTransaction tx = new DsTransaction();
  /**
   * The test's own connection, separate from the handler's, so it only sees committed work.
   */
  private Connection check;
  private JDBCHandler handler;

  @Before
  public void createTable() throws SQLException {
    check = DriverManager.getConnection(URL, "sa", "");
    check.createStatement().execute("CREATE SCHEMA HR");
    // ID is UNIQUE rather than a primary key, so one row may hold a NULL ID (used by the delete
    // test), and a second insert of the same ID fails (used by
    // sqlFailureIsRecordedAndLoggedByDestroy).
    check.createStatement().execute(
        "CREATE TABLE HR.EMP (ID INT UNIQUE, NAME VARCHAR(50), HIRED TIMESTAMP, PHOTO VARBINARY(16))");
  }

  @After
  public void dropTable() throws SQLException {
    check.createStatement().execute("DROP ALL OBJECTS");
    check.close();
  }

  /**
   * Every setter must come before init, which opens the connection and throws ConfigException when
   * that fails.
   */
  private JDBCHandler start(int maxActiveStatements, String driverClass, String url) {
    JDBCHandler started = (JDBCHandler) new JDBCHandlerFactory().instantiateHandler();
    started.setDriverClass(driverClass);
    started.setConnectionURL(url);
    started.setUserName("sa");
    started.setPassword("");
    started.setMaxActiveStatements(maxActiveStatements);
    started.init(new DsConfiguration(), new DsMetaData());
    return started;
  }

  private JDBCHandler start() {
    return start(250, "org.h2.Driver", URL);
  }

  private static DsColumn v(String value) {
    return new DsColumn(value, null);
  }

  /**
   * Pads the row to four entries with null, so the columns not given have no image; row(v("1"))
   * gives ID only and no image for NAME, HIRED and PHOTO.
   */
  private static DsColumn[] row(DsColumn... columns) {
    return Arrays.copyOf(columns, 4);
  }

  private static DsOperation op(OpType type, DsColumn[] before, DsColumn[] after) {
    return new DsOperation(EMP, type, before, after);
  }

  private Status apply(OpType type, DsColumn[] before, DsColumn[] after) {
    return handler.operationAdded(event, tx, op(type, before, after));
  }

  /**
   * Wraps one operation in its own source transaction and returns the status of operationAdded,
   * not of the commit.
   */
  private Status commit(OpType type, DsColumn[] before, DsColumn[] after) {
    handler.transactionBegin(event, tx);
    Status status = apply(type, before, after);
    handler.transactionCommit(event, tx);
    return status;
  }

  /**
   * Each row becomes "ID:NAME" in ID order; a NULL name shows as "null".
   */
  private List<String> rows() throws SQLException {
    List<String> rows = new ArrayList<>();
    ResultSet resultSet = check.createStatement().executeQuery("SELECT ID, NAME FROM HR.EMP ORDER BY ID");
    while (resultSet.next()) {
      rows.add(resultSet.getString(1) + ":" + resultSet.getString(2));
    }
    return rows;
  }

  @Test
  public void startClampsMaxActiveStatementsAndPicksTransactionMode() {
    // Configured and expected pairs: 0 and 300 both become 250, while 7 is kept.
    for (int[] configuredAndUsed : new int[][] { { 0, 250 }, { 300, 250 }, { 7, 7 } }) {
      handler = start(configuredAndUsed[0], "org.h2.Driver", URL);
      assertEquals(configuredAndUsed[1], handler.getHandlerProperties().getMaxActiveStatements());
      assertTrue(handler.getHandlerProperties().isTransactionsSupported());
      handler.destroy();
    }
  }

  @Test
  public void startFailsOnUnknownDriverBadUrlOrRefusedUnlock() {
    // An unknown driver class and a URL that no registered driver accepts must both come out of
    // init as ConfigException.
    for (String[] driverAndUrl : new String[][] { { "no.such.Driver", URL }, { "org.h2.Driver", "jdbc:nosuch:db" } }) {
      try {
        start(250, driverAndUrl[0], driverAndUrl[1]);
        fail("started with " + Arrays.toString(driverAndUrl));
      } catch (ConfigException expected) {
      }
    }
    JDBCHandler locked = (JDBCHandler) new JDBCHandlerFactory().instantiateHandler();
    locked.setDriverClass("org.h2.Driver");
    locked.setConnectionURL(URL);
    // With an unlock key set, init against the H2 driver is expected to throw ConfigException, as
    // the fail message states.
    locked.setUnlockKey("any key");
    try {
      locked.init(new DsConfiguration(), new DsMetaData());
      fail("the driver unlock was not called");
    } catch (ConfigException expected) {
    }
  }

  @Test
  public void insertBindsNullBinaryAndDateTimeValues() throws SQLException {
    handler = start();
    // NULL binds SQL NULL for NAME; HIRED is parsed from text with milliseconds kept; PHOTO is
    // bound from the DsColumn's byte array, which is what the read-back compares.
    assertEquals(Status.OK, commit(OpType.INSERT, NONE,
        row(v("1"), NULL, v("2024-01-02 10:30:00.123"), new DsColumn("CAFE", new byte[] { (byte) 0xCA, (byte) 0xFE }))));
    ResultSet resultSet = check.createStatement().executeQuery("SELECT * FROM HR.EMP");
    assertTrue(resultSet.next());
    assertEquals(1, resultSet.getInt("ID"));
    assertNull(resultSet.getString("NAME"));
    assertEquals(Timestamp.valueOf("2024-01-02 10:30:00.123"), resultSet.getTimestamp("HIRED"));
    assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, resultSet.getBytes("PHOTO"));
  }

  @Test
  public void updateSetsAfterImagesAndFindsRowByKeyBeforeImage() throws SQLException {
    handler = start();
    // HIRED is given as a date alone and reads back later as midnight of that day.
    commit(OpType.INSERT, NONE, row(v("1"), v("Ann"), v("2024-01-02")));
    // The key is unchanged, so it is left out of the SET list; HIRED has no after image.
    assertEquals(Status.OK, commit(OpType.UPDATE, row(v("1"), v("Ann")), row(v("1"), v("Anna"))));
    // The key changes here: the WHERE clause finds the row by the before image (1) and the SET
    // list writes the after image (2). NAME keeps its earlier value because it has no image in
    // this update.
    assertEquals(Status.OK, commit(OpType.UPDATE, row(v("1")), row(v("2"))));
    assertEquals(Arrays.asList("2:Anna"), rows());
    ResultSet resultSet = check.createStatement().executeQuery("SELECT HIRED FROM HR.EMP");
    assertTrue(resultSet.next());
    assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), resultSet.getTimestamp(1));
  }

  @Test
  public void deleteFindsNullKeyWithIsNullAndNoRowWithoutKeyImage() throws SQLException {
    handler = start();
    commit(OpType.INSERT, NONE, row(NULL, v("Nobody")));
    commit(OpType.INSERT, NONE, row(v("1"), v("Ann")));
    // A key before image with a null value must match with IS NULL, which deletes only the
    // "Nobody" row.
    assertEquals(Status.OK, commit(OpType.DELETE, row(NULL), NONE));
    assertEquals(Arrays.asList("1:Ann"), rows());
    // ID has no before image at all, so no row is matched. The status is still OK, but
    // ErrorContext now records NOTFOUND and Ann stays.
    assertEquals(Status.OK, commit(OpType.DELETE, row(null, v("Ann")), NONE));
    assertEquals(ErrorInfo.ErrorType.NOTFOUND, ErrorContext.getInstance().getErrorInfo().getErrorType());
    assertEquals(Arrays.asList("1:Ann"), rows());
    assertEquals(Status.OK, commit(OpType.DELETE, row(v("1")), NONE));
    assertEquals(Arrays.asList(), rows());
  }

  @Test
  public void truncateEmptiesTheTable() throws SQLException {
    handler = start();
    commit(OpType.INSERT, NONE, row(v("1"), v("Ann")));
    assertEquals(Status.OK, commit(OpType.TRUNCATE, NONE, NONE));
    assertEquals(Arrays.asList(), rows());
  }

  @Test
  public void commitsAndRollsBackPerSourceTransaction() throws SQLException {
    handler = start();
    handler.transactionBegin(event, tx);
    apply(OpType.INSERT, NONE, row(v("1"), v("Ann")));
    // The insert is not yet committed, so the separate check connection sees no row; the rollback
    // then discards it.
    assertEquals(Arrays.asList(), rows());
    handler.transactionRollback(event, tx);
    commit(OpType.INSERT, NONE, row(v("2"), v("Bob")));
    assertEquals(Arrays.asList("2:Bob"), rows());
  }

  /** Reaches H2 through jdbc:notx: URLs, with metadata that reports no transaction support. */
  private static final Driver NO_TRANSACTIONS_DRIVER = new org.h2.Driver() {
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
      // Under the JDBC Driver contract, null for a URL the driver does not accept lets
      // DriverManager try the next driver.
      if (!acceptsURL(url)) {
        return null;
      }
      Connection target = super.connect(url.replace("jdbc:notx:", "jdbc:"), info);
      DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) ->
              method.getName().equals("supportsTransactions") ? false : method.invoke(target.getMetaData(), args));
      return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
          (proxy, method, args) -> method.getName().equals("getMetaData") ? metaData : method.invoke(target, args));
    }

    @Override
    public boolean acceptsURL(String url) {
      return url.startsWith("jdbc:notx:");
    }
  };

  @Test
  public void targetWithoutTransactionsAutoCommitsEachOperation() throws SQLException {
    // The handler is still given org.h2.Driver as its class, but H2 accepts only jdbc:h2: URLs, so
    // only this registered driver takes the jdbc:notx: URL.
    DriverManager.registerDriver(NO_TRANSACTIONS_DRIVER);
    try {
      handler = start(250, "org.h2.Driver", URL.replace("jdbc:", "jdbc:notx:"));
      assertFalse(handler.getHandlerProperties().isTransactionsSupported());
      handler.transactionBegin(event, tx);
      apply(OpType.INSERT, NONE, row(v("1"), v("Ann")));
      // The rollback cannot undo the insert, because the handler auto-commits each operation when
      // the target reports no transactions.
      handler.transactionRollback(event, tx);
      assertEquals(Arrays.asList("1:Ann"), rows());
    } finally {
      // Deregistered in finally so later tests never reach H2 through the wrapper.
      DriverManager.deregisterDriver(NO_TRANSACTIONS_DRIVER);
    }
  }

  @Test
  public void unparseableDateAndUnsupportedOperationTypeAbend() {
    handler = start();
    // The text "yesterday" cannot be parsed as a TIMESTAMP, and SEQUENCE is not an operation the
    // handler applies; both return ABEND.
    assertEquals(Status.ABEND, apply(OpType.INSERT, NONE, row(v("1"), v("Ann"), v("yesterday"))));
    assertEquals(Status.ABEND, apply(OpType.SEQUENCE, NONE, row(v("1"))));
  }

  @Test
  public void rowNotFoundRecordsFirstNotFoundCodeOrZero() {
    handler = start();
    // No row has ID 99. With no not-found codes configured, the recorded code is 0.
    apply(OpType.DELETE, row(v("99")), NONE);
    ErrorInfo errorInfo = ErrorContext.getInstance().getErrorInfo();
    assertEquals(ErrorInfo.ErrorType.NOTFOUND, errorInfo.getErrorType());
    assertEquals(0, errorInfo.getErrorCode());
    // The stub keeps these codes in a LinkedHashSet, in insertion order, so 1403 is the first one
    // and is the code recorded.
    ErrorContext.getInstance().getNotFoundErrorCodes().addAll(Arrays.asList(1403, 100));
    try {
      apply(OpType.UPDATE, row(v("99")), row(v("99"), v("Ann")));
      assertEquals(1403, ErrorContext.getInstance().getErrorInfo().getErrorCode());
    } finally {
      // ErrorContext is one shared instance, so the codes are cleared for the tests that follow.
      ErrorContext.getInstance().getNotFoundErrorCodes().clear();
    }
  }

  @Test
  public void sqlFailureIsRecordedAndLoggedByDestroy() {
    handler = start();
    commit(OpType.INSERT, NONE, row(v("1"), v("Ann")));
    // The second insert breaks the UNIQUE constraint on ID. The handler still returns OK, records
    // H2's error code 23505 with the SQLException, and reports it on System.err when destroyed.
    assertEquals(Status.OK, commit(OpType.INSERT, NONE, row(v("1"), v("Ann"))));
    ErrorInfo errorInfo = ErrorContext.getInstance().getErrorInfo();
    assertEquals(23505, errorInfo.getErrorCode());
    assertTrue(errorInfo.getErrorException() instanceof SQLException);
    PrintStream stderr = System.err;
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    // System.err is swapped to capture what destroy writes, and restored in finally so later tests
    // print normally.
    System.setErr(new PrintStream(logged, true));
    try {
      handler.destroy();
    } finally {
      System.setErr(stderr);
    }
    assertTrue(logged.toString().contains("Unable to process operation:"));
  }

  /** The statement the handler's cache holds for an insert of ID and NAME. */
  private PreparedStatement cachedInsert() throws Exception {
    DsOperation insert = op(OpType.INSERT, NONE, row(v("1"), v("Ann")));
    // Processes the insert first so that its statement is prepared and cached before the cache is
    // read.
    handler.operationAdded(event, tx, insert);
    // statementCache is a private field, so it is read through reflection.
    Field field = JDBCHandler.class.getDeclaredField("statementCache");
    field.setAccessible(true);
    StatementCache cache = (StatementCache) field.get(handler);
    // The same table, operation type and set of columns with after images form the same key, so
    // this returns the statement cached by the insert above.
    return cache.getPreparedStatement(EMP, new Op(insert, EMP, null),
        handler.getHandlerProperties().getInsertStatementTemplate()).getPreparedStatement();
  }

  @Test
  public void tableStatementsAreClosedOnDdlMetaDataChangeAndDestroy() throws Exception {
    handler = start();
    PreparedStatement statement = cachedInsert();
    // DDL on another table leaves EMP's statement open, while DDL on HR.EMP closes it.
    handler.ddlOperation(OpType.DDL, ObjectType.TABLE, "HR.OTHER", "DROP TABLE HR.OTHER");
    assertFalse(statement.isClosed());
    handler.ddlOperation(OpType.DDL, ObjectType.TABLE, "HR.EMP", "ALTER TABLE HR.EMP ADD X INT");
    assertTrue(statement.isClosed());
    statement = cachedInsert();
    // A metadata change whose event source is EMP's metadata also closes the table's statements,
    // as destroy does below.
    handler.metaDataChanged(new DsEvent(EMP), new DsMetaData());
    assertTrue(statement.isClosed());
    statement = cachedInsert();
    handler.destroy();
    assertTrue(statement.isClosed());
  }

  @Test
  public void statementCacheReusesEvictsEldestAndClosesOneOffStatements() throws Exception {
    List<PreparedStatement> prepared = new ArrayList<>();
    // Passes every call to check and records each PreparedStatement it returns, in the order the
    // cache prepares them.
    Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { Connection.class }, (proxy, method, args) -> {
          Object result = method.invoke(check, args);
          if (result instanceof PreparedStatement) {
            prepared.add((PreparedStatement) result);
          }
          return result;
        });
    // Room for three statements. Prepared so far by the steps below: 0 for the ID,NAME insert
    // (reused for Bob), 1 for the update, 2 for the null-key delete, 3 for the ID-only insert, 4
    // for the key delete.
    StatementCache cache = new StatementCache(3, recording);
    HandlerProperties properties = new HandlerProperties();
    // The three handlers share one cache, so the key has to tell their statements apart.
    OperationHandler inserts = new OperationHandler(cache, properties.getInsertStatementTemplate());
    OperationHandler updates = new OperationHandler(cache, properties.getUpdateStatementTemplate());
    OperationHandler deletes = new OperationHandler(cache, properties.getDeleteStatementTemplate());
    inserts.process(EMP, new Op(op(OpType.INSERT, NONE, row(v("1"), v("Ann"))), EMP, null));
    inserts.process(EMP, new Op(op(OpType.INSERT, NONE, row(v("2"), v("Bob"))), EMP, null));
    assertEquals(1, prepared.size());
    // The same column set under another operation type is another statement.
    updates.process(EMP, new Op(op(OpType.UPDATE, row(v("2")), row(v("5"), v("Eve"))), EMP, null));
    assertEquals(2, prepared.size());
    // A null key makes a one-off statement, closed after use.
    deletes.process(EMP, new Op(op(OpType.DELETE, row(NULL), NONE), EMP, null));
    assertTrue(prepared.get(2).isClosed());
    // Another column set is another statement; the fourth cached one evicts the eldest.
    inserts.process(EMP, new Op(op(OpType.INSERT, NONE, row(v("3"))), EMP, null));
    assertFalse(prepared.get(0).isClosed());
    // Statement 4 is the fourth cached statement and evicts 0, the eldest, while 1 stays open.
    deletes.process(EMP, new Op(op(OpType.DELETE, row(v("3")), NONE), EMP, null));
    assertTrue(prepared.get(0).isClosed());
    assertFalse(prepared.get(1).isClosed());
    // A delete with another key value but the same key column set gets statement 4 back; this
    // lookup does not execute it. Rows left: Ann, plus Bob's row updated to 5:Eve; row 3 was
    // inserted and then deleted.
    assertSame(prepared.get(4), cache.getPreparedStatement(EMP,
        new Op(op(OpType.DELETE, row(v("4")), NONE), EMP, null), properties.getDeleteStatementTemplate()).getPreparedStatement());
    assertEquals(Arrays.asList("1:Ann", "5:Eve"), rows());
  }

  @Test
  public void templateQuotesNamesAndKeepsEscapedAndUnknownSpecifiers() throws Exception {
    check.createStatement().execute("INSERT INTO HR.EMP (ID, NAME) VALUES (1, 'Ann')");
    // A three-part name whose first part is TARGET; the query still reads Ann from HR.EMP.
    TableMetaData withCatalog = new TableMetaData(new TableName("TARGET.HR.EMP"), COLUMNS);
    PreparedStatement statement = new StatementCache(1, check).getPreparedStatement(withCatalog,
        new Op(new DsOperation(withCatalog, OpType.DELETE, row(v("1")), NONE), withCatalog, null),
        "SELECT '\\%objName', '%x', NAME FROM %objName WHERE %keyColExpression").getPreparedStatement();
    // The key condition has one placeholder, for ID, bound to 1.
    statement.setInt(1, 1);
    ResultSet resultSet = statement.executeQuery();
    assertTrue(resultSet.next());
    assertEquals("%objName", resultSet.getString(1));
    assertEquals("%x", resultSet.getString(2));
    assertEquals("Ann", resultSet.getString(3));
  }
}
