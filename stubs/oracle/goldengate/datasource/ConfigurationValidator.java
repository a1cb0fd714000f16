package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in for the host adapter framework: called with a handler's name and all the properties
 * before the handlers start.
 */
public interface ConfigurationValidator {
  void validateHandlerConfiguration(String key, Properties allProperties);
}
