package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: the host's configuration, which the handler only hands
 * on.
 */
public class DsConfiguration {
}
