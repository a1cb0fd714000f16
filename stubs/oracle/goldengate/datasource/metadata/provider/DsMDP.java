package oracle.goldengate.datasource.metadata.provider;

import java.util.Properties;

import oracle.goldengate.datasource.conf.PropertyOption;

/**
 * Stand-in for the host adapter framework: the metadata provider built from the gg.mdp.*
 * properties. initMDP registers it in the store for the configured gg.mdp.type; it reads no
 * metadata itself.
 */
public class DsMDP implements TargetMetaDataProvider {
  public enum MDP {
    jdbc
  }

  private final Properties properties;

  public DsMDP(Properties properties) {
    this.properties = properties;
  }

  public void initMDP() {
    // An unknown type fails here, as no provider of that type exists.
    MDP.valueOf(this.properties.getProperty(PropertyOption.Prop.MDP_KEY_PREFIX + "type"));
    TargetMetaDataStore.getInstance().setMetaDataProvider(this);
  }
}
