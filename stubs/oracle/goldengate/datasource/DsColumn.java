package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: one column image, as text and, for binary columns, as
 * bytes. A null text is SQL NULL.
 */
public class DsColumn {
  private final String value;
  private final byte[] binary;

  public DsColumn(String value, byte[] binary) {
    this.value = value;
    this.binary = binary;
  }

  public String getValue() {
    return this.value;
  }

  public byte[] getBinary() {
    return this.binary;
  }

  public boolean isValueNull() {
    return this.value == null;
  }
}
