package oracle.goldengate.util;

/**
 * Stand-in for the host adapter framework: a configuration that keeps a handler from starting.
 */
public class ConfigException extends RuntimeException {
  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
