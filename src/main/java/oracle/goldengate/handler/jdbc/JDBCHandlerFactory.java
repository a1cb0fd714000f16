/*
 * Creates a new JDBCHandler for each instantiateHandler call from the framework.
 */
package oracle.goldengate.handler.jdbc;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class JDBCHandlerFactory
  extends HandlerFactory
{
  public DataSourceListener instantiateHandler()
  {
    return new JDBCHandler();
  }
}
