package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: the status a callback hands back to the host.
 */
public class GGDataSource {
  public enum Status {
    OK, ABEND
  }
}
