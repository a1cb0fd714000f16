package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: the kind of object a DDL operation acts on.
 */
public enum ObjectType {
  TABLE
}
