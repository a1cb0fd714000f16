package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host adapter framework: the host's default metadata provider, which may or may
 * not let a handler configure another one.
 */
public class DefaultMetaDataProvider implements TargetMetaDataProvider {
  private final boolean autoConfigure;

  public DefaultMetaDataProvider(boolean autoConfigure) {
    this.autoConfigure = autoConfigure;
  }

  public boolean isAutoConfigure() {
    return this.autoConfigure;
  }
}
