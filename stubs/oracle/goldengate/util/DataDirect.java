package oracle.goldengate.util;

import java.sql.Connection;

/**
 * Stand-in for the host adapter framework's JDBC driver licence unlock. It has no licence to check
 * a key against, so it refuses every key and the handler does not start.
 */
public class DataDirect {
  public static void unlockDriver(String unlockKey, Connection connection) {
    throw new ConfigException("The JDBC driver unlock key was refused.");
  }
}
