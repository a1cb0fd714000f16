package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host adapter framework: holds the one metadata provider in use.
 */
public class TargetMetaDataStore {
  private static final TargetMetaDataStore INSTANCE = new TargetMetaDataStore();

  private TargetMetaDataProvider metaDataProvider;

  public static TargetMetaDataStore getInstance() {
    return INSTANCE;
  }

  public static void unsetMetaDataProvider() {
    INSTANCE.metaDataProvider = null;
  }

  public TargetMetaDataProvider getMetaDataProvider() {
    return this.metaDataProvider;
  }

  public void setMetaDataProvider(TargetMetaDataProvider metaDataProvider) {
    this.metaDataProvider = metaDataProvider;
  }
}
