package oracle.goldengate.datasource.meta;

import java.sql.Types;

/**
 * Stand-in for the host adapter framework: a column's JDBC type, and the host's type and subtype
 * that follow from it (date/time types are GG_DATETIME, binary types GG_SUBTYPE_BINARY).
 */
public class DsType {
  public enum GGType {
    GG_OTHER, GG_DATETIME, GG_DATETIME_V;

    public int getValue() {
      return ordinal();
    }
  }

  public enum GGSubType {
    GG_SUBTYPE_OTHER, GG_SUBTYPE_BINARY;

    public int getValue() {
      return ordinal();
    }
  }

  private final int jdbcType;

  public DsType(int jdbcType) {
    this.jdbcType = jdbcType;
  }

  public int getJDBCType() {
    return this.jdbcType;
  }

  public GGType getGGType() {
    switch (this.jdbcType) {
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
    case Types.TIME_WITH_TIMEZONE:
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return GGType.GG_DATETIME;
    default:
      return GGType.GG_OTHER;
    }
  }

  public GGSubType getGGSubType() {
    switch (this.jdbcType) {
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
    case Types.BLOB:
      return GGSubType.GG_SUBTYPE_BINARY;
    default:
      return GGSubType.GG_SUBTYPE_OTHER;
    }
  }
}
