package oracle.goldengate.handler.jdbc.util;

import java.util.List;
import java.util.Objects;

/**
 * Identifies a cached statement: the table, the operation's SQL type and, for inserts and updates,
 * the indexes of the columns that carry an after image (null otherwise).
 */
public class StatementCacheKey {
  /**
   * The list is stored as given, so changing it after the key is in a map changes its hash and the
   * entry can no longer be found.
   */
  private final String tableName;
  private final String sqlType;
  private final List<Integer> columnIndexes;

  public StatementCacheKey(String tableName, String sqlType, List<Integer> columnIndexes) {
    this.tableName = tableName;
    this.sqlType = sqlType;
    this.columnIndexes = columnIndexes;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof StatementCacheKey)) {
      return false;
    }
    StatementCacheKey that = (StatementCacheKey) other;
    // List equality goes by element order, so the same columns in another order make another key;
    // a null list matches only a null list.
    return Objects.equals(tableName, that.tableName) && Objects.equals(sqlType, that.sqlType)
        && Objects.equals(columnIndexes, that.columnIndexes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableName, sqlType, columnIndexes);
  }
}
