package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: one source transaction.
 */
public class DsTransaction {
}
