package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host adapter framework: a source of target table metadata.
 */
public interface TargetMetaDataProvider {
}
