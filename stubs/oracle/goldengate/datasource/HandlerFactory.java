package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: what the host calls to create a handler.
 */
public abstract class HandlerFactory {
  public abstract DataSourceListener instantiateHandler();
}
