package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host adapter framework: the host's metadata, which the handler only hands on.
 */
public class DsMetaData {
}
