/*
 * Copies a jdbc handler's connection settings into metadata-provider settings.
 * validateHandlerConfiguration returns early unless gg.handler.<key>.type is jdbc and either no
 * target metadata provider is registered or the registered default provider allows
 * auto-configuration. Otherwise it writes the provider type and the handler's connection URL,
 * driver class, user name and password under the MDP key prefix. It then drops the registered
 * provider and builds and initialises a new DsMDP from the updated properties. The Properties
 * object passed in is modified in place, so the caller sees the added keys.
 */
package oracle.goldengate.handler.jdbc;

import java.util.Properties;

import oracle.goldengate.datasource.ConfigurationValidator;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.metadata.provider.DefaultMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCConfigurationValidator implements ConfigurationValidator {
  private static final Logger logger = LoggerFactory.getLogger(JDBCConfigurationValidator.class);

  public void validateHandlerConfiguration(String key, Properties allProperties) {
    String handlerType = getHandlerProperty(allProperties, key, "type", true);
    // Only an exact, lower-case "jdbc" after trimming qualifies; any other handler type is left
    // untouched.
    if (handlerType == null || handlerType.isEmpty() || !handlerType.equals("jdbc")) {
      return;
    }



    boolean autoPopulate = false;
    TargetMetaDataProvider provider = TargetMetaDataStore.getInstance().getMetaDataProvider();
    if (provider == null) {
      logger.debug("Auto configure since there's no MDP instance.");
      autoPopulate = true;
    } else if (provider instanceof DefaultMetaDataProvider) {
      DefaultMetaDataProvider defaultProvider = (DefaultMetaDataProvider)provider;
      if (defaultProvider.isAutoConfigure()) {
        logger.debug("Auto configure since default MDP allows it..");
        autoPopulate = true;
      } else {
        logger.debug("Auto configure is disabled, default MDP doesn't allow it.");
      }
    }
    if (!autoPopulate) {
      return;
    }

    logger.debug("Auto configuring JDBC metadata provider");

    // Fetch JDBC handler properties.
    String connectionUrl = this.getHandlerProperty(allProperties, key, "connectionURL", false);
    String driverClassName = this.getHandlerProperty(allProperties, key, "DriverClass", false);
    String userName = this.getHandlerProperty(allProperties, key, "userName", false);
    String password = this.getHandlerProperty(allProperties, key, "password", false);

    // Persist JDBC handler properties into the configuration set along with dsMDP settings.
    this.setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "type", DsMDP.MDP.jdbc.name());
    logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "type", DsMDP.MDP.jdbc.name());

    this.setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);
    logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);

    this.setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "driverClassName", driverClassName);
    logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "driverClassName", driverClassName);

    this.setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "userName", userName);
    logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "userName", userName);

    this.setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "password", password);
    // For the password, only the key name is logged, not its value, unlike the four settings
    // above.
    logger.info("Auto configuration has set the property [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "password");


    // Clears the registered provider before a new DsMDP is built from the properties, which now
    // carry the MDP keys written above; that provider is then initialised.
    TargetMetaDataStore.unsetMetaDataProvider();

    DsMDP mdp = new DsMDP(allProperties);

    mdp.initMDP();
  }

  /**
   * Returns gg.handler.&lt;handlerKey&gt;.&lt;name&gt;, or null when absent. Only the handler type is
   * trimmed; connection values pass verbatim, as a password may end in a space.
   */
  private String getHandlerProperty(Properties properties, String handlerKey, String name, boolean trim) {
    String value = properties.getProperty("gg.handler." + handlerKey + "." + name);
    return (trim && value != null) ? value.trim() : value;
  }

  /**
   * Stores the value; a null value leaves the key unset.
   */
  private void setProperty(Properties properties, String key, String value) {
    if (value != null) {
      properties.setProperty(key, value);
    }
  }
}
