/*
 * Holds a prepared statement together with the ordered bind specifiers it was built for and two
 * column-index sets used during binding. The constructor decides once whether the statement is
 * single-use: any null or unchanged column makes the handler close it after execution.
 */
package oracle.goldengate.handler.jdbc.util;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Set;

/**
 * Maintains data regarding prepared statements.
 */
public class CachedStatement {
  private final PreparedStatement preparedStatement;

  /**
   * OperationHandler binds parameter groups in exactly this order, so it must match the marker
   * order in the SQL.
   */
  private final List<BindSpecifier> specifiers;

  private boolean shouldCloseStmt = false;

  private Set<Integer> nullColumns;

  /**
   * Holds indexes that are compared with Col.getIndex(); the listed columns get no parameter in
   * the modified-column groups.
   */
  private Set<Integer> unchangedColumns;

  // ~ ------------------------------------------------------------------------
  // CONSTRUCTOR
  // ~ ------------------------------------------------------------------------

  /**
   * The statement is marked to be closed after use when there are null or
   * unchanged columns.
   *
   * @param preparedStatement
   * @param specifiers
   * @param nullColumns
   * @param unchangedColumns
   */
  public CachedStatement(PreparedStatement preparedStatement, List<BindSpecifier> specifiers,
      Set<Integer> nullColumns, Set<Integer> unchangedColumns) {
    this.preparedStatement = preparedStatement;
    this.specifiers = specifiers;
    this.nullColumns = nullColumns;
    this.unchangedColumns = unchangedColumns;

    // Both sets must be non-null or this throws NullPointerException. Two empty sets keep the flag
    // false, so the statement stays reusable, while one unchanged column sets it to true.
    if (unchangedColumns.size() != 0 || nullColumns.size() != 0) {
      shouldCloseStmt = true;
    }
  }

  // ~ ------------------------------------------------------------------------
  // PUBLIC METHODS
  // ~ ------------------------------------------------------------------------

  public PreparedStatement getPreparedStatement() {
    return preparedStatement;
  }

  public List<BindSpecifier> getSpecifiers() {
    return specifiers;
  }

  public boolean shouldCloseStmt() {
    return shouldCloseStmt;
  }

  public Set<Integer> getNullColumns() {
    return nullColumns;
  }

  public Set<Integer> getUnchangedColumns() {
    return unchangedColumns;
  }

}
